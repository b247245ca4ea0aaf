/*
 * Backs a RecyclerView of Transaction rows that pages on scroll. The constructor attaches a scroll
 * listener to the given RecyclerView, which calls the load-more listener once the last visible row
 * comes within threshold of the end. It then sets loading, so it does not fire again until
 * removeLoadingItem clears the flag. A null entry in the list stands for the loading row and gets
 * view type 0. setItems, appendItems and clearItems report the row count and summed amount to the
 * summary listener through notifySummary.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.Transaction;
import com.ralravel.zaloads.holder.HistoryViewHolder;
import com.ralravel.zaloads.viewholder.LoadingViewHolder;
import com.ralravel.zaloads.listener.ActionListener;
import com.ralravel.zaloads.listener.TimeListener;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static final String TAG = "ab";

    /**
     * May hold a trailing null, added by addLoadingItem, which renders as the loading row.
     */
    private ArrayList<Transaction> items = null;
    private ValueChangedListener clickListener = null;
    private RecyclerView recyclerView = null;
    private Context context = null;

    private ActionListener loadMoreListener = null;
    private TimeListener summaryListener = null;

    /**
     * Set when a load-more fires and cleared only by removeLoadingItem, so if removeLoadingItem is
     * never called no further page is requested.
     */
    private boolean loading = false;
    /**
     * Rows from the end at which paging starts: with 20 items and last visible position 15, 20 <=
     * 15 + 5, so the listener fires.
     */
    private int threshold = 5;
    private int lastVisiblePosition = 0;
    private int totalCount = 0;

    /**
     * Gates load-more together with loading; setHasMore turns it off, and clearItems turns it back
     * on.
     */
    private boolean hasMore = true;

    public HistoryAdapter(Context context, RecyclerView recyclerView)
    {
        this.context = context;
        this.recyclerView = recyclerView;
        if (items == null)
        {
            items = new ArrayList<>();
        }

        try
        {
            // The RecyclerView must already have a LinearLayoutManager; otherwise the cast throws,
            // the error is logged and no paging listener is attached.
            final LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    totalCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    if (!loading && totalCount <= (lastVisiblePosition + threshold))
                    {
                        if (loadMoreListener != null && hasMore)
                        {
                            // Set before the callback so that scroll events arriving during the
                            // load do not request the same page again.
                            loading = true;
                            loadMoreListener.onActionPerformed();
                        }
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Always clears loading, but drops the last entry only when it is the null loading row, so a
     * second call removes nothing more.
     */
    public void removeLoadingItem()
    {
        loading = false;
        Transaction latestItem;
        if (items != null && items.size() != 0)
        {
            latestItem = items.get(items.size() - 1);
            if (latestItem == null)
            {
                items.remove(items.size() - 1);
                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns null for an out-of-range position or a loading row, so click handlers get null
     * rather than an index error.
     */
    private Object getItemAt(int position)
    {
        try
        {
            if (items != null && position >= 0 && position < items.size())
            {
                if (items.get(position) != null)
                {
                    return items.get(position);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex);
        }
        return null;
    }

    public void setClickListener(ValueChangedListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void setLoadMoreListener(ActionListener loadMoreListener)
    {
        this.loadMoreListener = loadMoreListener;
    }

    public void setSummaryListener(TimeListener summaryListener)
    {
        this.summaryListener = summaryListener;
    }

    /**
     * Copies the given list into the adapter's own list, so later changes to the argument are not
     * shown; a null argument makes addAll throw.
     */
    public void setItems(ArrayList<Transaction> items)
    {
        if (this.items == null)
        {
            this.items = new ArrayList<>();
        }
        this.items.clear();
        this.items.addAll(items);
        notifySummary();
        notifyDataSetChanged();
    }

    public void setHasMore(boolean hasMore)
    {
        this.hasMore = hasMore;
    }

    // A null entry is shown as the loading row
    public void addLoadingItem()
    {
        // Nothing is added to an empty list, and no notify call is made here, so the row appears
        // only when the RecyclerView is next notified.
        if (items != null && items.size() != 0)
        {
            this.items.add(null);
        }
    }

    /**
     * Appends after any existing entries, including a loading row that removeLoadingItem has not
     * yet removed.
     */
    public void appendItems(ArrayList<Transaction> items)
    {
        if (this.items == null)
        {
            this.items = new ArrayList<>();
        }
        this.items.addAll(items);
        notifySummary();
        notifyDataSetChanged();
    }

    public boolean isLoading()
    {
        return loading;
    }

    /**
     * Does nothing on a list that is already empty, so hasMore is then left as it was. It reports
     * a zero summary but does not notify the RecyclerView.
     */
    public void clearItems()
    {
        if (items != null && items.size() != 0)
        {
            this.items.clear();
            this.hasMore = true;
            this.notifySummary();
        }
    }

    /**
     * Sums the amount of every entry: rows of 1000 and 2500 report (2, 3500), and an empty list
     * reports (0, 0).
     */
    public void notifySummary()
    {
        try
        {
            if (items != null && items.size() != 0)
            {
                long total = 0;
                for (Transaction item : items)
                {
                    total += item.amount;
                }
                if (summaryListener != null)
                {
                    summaryListener.onTimeUpdated(items.size(), total);
                }
            }
            else
            {
                if (summaryListener != null)
                {
                    summaryListener.onTimeUpdated(0, 0L);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex);
        }
    }

    public ArrayList<Transaction> getItems()
    {
        if (this.items == null)
        {
            return null;
        }
        else
        {
            return this.items;
        }
    }

    @Override
    public int getItemCount()
    {
        if (items != null)
        {
            return items.size();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Type 1 is a Transaction row; a null entry or an out-of-range position gives type 0, the
     * loading row.
     */
    @Override
    public int getItemViewType(int position)
    {
        try
        {
            if (items != null && position >= 0 && position < items.size() && items.get(position) instanceof Transaction)
            {
                return 1;
            }
            return 0;
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex);
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        try
        {
            if (holder instanceof HistoryViewHolder)
            {
                final Transaction item = items != null ? items.get(position) : null;
                if (item != null)
                {
                    ((HistoryViewHolder) holder).historyView.setData(item);
                }

                ((HistoryViewHolder) holder).root.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (clickListener != null)
                        {
                            // Re-reads the entry at click time through getItemAt, so the callback
                            // gets whatever item now sits at the bound position.
                            clickListener.onValueChanged(position, getItemAt(position));
                        }
                    }
                });
            }
            else if (holder instanceof LoadingViewHolder)
            {

            }
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;
        // Type 0 inflates the loading row and type 1 a transaction row, matching getItemViewType.
        switch (viewType)
        {
            case 0:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__loading_item, parent, false);
                viewHolder = new LoadingViewHolder(v1);
                break;
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__transaction_history_item, parent, false);
                viewHolder = new HistoryViewHolder(view);
                break;
            default:
                break;
        }
        return viewHolder;
    }
}
