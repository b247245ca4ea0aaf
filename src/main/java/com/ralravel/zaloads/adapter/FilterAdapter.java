/*
 * Shows a list of FilterEntity rows in a RecyclerView and tracks one selected filter. setFilters
 * replaces the list and selects its first entry, and setSelectedFilter can override that choice.
 * bindItem draws a row with a visible check and primary text colour when its id matches the
 * selected filter's id. Tapping a row flips that entity's selected flag, makes it the selected
 * filter, redraws every row so the check moves, and then passes the position and entity to the
 * listener.
 */
package com.ralravel.zaloads.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter {
    /**
     * Compared by id, not by reference, when rows are drawn; bindItem reads its id for every row,
     * so setFilters or setSelectedFilter has to give it a value before the first bind.
     */
    private FilterEntity selectedFilter = null;
    private ArrayList<FilterEntity> filters = null;
    private ValueChangedListener itemClickListener = null;

    public FilterAdapter() {
        if (this.filters == null) {
            this.filters = new ArrayList<>();
        }
    }

    /**
     * Only view type 1 inflates a row; any other type returns null, so a type 0 from
     * getItemViewType (a null entry) gets no holder.
     */
    public FilterViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        FilterViewHolder holder = null;

        switch(viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__filter_item, parent, false);
                holder = new FilterViewHolder(itemView);
                break;
        }
        return holder;
    }

    public FilterEntity getSelectedFilter() {
        return selectedFilter;
    }

    public void bindItem(FilterViewHolder holder, final int position) {
        if (holder instanceof FilterViewHolder) {
            final FilterEntity clickedEntity = (this.filters != null) ? this.filters.get(position) : null;

            if (clickedEntity != null) {
                holder.nameView.setText(clickedEntity.name);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedFilter = clickedEntity;
                    // Flips the flag on the list's entry at the bound position, e.g. true becomes
                    // false; this flag does not drive the check mark, which follows
                    // selectedFilter.
                    filters.get(position).selected = (clickedEntity.selected == true) ? false : true;
                    selectedFilter = clickedEntity;
                    // A full refresh is used because the row that was checked before must lose its
                    // check as well.
                    notifyDataSetChanged();

                    if (itemClickListener != null) {
                        itemClickListener.onValueChanged(position, selectedFilter);
                    }
                }
            });

            // Lets Change UI on the basis of selected filter.
            if (this.selectedFilter.id == clickedEntity.id) {
                holder.checkView.setVisibility(View.VISIBLE);
                holder.nameView.setTextColor(ContextCompat.getColor(AppController.getInstance().getAppContext(), R.color.zad__colorPrimary));
            } else {
                holder.checkView.setVisibility(View.INVISIBLE);
                holder.nameView.setTextColor(ContextCompat.getColor(AppController.getInstance().getAppContext(), R.color.zad__light_black_700));
            }
        }
    }

    public void setSelectedFilter(FilterEntity selectedFilter) {
        if (selectedFilter != null) {
            this.selectedFilter = selectedFilter;
            this.notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(ValueChangedListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setFilters(ArrayList<FilterEntity> filters) {
        try {
            if (this.filters == null) {
                this.filters = new ArrayList<>();
            }

            // A null argument makes addAll throw after the list has been cleared; the error is
            // printed and the adapter stays empty with no notify.
            this.filters.clear();
            this.filters.addAll(filters);
            // An empty list leaves selectedFilter at its old value; the view is still notified.
            if (!this.filters.isEmpty()) {
                this.selectedFilter = this.filters.get(0);
            }
            this.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (this.filters != null) ? this.filters.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries fail instanceof and get type 0.
        if (this.filters != null  && this.filters.get(position) instanceof FilterEntity) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Casts without checking, since buildViewHolder is the only source of holders.
        bindItem((FilterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView nameView;
        public final ImageView checkView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.nameView = (TextView) this.itemView.findViewById(R.id.zad__fi_tv_name);
            this.checkView = (ImageView) this.itemView.findViewById(R.id.zad__fi_iv_check);
        }
    }
}
