/*
 * Shows product items as a single-choice radio list and tells a ValueChangedListener when the user
 * picks one. setItems replaces the items and preselects the first one. onBindViewHolder checks the
 * radio button of the item equal to the current selection. A row tap moves the selection and
 * redraws every row.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.ProductItem;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class PriceOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //=========CONST==================================
    private static final String TAG = "b";

    //==========FIELD=================================
    private ArrayList<ProductItem> items = null;
    /**
     * Current choice; setItems sets it to the first item and row taps change it, and it is kept
     * when setItems gets an empty list.
     */
    private ProductItem selectedItem = null;

    private ValueChangedListener listener = null;

    public PriceOptionAdapter(Context context) {
        try {
            if (items == null) {
                items = new ArrayList<>();
            }
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    /**
     * viewType is ignored, so every row uses the same limit-type layout.
     */
    public LimitTypeHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.zad__limit_type_layout, parent, false);
        return new LimitTypeHolder(view);

    }

    public ProductItem getSelected() {
        return selectedItem;
    }

    public void setListener(ValueChangedListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<ProductItem> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        // An empty list leaves the previous selection in place.
        if (items.size() != 0) {
            selectedItem = items.get(0);
        }
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof LimitTypeHolder) {
            final ProductItem item = items != null ? items.get(position) : null;
            // Rows are bound only while a selection exists; matching uses ProductItem.equals, so
            // every item equal to the selection shows as checked.
            if (item != null && selectedItem != null) {
                if (item.equals(selectedItem)) {
                    ((LimitTypeHolder) holder).radioButton.setChecked(true);
                } else {
                    ((LimitTypeHolder) holder).radioButton.setChecked(false);
                }
                ((LimitTypeHolder) holder).titleView.setText(item.title);

                ((LimitTypeHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedItem = item;
                        // A full redraw is needed so that the previously checked radio is cleared
                        // as well as the new one checked.
                        notifyDataSetChanged();
                        if (listener != null) {
                            // Passes the position captured when the row was bound.
                            listener.onValueChanged(position, item);
                        }
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class LimitTypeHolder extends RecyclerView.ViewHolder {
        private RadioButton radioButton = null;
        private TextView titleView = null;
        private TextView contentView = null;

        public final View itemView;

        public LimitTypeHolder(View itemHolder) {
            super(itemHolder);
            this.itemView = itemHolder;

            radioButton = (RadioButton) itemView.findViewById(R.id.zad__civ_radio_button);
            titleView = (TextView) itemView.findViewById(R.id.zad__civ_tv_title);
            contentView = (TextView) itemView.findViewById(R.id.zad__civ_tv_content);
            // The content line is hidden in every row, so only the radio button and the title
            // show.
            contentView.setVisibility(View.GONE);
        }
    }
}
