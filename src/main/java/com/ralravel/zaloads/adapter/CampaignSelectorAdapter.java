/*
 * Shows a mixed list of selectable campaign types and ad packages, and keeps the countdown timers
 * that ad package views expose so they can be stopped together. AdPackageEntity entries get view
 * type 2 and the ad package layout, which is bound through the holder's package view; other
 * entries get type 1 and a plain avatar-and-name row. Binding an ad package records its timer
 * under its bidPackageId, and cancelAllTimers cancels and forgets every recorded timer. Clicks on
 * either kind of row go to the ValueChangedListener with the bound position and entry.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ad2.AdPackageViewHolder;
import com.ralravel.zaloads.entity.AdPackageEntity;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.uicomponent.CircleImageView;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CampaignSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "g";
    private ArrayList<CampaignSelectorEntity> items;
    private ValueChangedListener listener;
    private Context context;
    /**
     * Timers keyed by bidPackageId; a later bind of the same package replaces the earlier entry.
     */
    private HashMap<String, CountDownTimer> countDownTimers;

    public CampaignSelectorAdapter(Context context) {
        this.items = null;
        this.listener = null;
        this.context = null;
        this.countDownTimers = null;

        try {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }

            this.context = context;
            this.countDownTimers = new HashMap<>();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Notifies the view.
     */
    public void clearItems() {
        // An empty list is left alone and no redraw is sent.
        if (this.items != null && this.items.size() != 0) {
            this.items.clear();
            this.notifyDataSetChanged();
        }
    }

    public void setListener(ValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list with a copy of the given entries and redraws every row; recorded timers
     * are kept.
     */
    public void setItems(ArrayList<CampaignSelectorEntity> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public void cancelAllTimers() {
        try {
            if (this.countDownTimers == null || this.countDownTimers.size() == 0) {
                return;
            }

            // Entries are removed through the iterator, so the map can shrink during the loop
            // without a ConcurrentModificationException.
            for(Iterator iterator = this.countDownTimers.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry pair = (Map.Entry)iterator.next();
                CountDownTimer countDownTimer = (CountDownTimer)pair.getValue();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                iterator.remove();
            }
        } catch (Exception e) {
            // Failures are logged as a warning that carries only the method name, without the
            // exception.
            Logger.warn(TAG, "cancelAllTimer");
        }

    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (this.items != null && position >= 0 && position < this.items.size()) {
            CampaignSelectorEntity entity = this.items.get(position);
            // Positions outside the list also give 2, so an unexpected position gets the ad
            // package layout.
            return entity instanceof AdPackageEntity ? 2 : 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            CampaignSelectorEntity item = (this.items != null) ? this.items.get(position) : null;

            // A null entry is skipped, so the recycled row keeps whatever it showed before.
            if (item == null) {
                return;
            }

            if (holder instanceof SelectorViewHolder) {
                Picasso.get().load(item.avatar).into(((SelectorViewHolder)holder).avatarView);

                ((SelectorViewHolder)holder).nameView.setText(item.name);

                final CampaignSelectorEntity object = item;

                ((SelectorViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Needs setListener to have been called first; passes the position
                        // captured at bind time along with the bound entry.
                        CampaignSelectorAdapter.this.listener.onValueChanged(position, object);
                    }
                });
            } else if (holder instanceof AdPackageViewHolder) {
                ((AdPackageViewHolder)holder).packageView.setData((AdPackageEntity)item);

                final CampaignSelectorEntity object = item;
                ((AdPackageViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CampaignSelectorAdapter.this.listener.onValueChanged(position, object);
                    }
                });

                // Keep the package's timer so it can be cancelled later
                CountDownTimer countDownTimer = ((AdPackageViewHolder)holder).packageView.getCountDownTimer();
                if (countDownTimer != null) {
                    this.countDownTimers.put(((AdPackageEntity)item).bidPackageId, countDownTimer);
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "onBindViewHolder");
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // Any type other than 1 gets the ad package layout, which matches the default of 2 in
        // getItemViewType.
        if (viewType != 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__ad_package_holder, parent, false);
            viewHolder = new AdPackageViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__ads_type_item, parent, false);
            viewHolder = new SelectorViewHolder(view);
        }

        return viewHolder;
    }

    public class SelectorViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final CircleImageView avatarView;
        public final TextView nameView;

        public SelectorViewHolder(View view) {
            super(view);

            this.itemView = view;
            this.avatarView = (CircleImageView)view.findViewById(R.id.zad__ai_avatar);
            this.nameView = ((TextView)view.findViewById(R.id.zad__ai_ad_name));
        }
    }
}
