/*
 * Shows a list of selectable content entries where tapping a row toggles it in a set of chosen
 * ids. The selection is stored in a map from each entry's id to the same id, so rebinding a row
 * reads its checked state from the map rather than from the view. addSelections merges in ids
 * chosen earlier, and getSelectedValues returns the chosen ids as a JSONArray.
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
import com.ralravel.zaloads.entity.ContentEntity;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CareerSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "h";
    private ArrayList<ContentEntity> items;
    /**
     * Keyed and valued by entry id; an entry is selected exactly when its id is a key.
     */
    private HashMap<String, String> selectedKeys;

    public CareerSelectAdapter(Context context) {
        this.items = null;
        this.selectedKeys = null;

        try {
            if (this.items == null) {
                this.items = new ArrayList();
            }

            this.selectedKeys = new HashMap();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    /**
     * Flips the entry's membership in the selection and redraws only that row so its check view
     * updates.
     */
    private void toggleSelection(ContentEntity object, int itemPosition) {
        try {
            if (object != null && this.selectedKeys != null) {
                if (this.isSelected(object)) {
                    this.selectedKeys.remove(object.id);
                } else {
                    this.selectedKeys.put(object.id, object.id);
                }

                this.notifyItemChanged(itemPosition);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    private boolean isSelected(ContentEntity object) {
        boolean selectStatus = false;

        try {
            // A null object or a missing map counts as not selected.
            selectStatus = object != null && this.selectedKeys != null && this.selectedKeys.get(object.id) != null;
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        return selectStatus;
    }

    public CareerViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__career_layout, parent, false);
        CareerViewHolder viewHolder = new CareerViewHolder(view);
        return viewHolder;
    }

    /**
     * Returns null, not an empty array, when nothing is selected; otherwise it holds one id per
     * selected entry in the map's iteration order, which need not match list order.
     */
    public JSONArray getSelectedValues() {
        JSONArray jArray = null;

        try {
            if (this.selectedKeys != null && !this.selectedKeys.isEmpty()) {
                jArray = new JSONArray();

                for (Map.Entry<String, String> entry : this.selectedKeys.entrySet()) {
                    if (entry != null) {
                        jArray.put(entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        return jArray;
    }

    public void setItems(ArrayList<ContentEntity> items) {
        if (this.items == null) {
            this.items = new ArrayList();
        }

        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Merges with the current selection instead of replacing it, then redraws all rows so their
     * check views match.
     */
    public void addSelections(HashMap<String, String> selectedKeys) {
        if (this.selectedKeys == null) {
            this.selectedKeys = new HashMap();
        }

        this.selectedKeys.putAll(selectedKeys);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CareerViewHolder) {
            ContentEntity item = (this.items != null) ? this.items.get(position) : null;
            // The check view's selected state comes from the map on each bind, so a recycled row
            // does not keep the previous row's state.
            if (item != null) {
                ((CareerViewHolder)holder).checkView.setSelected(this.isSelected(item));
                ((CareerViewHolder)holder).titleView.setText(item.name);

                final ContentEntity object = item;
                ((CareerViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection(object, position);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        return this.buildViewHolder(parent, viewType);
    }

    public class CareerViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView titleView;
        public final ImageView checkView;

        public CareerViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.checkView = (ImageView)view.findViewById(R.id.zad__ci_iv_check);
            this.titleView = (TextView)view.findViewById(R.id.zad__ci_tv_title);
        }
    }
}
