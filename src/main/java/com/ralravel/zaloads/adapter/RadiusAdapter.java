/*
 * Presents a fixed set of search-radius choices as a single-choice list. The constructor builds
 * six IndexedText options from string resources and preselects the fifth. Binding marks the row
 * whose index equals the selected one. A tap records the new choice, reports it to the listener
 * and redraws every row. The selection lives in the adapter and is read back through
 * getSelectedOption.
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
import com.ralravel.zaloads.entity.IndexedText;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class RadiusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "u";

    private ArrayList<IndexedText> radiusOptions = null;
    private ValueChangedListener listener = null;
    private IndexedText selectedOption = null;

    public RadiusAdapter(Context context) {
        try {
            if (this.radiusOptions == null) {
                this.radiusOptions = new ArrayList<>();
            }

            // The index holds the radius figure: 1, 5, 10, 15 and 25, followed by 0 for the custom
            // entry.
            radiusOptions.add(new IndexedText(1, context.getString(R.string.zad__1_radius)));
            radiusOptions.add(new IndexedText(5, context.getString(R.string.zad__5_radius)));
            radiusOptions.add(new IndexedText(10, context.getString(R.string.zad__10_radius)));
            radiusOptions.add(new IndexedText(15, context.getString(R.string.zad__15_radius)));
            radiusOptions.add(new IndexedText(25, context.getString(R.string.zad__25_radius)));
            radiusOptions.add(new IndexedText(0, context.getString(R.string.zad__custom_radius)));

            // Position 4 is the entry with index 25, so the initial choice is the 25 option.
            this.selectedOption = radiusOptions.get(4);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public IndexedText getSelectedOption() {
        return selectedOption;
    }

    public void setListener(ValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return (radiusOptions != null ? radiusOptions.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one layout, so the type is constant and onCreateViewHolder handles only
        // 1.
        return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            if (holder instanceof RadiusViewHolder) {
                final IndexedText option = (radiusOptions != null ? radiusOptions.get(position) : null);
                if (option != null) {
                    // Matches on index rather than identity; every index in the list is distinct,
                    // so exactly one row is marked.
                    if (option.index == selectedOption.index) {
                        ((RadiusViewHolder) holder).checkIcon.setSelected(true);
                    } else {
                        ((RadiusViewHolder) holder).checkIcon.setSelected(false);
                    }

                    ((RadiusViewHolder) holder).titleView.setText(option.text);
                    ((RadiusViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a listener, a tap leaves the selection unchanged, although
                            // the list is still refreshed.
                            if (listener != null) {
                                selectedOption = option;
                                listener.onValueChanged(position, option);
                            }

                            // A full refresh clears the old row's mark as well as setting the new
                            // one.
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        } catch (Exception e) {
            // If binding fails, the failure is logged and the row keeps what it showed before.
            Logger.logMethodException(TAG, "onBindViewHolder", e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 1: {   //  RadiusViewHolder
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.zad__opi_item_4, parent, false);
                holder = new RadiusViewHolder(view);
                break;
            }
        }

        return holder;
    }

    public class RadiusViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView checkIcon;
        public final TextView titleView;

        public RadiusViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // checkIcon is driven by its selected state rather than its visibility, so the
            // layout's drawable decides how checked and unchecked rows look.
            checkIcon = (ImageView) itemView.findViewById(R.id.zad__oi_iv_check);
            titleView = (TextView) itemView.findViewById(R.id.zad__oi_title);
        }
    }
}
