/*
 * Shows OptionItem entries as radio rows with a title and an info line, and tracks one selected
 * item. setData copies a list and preselects its first entry, and setSelectedById picks an entry
 * by optionId. Tapping a row makes it the selection, rebinds every row so only that one stays
 * checked, and then informs the listener. setClickable turns tap handling on or off without
 * changing what is shown. On each bind, the checked state is worked out with equals against
 * selectedType.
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
import com.ralravel.zaloads.entity.OptionItem;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

/**
 * Single-choice radio list; a row is checked when it equals selectedType.
 */
public class LimitTypeOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "m";

    /**
     * The adapter's own list, created in the constructor; setData empties it and copies entries in
     * rather than keeping the caller's list.
     */
    private ArrayList<OptionItem> limitTypes = null;
    /**
     * Null until setData receives a non-empty list or setSelectedById finds a match; while it is
     * null, rows get no text, checked state or tap handler.
     */
    private OptionItem selectedType = null;
    private ValueChangedListener itemClickListener = null;
    /**
     * When false, taps are ignored but rows still render.
     */
    private Boolean clickable = true;
    /**
     * context is not used; the adapter starts with an empty list and no selection.
     */
    public LimitTypeOptionAdapter(Context context) {
        try {
            if (this.limitTypes == null) {
                this.limitTypes = new ArrayList<>();
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * viewType is unused; every row uses the same layout.
     */
    public LimitTypeViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        LimitTypeViewHolder holder = null;

        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__limit_type_layout, parent, false);
        holder = new LimitTypeViewHolder(itemView);

        return holder;
    }

    public OptionItem getSelectedType() {
        return selectedType;
    }

    /**
     * The first non-null item with a matching optionId becomes selected. If nothing matches, the
     * selection and display are unchanged.
     */
    public void setSelectedById(int id) {
        try {
            for (OptionItem limitType: this.limitTypes) {
                if (limitType != null && limitType.optionId == id) {
                    selectedType = limitType;
                    // Only a match triggers a redraw, so an unknown id causes no rebind.
                    this.notifyDataSetChanged();
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public void setOnItemClickListener(ValueChangedListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * A null argument throws at size(), before anything is cleared.
     */
    public void setData(ArrayList<OptionItem> limitTypes) {
        if (this.limitTypes == null) {
            this.limitTypes = new ArrayList<>();
        }

        // The selection is taken from the incoming list before it is copied; with an empty list,
        // the previous selection stays.
        if(limitTypes.size() > 0)

            this.selectedType = limitTypes.get(0);

        this.limitTypes.clear();
        this.limitTypes.addAll(limitTypes);

        this.notifyDataSetChanged();
    }

    /**
     * onClick reads the flag at tap time, so the change also reaches handlers already attached to
     * bound rows.
     */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (this.limitTypes != null) ? this.limitTypes.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof LimitTypeViewHolder) {
            // position comes from RecyclerView and lies below getItemCount, so get does not go out
            // of range.
            final OptionItem selectedItem = (this.limitTypes != null) ? this.limitTypes.get(position) : null;

            if (selectedItem != null) {
                // Text, checked state and tap handling are set only while a selection exists.
                if(selectedType != null) {
                    if(selectedItem.equals(selectedType)) {
                        ((LimitTypeViewHolder) holder).radioButton.setChecked(true);
                    } else {
                        ((LimitTypeViewHolder) holder).radioButton.setChecked(false);
                    }
                    final LimitTypeViewHolder header = (LimitTypeViewHolder) holder;

                    header.titleView.setText(selectedItem.display);
                    // info fills the second line, which this holder leaves visible.
                    header.contentView.setText(selectedItem.info);

                    header.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // When the flag is false, the tap changes neither the selection nor
                            // the display, and the listener is not called.
                            if (clickable) {
                                // Rebinding every row clears the radio button of the previously
                                // selected item.
                                selectedType = selectedItem;
                                notifyDataSetChanged();
                                // position is the value captured at bind time. It stays current
                                // because every change in this adapter rebinds all rows.
                                if (itemClickListener != null)
                                    itemClickListener.onValueChanged(position, selectedItem);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is always the default 0 because getItemViewType is not overridden.
        return buildViewHolder( parent,  viewType);
    }

    public class LimitTypeViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        private RadioButton radioButton = null;
        /**
         * contentView stays visible here and carries OptionItem.info.
         */
        private TextView titleView = null, contentView = null;

        public LimitTypeViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.radioButton = (RadioButton) this.itemView.findViewById(R.id.zad__civ_radio_button);
            this.titleView = (TextView) this.itemView.findViewById(R.id.zad__civ_tv_title);
            this.contentView = (TextView) this.itemView.findViewById(R.id.zad__civ_tv_content);
        }
    }

}
