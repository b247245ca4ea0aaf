/*
 * Shows a list of AddressEntity rows, each with its name, its radius in whole kilometres and a
 * remove icon. addAddress and removeAddress change the list and announce single-row inserts and
 * removals. Tapping the remove icon only reports the position and address to the listener. The
 * list changes only when removeAddress is called, for example by that listener.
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

public class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "n";

    private ArrayList<AddressEntity> addresses = null;
    private ValueChangedListener itemClickListener = null;

    public LocationAdapter(Context context) {
        try {
            if (this.addresses == null) {
                this.addresses = new ArrayList<>();
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * viewType is ignored: every row uses the same layout, and getItemViewType keeps its default.
     */
    public LocationViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        LocationViewHolder holder = null;

        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__location_listing_item, parent, false);
        holder = new LocationViewHolder(itemView);

        return holder;
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it skip the adapter's
     * notifications.
     */
    public ArrayList<AddressEntity> getAddresses() {
        return addresses;
    }

    public void removeAddress(AddressEntity address) {
        try {
            if (address == null || this.addresses == null || this.addresses.size() == 0) {

            } else {
                for (int i = 0; i < this.addresses.size(); i++) {
                    // Matches by reference, so an equal but separate AddressEntity is not removed;
                    // only the first match is removed.
                    if (this.addresses.get(i) == address) {
                        this.addresses.remove(i);
                        // Removing by index lets the view animate that one row out.
                        notifyItemRemoved(i);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public void setOnItemClickListener(ValueChangedListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void addAddress(AddressEntity address) {
        // Null addresses are ignored.
        if (address == null) {

        } else {
            try {
                if (this.addresses == null) {
                    this.addresses = new ArrayList<>();
                }

                this.addresses.add(address);
                // The new address is last, so its index is size minus one, e.g. 3 after adding a
                // fourth address.
                this.notifyItemInserted(this.addresses.size() - 1);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (this.addresses != null) ? this.addresses.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof LocationViewHolder) {
            final AddressEntity selectedItem = (this.addresses != null) ? this.addresses.get(position) : null;

            if (selectedItem != null) {
                final LocationViewHolder header = (LocationViewHolder) holder;

                header.nameView.setText(selectedItem.name);
                // The cast truncates the radius, e.g. 12.7 shows as "12km".
                header.radiusView.setText((int) selectedItem.radius + "km");

                // Only the remove icon is clickable; the row itself has no handler.
                header.removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no listener set, taps do nothing.
                        if (itemClickListener != null) {
                            itemClickListener.onValueChanged(position, selectedItem);
                        }
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder( parent,  viewType);
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        private TextView nameView = null, radiusView = null;
        private ImageView removeView = null;

        public LocationViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.nameView = (TextView) this.itemView.findViewById(R.id.zad__ali_tv_title);
            this.radiusView = (TextView) this.itemView.findViewById(R.id.zad__ali_tv_radius);
            this.removeView = (ImageView) this.itemView.findViewById(R.id.zad__ali_v_remove);
        }
    }

}
