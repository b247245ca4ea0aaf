/*
 * Lists notification settings as a mix of group headers and on/off switch rows. Any item that is a
 * GroupedItemEntity gets view type 1 and a switch row. Every other object gets type 0 and the
 * plain group layout, which binding leaves as inflated. Each switch's checked state comes from the
 * NotificationRepository singleton, looked up by the item's type. A click hands the position, the
 * item and that bind-time state to the toggle listener.
 */
package com.ralravel.zaloads.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.GroupedItemEntity;
import com.ralravel.zaloads.listener.ItemToggleListener;
import com.ralravel.zaloads.notification.NotificationRepository;
import com.ralravel.zaloads.uicomponent.MySwitchCompat;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class NotificationSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "x";

    /**
     * Holds both header objects and GroupedItemEntity rows in display order, which is why the
     * element type is Object.
     */
    private ArrayList<Object> items = null;
    private ItemToggleListener listener = null;

    public NotificationSettingAdapter() {
        try {
            if (items == null) {
                items = new ArrayList<>();
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public void setListener(ItemToggleListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach the adapter until
     * setItems is called again.
     */
    public void setItems(ArrayList<Object> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (items != null ? items.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: items [header, entity, entity] yield types 0, 1, 1.
        if (items != null && items.get(position) instanceof GroupedItemEntity) {
            return 1;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SwitchViewHolder) {
            // The cast holds because only GroupedItemEntity positions produce a SwitchViewHolder.
            final GroupedItemEntity item = (items != null ? (GroupedItemEntity) items.get(position) : null);
            if (item != null) {
                final boolean checked = NotificationRepository.getInstance().deleteNotification(item.type);

                ((SwitchViewHolder) holder).statusSwitch.setChecked(checked);
                ((SwitchViewHolder) holder).statusSwitch.setText(item.name);
                ((SwitchViewHolder) holder).statusSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // checked is the state shown when the row was bound, not the switch's new
                        // state. setListener needs to have been called before a row is tapped,
                        // because listener is used here without a null check.
                        listener.onItemToggled(position, item, checked);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // getItemViewType only returns 0 or 1, so one of these cases always sets the holder.
        switch (viewType) {
            case 0: {   //  Group title
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.zad__nsi_group, parent, false);
                holder = new GroupViewHolder(view);
                break;
            }

            case 1: {   //  Item
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.zad__nsi_item, parent, false);
                holder = new SwitchViewHolder(view);
                break;
            }
        }

        return holder;
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final MySwitchCompat statusSwitch;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.statusSwitch = (MySwitchCompat) this.itemView.findViewById(R.id.zad__nsi_sc_status);
        }
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        /**
         * Headers have no views to bind, so this holder keeps only the inflated root.
         */
        public GroupViewHolder(View itemView) {
            super(itemView);
        }
    }
}
