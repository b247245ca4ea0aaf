/*
 * Shows PageEntity items, each with a name and an optional round avatar loaded by Picasso, and
 * filters them by name. Two lists are kept: allItems holds everything given to setItems, and
 * displayedItems holds what the RecyclerView shows. filter rebuilds displayedItems from allItems.
 * A row click reports the entity and its position within the filtered list to the
 * ValueChangedListener.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.PageEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.uicomponent.CircleImageView;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class OpiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String tag = "q";
    /**
     * Positions seen by the RecyclerView index this list, so positions passed to the listener
     * refer to filtered rows, not to allItems.
     */
    private ArrayList<PageEntity> displayedItems = null;
    /**
     * The source that filter reads from. Only setItems changes it.
     */
    private ArrayList<PageEntity> allItems = null;
    private ValueChangedListener itemClickListener = null;
    private Context context = null;

    public OpiAdapter(Context context) {
        try {
            if (displayedItems == null || allItems == null) {
                displayedItems = new ArrayList<>();
                allItems = new ArrayList<>();
            }
            this.context = context;
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
    }

    public void setOnItemClickListener(ValueChangedListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Example: with pages "Alpha" and "Beta", the phrase "AL" matches only "Alpha" because both
     * sides are lowercased. A null, empty or blank phrase restores every item. When allItems is
     * empty the method returns at once and the current list stays as it is.
     */
    public void filter(String phrase) {
        try {
            if (allItems == null || allItems.size() == 0 || displayedItems == null) {
                return;
            }

            displayedItems.clear();
            // The empty state is announced first, so the per-item insert notifications below build
            // up from an empty list.
            notifyDataSetChanged();

            if (phrase == null || phrase.trim().length() == 0) {
                displayedItems.addAll(allItems);
                notifyDataSetChanged();
            } else {
                for (int i = 0; i < allItems.size(); i++) {
                    PageEntity item = allItems.get(i);
                    if (item == null ||
                            item.pageName == null ||
                            !(item.pageName.toLowerCase().contains(phrase.toLowerCase()))) {
                        continue;
                    }

                    displayedItems.add(item);
                    notifyItemInserted(displayedItems.size() - 1);
                }
            }
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
    }

    /**
     * Both lists get the same elements in the same order, so any active filter is dropped. A null
     * argument makes addAll throw.
     */
    public void setItems(ArrayList<PageEntity> items) {
        if (displayedItems == null || allItems == null) {
            displayedItems = new ArrayList<>();
            allItems = new ArrayList<>();
        }
        displayedItems.clear();
        displayedItems.addAll(items);

        allItems.clear();
        allItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (displayedItems != null) ? displayedItems.size() : 0;
    }

    /**
     * Returns type 1 for a non-null entry and type 0 for a null entry.
     */
    @Override
    public int getItemViewType(int position) {
        if (displayedItems != null && displayedItems.get(position) instanceof PageEntity) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OpiViewHolder) {
            final PageEntity pageEntity = displayedItems != null ? displayedItems.get(position) : null;
            if (pageEntity != null) {
                OpiViewHolder opiViewHolder = (OpiViewHolder) holder;
                opiViewHolder.titleView.setText(pageEntity.pageName);

                // A missing or blank URL hides the avatar. Visibility is set in both branches, so
                // a reused holder never keeps the state from its earlier row.
                if (pageEntity.avatarUrl == null || pageEntity.avatarUrl.trim().length() == 0) {
                    opiViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    opiViewHolder.avatarView.setVisibility(View.VISIBLE);
                    Picasso.get().load(pageEntity.avatarUrl)
                            .into(opiViewHolder.avatarView);
                }

                // The listener field is read at click time. The position is the one captured at
                // bind, so it indexes displayedItems as filtered then.
                opiViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemClickListener.onValueChanged(position, pageEntity);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                break;
            case 1:
                View opiView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__opi_item, parent, false);
                viewHolder = new OpiViewHolder(opiView);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    public class OpiViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final CircleImageView avatarView;
        public final TextView titleView;

        public OpiViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            avatarView = (CircleImageView) itemView.findViewById(R.id.zad__oi_avatar);
            titleView = (TextView) itemView.findViewById(R.id.zad__oi_title);
        }
    }
}
