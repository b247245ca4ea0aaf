/*
 * Lists MetricConfig options in a RecyclerView with a search filter. setData fills two lists:
 * allItems keeps the full set and displayedItems holds what is shown. filter rebuilds
 * displayedItems from allItems by a case-insensitive substring match on name, while the rows
 * display displayName. findItemById looks up an id among the shown items only, and tapping a row
 * passes its position and item to the listener, which must be set before any click.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.MetricConfig;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class LimitKindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "l";

    /**
     * The rows currently drawn; after filter this is a subset of allItems.
     */
    private ArrayList<MetricConfig> displayedItems = null;
    /**
     * Full set from setData; filter reads it but never changes it.
     */
    private ArrayList<MetricConfig> allItems = null;
    private ValueChangedListener itemClickListener = null;
    private Context context = null;

    public LimitKindAdapter(Context context) {
        try {
            if (this.displayedItems == null || this.allItems == null) {
                this.displayedItems = new ArrayList<>();
                this.allItems = new ArrayList<>();
            }

            this.context = context;
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Linear scan returning the first match, or null when metricId is -1, when nothing matches, or
     * when the id is hidden by the current filter.
     */
    public MetricConfig findItemById(int metricId) {
        MetricConfig foundItem = null;

        try {
            if (metricId != -1) {
                if (this.displayedItems != null && this.displayedItems.size() != 0) {
                    for (MetricConfig item: this.displayedItems) {
                        if (item.metricId == metricId) {
                            foundItem = item;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return foundItem;
    }

    public void setOnItemClickListener(ValueChangedListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void filter(String text) {
        try {
            // With an empty allItems nothing changes, so the previous displayedItems stays on
            // screen.
            if (this.allItems == null || this.allItems.size() == 0) {

            } else {
                if (this.displayedItems != null) {
                    this.displayedItems.clear();
                    // Tells the view the list is empty before matches are added back one at a
                    // time.
                    this.notifyDataSetChanged();

                    if (text == null || text.trim().length() == 0) {
                        // Blank or whitespace-only text restores every item.
                        this.displayedItems.addAll(this.allItems);
                        this.notifyDataSetChanged();
                    } else {
                        // Iterate in the original List and add it to filter list...
                        for (int i = 0; i < this.allItems.size(); i++) {
                            MetricConfig item = this.allItems.get(i);

                            if (item != null && item.name != null) {
                                // Both sides are lowercased, so "ton" matches a name "Tonnage";
                                // items with a null name never match.
                                if (item.name.toLowerCase().contains(text.toLowerCase())) {
                                    // Adding Matched items
                                    this.displayedItems.add(item);
                                    // Each match is announced at its new last index, e.g. the
                                    // third match at index 2.
                                    this.notifyItemInserted(this.displayedItems.size() - 1);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Items are copied into the adapter's own lists, so later changes to the caller's list are not
     * seen; a null argument makes addAll throw.
     */
    public void setData(ArrayList<MetricConfig> items) {
        if (this.displayedItems == null || this.allItems == null) {
            this.displayedItems = new ArrayList<>();
            this.allItems = new ArrayList<>();
        }

        this.displayedItems.clear();
        this.displayedItems.addAll(items);

        this.allItems.clear();
        this.allItems.addAll(items);

        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (this.displayedItems != null) ? this.displayedItems.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries give type 0, for which onCreateViewHolder makes no holder.
        if (this.displayedItems != null  && this.displayedItems.get(position) instanceof MetricConfig) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OptionViewHolder) {
            final MetricConfig selectedItem = (this.displayedItems != null) ? this.displayedItems.get(position) : null;

            if (selectedItem != null) {
                final OptionViewHolder header = (OptionViewHolder) holder;

                header.titleView.setText(selectedItem.displayName);

                header.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is the index in displayedItems at bind time, not in allItems.
                        itemClickListener.onValueChanged(position, selectedItem);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        RecyclerView.ViewHolder holder = null;

        switch(viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__opi_item_3, parent, false);
                holder = new OptionViewHolder(itemView);
                break;
        }

        return holder;
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView titleView;

        public OptionViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.titleView = (TextView) this.itemView.findViewById(R.id.zad__oi_title);
        }
    }
}
