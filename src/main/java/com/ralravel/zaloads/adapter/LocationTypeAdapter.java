/*
 * Lists the location types supplied by LocationTypeProvider as single-title rows and reports a
 * tapped Tag, with its current adapter position, to a ValueChangedListener. The list is filled
 * once in the constructor and no method changes it afterwards, so the adapter never sends a change
 * notification.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.Tag;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.location.LocationTypeProvider;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class LocationTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "w";

    /**
     * Filled only in the constructor; no method adds, removes or replaces entries afterwards.
     */
    private ArrayList<Tag> items = null;
    /**
     * Optional and read at tap time, so it can be set after the list is already shown.
     */
    private ValueChangedListener listener = null;

    /**
     * Items are loaded once from LocationTypeProvider. If loading throws, the adapter stays empty
     * and nothing reloads it.
     */
    public LocationTypeAdapter(Context context) {
        try {
            if (items == null) {
                items = new ArrayList<>();
            }

            items.clear();
            // The context passed in is used only here, to reach the provider.
            items.addAll(LocationTypeProvider.getInstance(context).getLocationTypes());
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * viewType is ignored; every row inflates the same single-title layout.
     */
    public OptionViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.zad__opi_item_3, parent, false);
        return new OptionViewHolder(view);
    }

    public void setListener(ValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return (items != null ? items.size() : 0);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OptionViewHolder) {
            final Tag item = (items != null ? items.get(position) : null);
            // A null Tag skips binding, so a recycled row keeps its earlier text and click
            // handler.
            if (item != null) {
                ((OptionViewHolder) holder).titleView.setText(item.getName());
                ((OptionViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The position is read when the tap happens, so it reflects moves
                            // since binding. It can be RecyclerView.NO_POSITION (-1) while an
                            // update is pending.
                            listener.onValueChanged(holder.getAdapterPosition(), item);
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

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView titleView;

        public OptionViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Resolved once per holder, so each bind only sets text and a click handler.
            this.titleView = (TextView) this.itemView.findViewById(R.id.zad__oi_title);
        }
    }
}
