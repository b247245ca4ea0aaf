/*
 * Shows a list of AddressEntity records in a RecyclerView, one row per entry, with the entry's
 * name and its radius as a whole number of kilometres. The caller replaces the whole list through
 * setAddresses, which redraws every row. The caller also registers a ValueChangedListener, and a
 * click on a row passes that row's position and entity to it. The remove icon in each row is
 * always hidden, so a row is only ever clicked, never removed from here.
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
import com.ralravel.zaloads.entity.AddressEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String tag = "o";
    /**
     * Created by the constructor and kept for the adapter's lifetime. setAddresses copies elements
     * into it rather than keeping the caller's list, so later edits to the caller's list do not
     * reach the adapter.
     */
    private ArrayList<AddressEntity> addresses = null;
    private ValueChangedListener itemClickListener = null;

    public AddressAdapter(Context context) {
        try {
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so changing it without a notify call leaves the
     * RecyclerView showing stale rows.
     */
    public ArrayList<AddressEntity> getAddresses() {
        return addresses;
    }

    public void setOnItemClickListener(ValueChangedListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Clears the list, copies every element of the given list, then redraws all rows. A null
     * argument makes addAll throw.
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
        return (addresses != null) ? addresses.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AddressViewHolder) {
            final AddressEntity address = addresses != null ? addresses.get(position) : null;
            if (address != null) {
                final AddressViewHolder addressViewHolder = (AddressViewHolder) holder;
                addressViewHolder.titleView.setText(address.name);
                // The int cast drops the fraction, so a radius of 12.8 shows as "+12km".
                addressViewHolder.radiusView.setText("+" + String.valueOf((int) address.radius) + "km");
                addressViewHolder.removeView.setVisibility(View.GONE);

                // The listener field is read at click time, so a listener set after binding still
                // gets clicks. The position passed is the one captured when the row was bound.
                addressViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null) {
                            itemClickListener.onValueChanged(position, address);
                        }
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAddressViewHolder(parent, viewType);
    }

    public AddressViewHolder createAddressViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__location_listing_item, parent, false);
        return new AddressViewHolder(view);
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class AddressViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        private TextView titleView = null;
        private TextView radiusView = null;
        private ImageView removeView = null;

        public AddressViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleView = (TextView) this.itemView.findViewById(R.id.zad__ali_tv_title);
            radiusView = (TextView) this.itemView.findViewById(R.id.zad__ali_tv_radius);
            removeView = (ImageView) this.itemView.findViewById(R.id.zad__ali_v_remove);
        }
    }
}
