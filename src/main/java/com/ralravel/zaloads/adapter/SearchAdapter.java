/*
 * Shows a searchable list of LimitKindItem names and reports taps to a ValueChangedListener. Two
 * lists are kept: allItems holds every entry from setItems, and items holds what is shown. filter
 * rebuilds items from allItems by matching names, and getItemById searches only the shown entries.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.LimitKindItem;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "e";
    private ArrayList<LimitKindItem> items;
    private ArrayList<LimitKindItem> allItems;
    private ValueChangedListener listener;
    private Context context;

    public SearchAdapter(Context context) {
        this.items = null;
        this.allItems = null;
        this.listener = null;
        this.context = null;
        try {
            if (this.items == null || this.allItems == null) {
                this.items = new ArrayList<>();
                this.allItems = new ArrayList<>();
            }

            this.context = context;
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Returns the first shown entry whose id equals objectId, or null for -1, an empty list or no
     * match; entries hidden by the current filter are not found.
     */
    public LimitKindItem getItemById(int objectId) {
        LimitKindItem item = null;
        try {
            if (objectId != -1 && this.items != null && this.items.size() != 0) {
                for(LimitKindItem objectItem : this.items) {
                    if (objectItem.id == objectId) {
                        item = objectItem;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return item;
    }

    public void setListener(ValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Case-insensitive substring match on name. Null or blank text restores the full list. Does
     * nothing while allItems is empty.
     */
    public void filter(String text) {
        try {
            if (this.allItems != null && this.allItems.size() != 0 && this.items != null) {
                // The shown list is emptied and redrawn first, so no stale rows stay on screen
                // while matches are added back.
                this.items.clear();
                this.notifyDataSetChanged();

                // Example: with names Hanoi and Hai Phong, the text HA matches both and noi
                // matches only Hanoi; each match is announced with notifyItemInserted at its new
                // last index.
                if (text != null && text.trim().length() != 0) {
                    for(int i = 0; i < this.allItems.size(); i ++) {
                        LimitKindItem searchItem = this.allItems.get(i);

                        // Entries with a null name never match a non-blank search.
                        if (searchItem != null && searchItem.name != null && searchItem.name.toLowerCase().contains(text.toLowerCase())) {
                            this.items.add(searchItem);
                            this.notifyItemInserted(this.items.size() - 1);
                        }
                    }
                } else {
                    this.items.addAll(this.allItems);
                    this.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    /**
     * Fills both the shown list and the master list with the same entries, which drops any current
     * filter.
     */
    public void setItems(ArrayList<LimitKindItem> items) {
        if (this.items == null || this.allItems == null) {
            this.items = new ArrayList<>();
            this.allItems = new ArrayList<>();
        }

        this.items.clear();
        this.items.addAll(items);

        this.allItems.clear();
        this.allItems.addAll(items);

        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every LimitKindItem gets type 1, the only type that onCreateViewHolder inflates.
        return this.items != null && this.items.get(position) instanceof LimitKindItem ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            LimitKindItem item = (this.items != null) ? this.items.get(position) : null;
            if (item != null) {
                final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;

                itemViewHolder.titleView.setText(item.name);

                final LimitKindItem object = item;

                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Needs setListener to have been called first; reports the position
                        // captured at bind time together with the bound entry.
                        listener.onValueChanged(position, object);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__opi_item_3, parent, false);
            viewHolder = new ItemViewHolder(view);
        }

        return viewHolder;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView titleView;

        public ItemViewHolder(View view) {
            super(view);

            this.itemView = view;
            this.titleView = (TextView)view.findViewById(R.id.zad__oi_title);
        }
    }
}
