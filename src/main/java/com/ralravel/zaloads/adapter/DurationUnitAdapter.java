/*
 * Shows a list of duration units as single-choice radio rows and tracks which one is chosen.
 * setOptions copies the supplied list and preselects its first entry. Binding checks the row whose
 * unit equals the current selection. A tap moves the selection, redraws every row and reports the
 * position and unit to the listener. The selection survives clearOptions, so getSelectedOption can
 * return a unit that is no longer shown.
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
import com.ralravel.zaloads.entity.DurationUnit;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class DurationUnitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "v";

    /**
     * The adapter's own copy of the caller's list; setOptions and clearOptions change it in place
     * rather than replacing the reference.
     */
    private ArrayList<DurationUnit> options = null;
    /**
     * Compared with equals during binding, so a unit equal to a listed one marks that row even if
     * it is a different object.
     */
    private DurationUnit selectedOption = null;
    private ValueChangedListener listener = null;

    public DurationUnitAdapter(Context context) {
        try {
            if (options == null) {
                options = new ArrayList<>();
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Inflates the row without attaching it, because RecyclerView attaches rows itself;
     * onCreateViewHolder delegates here for every view type.
     */
    public LimitTypeViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__limit_type_layout, parent, false);
        return new LimitTypeViewHolder(view);
    }

    public DurationUnit getSelectedOption() {
        return selectedOption;
    }

    public void setListener(ValueChangedListener listener) {
        this.listener = listener;
    }

    public void setOptions(ArrayList<DurationUnit> options) {
        if (this.options == null) {
            this.options = new ArrayList<>();
        }

        // An empty list keeps the previous selection instead of resetting it to null.
        if (options.size() != 0) {
            selectedOption = options.get(0);
        }

        this.options.clear();
        this.options.addAll(options);
        notifyDataSetChanged();
    }

    public void clearOptions() {
        if (options != null && options.size() != 0) {
            options.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return (options != null ? options.size() : 0);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof LimitTypeViewHolder) {
            final DurationUnit option = (options != null ? options.get(position) : null);
            // Rows are filled in only while a selection exists; with selectedOption null the
            // holder keeps whatever it last showed.
            if (option != null && selectedOption != null) {
                if (option.equals(selectedOption)) {
                    ((LimitTypeViewHolder) holder).radioButton.setChecked(true);
                } else {
                    ((LimitTypeViewHolder) holder).radioButton.setChecked(false);
                }

                ((LimitTypeViewHolder) holder).titleView.setText(option.name);
                ((LimitTypeViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedOption = option;
                        // A full refresh is needed so the previously checked row is redrawn
                        // unchecked, not just the tapped one.
                        notifyDataSetChanged();

                        if (listener != null) {
                            // position is the index captured when this row was bound.
                            listener.onValueChanged(position, option);
                        }
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public class LimitTypeViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        private RadioButton radioButton = null;
        private TextView titleView = null;
        private TextView contentView = null;

        public LimitTypeViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            radioButton = (RadioButton) this.itemView.findViewById(R.id.zad__civ_radio_button);
            titleView = (TextView) this.itemView.findViewById(R.id.zad__civ_tv_title);
            contentView = (TextView) this.itemView.findViewById(R.id.zad__civ_tv_content);
            // The layout's secondary text is hidden, so each row shows only the radio button and
            // the title.
            contentView.setVisibility(View.GONE);
        }
    }
}
