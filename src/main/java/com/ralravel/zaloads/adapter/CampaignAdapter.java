/*
 * Feeds a RecyclerView with campaign rows plus a trailing loading row, and drives paged loading
 * from the scroll position. The constructor adds a scroll listener that sets the loading flag and
 * asks the load-more listener for the next page. The caller appends results with appendItems and
 * then calls onLoadMoreFinished, which clears the flag and drops a trailing null placeholder that
 * addLoadingItem may have added. Every setItems or appendItems call also recomputes totals through
 * notifyStatusChanged and passes them to the status listener. A null list entry maps to view type
 * 0 and the loading layout, and a CampaignEntity maps to type 1 and the campaign layout.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.CampaignEntity;
import com.ralravel.zaloads.enums.Currency;
import com.ralravel.zaloads.listener.ActionListener;
import com.ralravel.zaloads.listener.ProgressCallback;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NumberFormatUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class CampaignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "f";
    private ArrayList<CampaignEntity> items;
    private ValueChangedListener listener;
    private RecyclerView recyclerView;
    private Context context;
    private ActionListener loadMoreListener;
    private ProgressCallback statusListener;
    /**
     * Set by the scroll listener when a page is requested and cleared only by onLoadMoreFinished,
     * so only one request is made until that call.
     */
    private boolean loading;
    /**
     * Number of rows from the end at which the next page is requested.
     */
    private int threshold;
    private int lastVisiblePosition;
    private int itemCount;
    /**
     * When false, the scroll listener stops requesting pages; clearItems sets it back to true.
     */
    private boolean hasMore;

    public CampaignAdapter(Context context, RecyclerView recyclerView) {
        this.items = null;
        this.listener = null;
        this.recyclerView = null;
        this.context = null;
        this.loadMoreListener = null;
        this.statusListener = null;
        this.loading = false;
        this.threshold = 5;
        this.lastVisiblePosition = 0;
        this.itemCount = 0;
        this.hasMore = true;


        this.context = context;
        this.recyclerView = recyclerView;

        if (this.items == null) {
            this.items = new ArrayList();
        }

        try {
            // The RecyclerView needs a LinearLayoutManager before this constructor runs: any other
            // manager type makes the cast throw, which is caught and logged, and then no scroll
            // listener is added.
            final LinearLayoutManager layoutManager = (LinearLayoutManager)this.recyclerView.getLayoutManager();
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Worked case: with 20 rows and the last visible row at position 15, 20 <= 15
                    // + 5 holds and a page is requested; at position 14 it does not.
                    itemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // Request the next page once the last visible row is within the threshold of the end
                    if (!loading && itemCount <= lastVisiblePosition + threshold && loadMoreListener != null && hasMore) {
                        // Setting loading before the callback stops later scroll events from
                        // requesting the same page again until onLoadMoreFinished runs.
                        loading = true;
                        loadMoreListener.onActionPerformed();
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Returns null when the list is missing, the position is out of range or the entry is the
     * loading placeholder; the click handler uses this, so a stale position yields null instead of
     * an exception.
     */
    private Object getItemAt(int position) {
        try {
            if (this.items != null && position >= 0 && position < this.items.size() && this.items.get(position) != null) {
                return this.items.get(position);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return null;
    }

    /**
     * Clears loading so scrolling can trigger the next request, and removes the last entry only if
     * it is null, redrawing only in that case.
     */
    public void onLoadMoreFinished() {
        this.loading = false;
        if (this.items != null && this.items.size() != 0 && this.items.get(this.items.size() - 1) == null) {
            this.items.remove(this.items.size() - 1);
            notifyDataSetChanged();
        }
    }

    public void setStatusListener(ProgressCallback listener) {
        this.statusListener = listener;
    }

    public void setListener(ValueChangedListener listener) {
        this.listener = listener;
    }

    public void setLoadMoreListener(ActionListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * Replaces the list with a copy of the given entries, reports the new totals, then redraws all
     * rows.
     */
    public void setItems(ArrayList<CampaignEntity> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        this.items.clear();
        this.items.addAll(items);
        notifyStatusChanged();
        notifyDataSetChanged();
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    // A null entry is shown as the loading row
    public void addLoadingItem() {
        // Nothing is added to an empty list, and the view is not notified here; onLoadMoreFinished
        // later removes the entry.
        if (this.items != null && this.items.size() != 0) {
            this.items.add(null);
        }
    }

    /**
     * Adds a page after the current entries, reports totals over the whole list and redraws all
     * rows.
     */
    public void appendItems(ArrayList<CampaignEntity> items) {
        if (this.items == null) {
            this.items = new ArrayList();
        }

        this.items.addAll(items);
        notifyStatusChanged();
        notifyDataSetChanged();
    }

    public boolean isLoading() {
        return this.loading;
    }

    public void clearItems() {
        // Only a non-empty list is cleared; then hasMore is reset so paging can start again, and
        // the status listener gets zero totals from the empty branch of notifyStatusChanged.
        if (this.items != null && this.items.size() != 0) {
            this.items.clear();
            this.hasMore = true;
            notifyStatusChanged();
        }
    }

    /**
     * Positive value fields go into the first total, so a value of -1 is skipped, and downloads go
     * into the second total. For values 10, -1 and 5 with downloads 2, 0 and 3, the listener gets
     * 3, 15 and 5. An empty or missing list reports 0, 0 and 0.
     */
    public void notifyStatusChanged() {
        try {
            if (this.items != null && this.items.size() != 0) {
                long totalImpression = 0L;
                long totalSpentMoney = 0L;
                Iterator<CampaignEntity> iterator = this.items.iterator();

                while(iterator.hasNext()) {
                    CampaignEntity campaign = iterator.next();

                    if (campaign.value > 0L) {
                        totalImpression += campaign.value;
                    }

                    totalSpentMoney += campaign.downloads;
                }

                if (this.statusListener != null) {
                    this.statusListener.onBytesUpdated(this.items.size(), totalImpression, totalSpentMoney);
                }
            } else if (this.statusListener != null) {
                this.statusListener.onBytesUpdated(0, 0L, 0L);
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public ArrayList<CampaignEntity> getItems() {
        // Returns the adapter's own list rather than a copy, so changes the caller makes to it
        // show up in the adapter.
        return this.items == null ? null : this.items;
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // Type 1 is returned only for a CampaignEntity within range; the null loading
            // placeholder and any bad position give 0, which onCreateViewHolder maps to the
            // loading layout.
            return this.items != null && position >= 0 && position < this.items.size() && this.items.get(position) instanceof CampaignEntity ? 1 : 0;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            if (holder instanceof CampaignViewHolder) {
                CampaignEntity item = (this.items != null) ? this.items.get(position) : null;
                    if (item != null) {
                        ((CampaignViewHolder)holder).nameView.setText(item.name.trim());

                        // A value of -1 is shown as a dash instead of being formatted.
                        if (item.value == -1L) {
                            ((CampaignViewHolder)holder).impressionView.setText("-");
                        } else {
                            ((CampaignViewHolder)holder).impressionView.setText(NumberFormatUtils.formatOrDash(String.valueOf(item.value)));
                        }

                        // A missing or blank avatar URL falls back to the launcher icon.
                        if (item.avatar == null || item.avatar.trim().length() == 0) {
                            Picasso.get().load(R.mipmap.ic_launcher).into(((CampaignViewHolder)holder).avatarView);
                        } else {
                            Picasso.get().load(item.avatar).into(((CampaignViewHolder)holder).avatarView);
                        }

                        ((CampaignViewHolder)holder).statusView.setTextColor(Color.parseColor(item.colorTag));
                        ((CampaignViewHolder)holder).statusView.setText(item.label);

                        String type = item.viewType;
                        // Shared campaigns show who shared them and a fixed money text; any other
                        // type hides that line and shows downloads formatted with Currency.D.
                        if (type.equals("shared")) {
                            ((CampaignViewHolder)holder).viewTypeView.setVisibility(View.VISIBLE);
                            ((CampaignViewHolder)holder).viewTypeView.setText(String.format(context.getString(R.string.zad__tv_shared_campaign_format), item.sharedBy));
                            ((CampaignViewHolder)holder).moneyView.setText(R.string.zad__tv_default_text_1);
                        } else {
                            ((CampaignViewHolder)holder).viewTypeView.setVisibility(View.GONE);
                            ((CampaignViewHolder)holder).moneyView.setText(NumberFormatUtils.formatWithUnit(String.valueOf(item.downloads), Currency.D));
                        }
                    }
                ((CampaignViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position is the one captured at bind time; the entry is looked up again
                        // at click time through getItemAt.
                        if (CampaignAdapter.this.listener != null) {
                            CampaignAdapter.this.listener.onValueChanged(position, CampaignAdapter.this.getItemAt(position));
                        }
                    }
                });
            } else if (holder instanceof LoadingViewHolder) {

            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // Type 0 inflates the loading row and type 1 the campaign row; any other type returns
        // null.
        switch(viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__loading_item, parent, false);
                viewHolder = new LoadingViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__campaign_item, parent, false);
                viewHolder = new CampaignViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Holds the row's views, looked up once per inflated layout so that binding does not search
     * the view tree again.
     */
    public class CampaignViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView avatarView;
        public final TextView nameView;
        public final TextView statusView;
        public final TextView viewTypeView;
        public final TextView impressionView;
        public final TextView moneyView;

        public CampaignViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.avatarView = ((ImageView)view.findViewById(R.id.zad__ci_iv_avatar));
            this.nameView = ((TextView)view.findViewById(R.id.zad__ci_tv_campaign_name));
            this.statusView = ((TextView)view.findViewById(R.id.zad__ci_tv_status));
            this.viewTypeView = ((TextView)view.findViewById(R.id.zad__ci_tv_campaign_view_type));
            this.impressionView = ((TextView)view.findViewById(R.id.zad__ci_tv_impression));
            this.moneyView = ((TextView)view.findViewById(R.id.zad__ci_tv_money));
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View view) {
            super(view);
        }
    }
}
