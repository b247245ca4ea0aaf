/*
 * Displays AddressEntity names in a list and reports a tapped address, with its position, to a
 * ValueChangedListener. setAddresses replaces the content and clearAddresses empties it, and both
 * redraw the whole list. Rows are bound from the adapter's own list, so later changes to the
 * caller's list do not appear until setAddresses is called again.
 */
package com.ralravel.zaloads.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.AddressEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class LocationSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "z";

    /**
     * Created in the constructor and afterwards only cleared or refilled.
     */
    private ArrayList<AddressEntity> addresses = null;
    /**
     * Optional; taps on rows do nothing while it is null.
     */
    private ValueChangedListener listener = null;

    public LocationSearchAdapter() {
        try {
            if (this.addresses == null) {
                this.addresses = new ArrayList<>();
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * viewType is ignored; every row inflates the same single-name layout.
     */
    public LocationViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__search_location_item, parent, false);
        return new LocationViewHolder(view);
    }

    /**
     * The change is announced even when the list was already empty, so the view always redraws.
     */
    public void clearAddresses() {
        if (addresses != null && addresses.size() != 0) {
            addresses.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Read when a tap happens, so a listener set after rows are bound still receives their taps.
     */
    public void setListener(ValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The contents are replaced, not appended, and the caller's list is copied into the adapter's
     * own list. A null argument throws from addAll.
     */
    public void setAddresses(ArrayList<AddressEntity> addresses) {
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }

        this.addresses.clear();
        this.addresses.addAll(addresses);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (addresses != null ? addresses.size() : 0);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof LocationViewHolder) {
            final AddressEntity address = (addresses != null ? addresses.get(position) : null);
            // A null entry skips binding, so a recycled row keeps the text and click handler from
            // its earlier use.
            if (address != null) {
                ((LocationViewHolder) holder).nameView.setText(address.name);
                ((LocationViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The position is captured at bind time. It stays correct because
                            // every change in this adapter rebinds all rows.
                            listener.onValueChanged(position, address);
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

    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        private TextView nameView = null;

        public LocationViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Looked up once per holder, so each bind only sets the text.
            nameView = (TextView) this.itemView.findViewById(R.id.zad__sli_tv_location_name);
        }
    }
}
