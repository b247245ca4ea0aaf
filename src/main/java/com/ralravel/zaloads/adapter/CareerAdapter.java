/*
 * Shows IdNameRecord items, each with a check indicator and a name, and tracks the selected items
 * in a map keyed by id. Each call to setItems starts with every item selected. A row click first
 * toggles that row's selection and then reports the position and item to the ValueChangedListener.
 * The toggle will not deselect the last selected item, so once any item exists at least one stays
 * selected. getSelectedIds hands the selected keys to the caller.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.IdNameRecord;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CareerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String tag = "s";
    private ArrayList<IdNameRecord> items = null;
    /**
     * Maps an id to its record, and an id present as a key means that item is selected. Records
     * that share an id share one entry, so selecting one marks both as selected.
     */
    private HashMap<Integer, IdNameRecord> selectedItems = null;
    private ValueChangedListener itemClickListener = null;

    public CareerAdapter(Context context) {
        try {
            if (items == null) {
                items = new ArrayList<>();
            }
            selectedItems = new HashMap<>();
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
    }

    /**
     * Builds a new list on each call, in HashMap iteration order rather than list order, and
     * returns an empty list when nothing is selected. For example, with ids 3 and 7 selected it
     * returns both ids in whatever order the map yields.
     */
    public ArrayList<Integer> getSelectedIds() {
        ArrayList<Integer> selectedIds = new ArrayList<>();
        try {
            if (selectedItems != null && !selectedItems.isEmpty()) {
                for (Map.Entry<Integer, IdNameRecord> entry : selectedItems.entrySet()) {
                    if (entry != null) {
                        selectedIds.add(entry.getKey());
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
        return selectedIds;
    }

    public void setOnItemClickListener(ValueChangedListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItems(ArrayList<IdNameRecord> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.clear();
        this.items.addAll(items);

        // set all items to selected by default.
        selectedItems.clear();
        // Each id becomes a key. When two records share an id, the later record replaces the
        // earlier one in the map.
        for (IdNameRecord item : this.items) {
            selectedItems.put(item.id, item);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CareerViewHolder) {
            final IdNameRecord item = items != null ? items.get(position) : null;
            if (item != null) {
                ((CareerViewHolder) holder).checkView.setSelected(isSelected(item));

                CareerViewHolder careerViewHolder = (CareerViewHolder) holder;
                careerViewHolder.titleView.setText(item.name);

                // toggleSelection runs before the listener, so getSelectedIds already reflects the
                // new state when the listener is called.
                careerViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleSelection(item, position);
                        if (itemClickListener != null) {
                            itemClickListener.onValueChanged(position, item);
                        }
                    }
                });
            }
        }
    }

    /**
     * Example: with ids 1 and 2 selected, tapping 1 removes it. Tapping 2 next does nothing
     * because the map size is 1, but that row is still redrawn.
     */
    private void toggleSelection(IdNameRecord item, int position) {
        try {
            if (item == null || selectedItems == null) {
                return;
            }

            if (isSelected(item)) {
                if (selectedItems.size() > 1) { // keep at least one item selected.
                    selectedItems.remove(item.id);
                }
            } else {
                selectedItems.put(item.id, item);
            }
            // Only the tapped row is rebound, which updates the selected state of its check view.
            notifyItemChanged(position);
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
    }

    private boolean isSelected(IdNameRecord item) {
        try {
            // Selection is decided by looking up the id in the map, not by object identity, so an
            // equal-id record from elsewhere also counts as selected.
            return (item != null && selectedItems != null && selectedItems.get(item.id) != null);
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCareerViewHolder(parent, viewType);
    }

    public CareerViewHolder createCareerViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__career_layout, parent, false);
        return new CareerViewHolder(view);
    }

    public class CareerViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView checkView;
        public final TextView titleView;

        public CareerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            checkView = (ImageView) itemView.findViewById(R.id.zad__ci_iv_check);
            titleView = (TextView) itemView.findViewById(R.id.zad__ci_tv_title);
        }
    }
}
