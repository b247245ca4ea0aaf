/*
 * Lists TopAdEntity rows and reports each tap through a ValueChangedListener, with the bound
 * position and item. The status lookup map is read once from ConfigManager in the constructor, and
 * each bind resolves the row's status code in it. The price text is built from the zad__vnd_format
 * string resource and NumberFormatUtils.formatThousands. onCreateViewHolder delegates to
 * createTopAdViewHolder, which inflates only view type 1.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.TopAdEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NumberFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for top ad rows showing a title, a status coloured from the ADS_TOP_CATE_DEFINE_STATUS
 * filter map, and a formatted price.
 */
public class TopAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String TAG = "aa";

    private ArrayList<TopAdEntity> ads = null;
    private ValueChangedListener clickListener = null;
    /**
     * Fetched once in the constructor, so a filter map changed later in ConfigManager is not seen;
     * it stays null if that fetch fails.
     */
    private HashMap<Integer, FilterEntity> statusMap = null;
    private Context context = null;

    public TopAdsAdapter(Context context)
    {
        try
        {
            if (ads == null)
            {
                ads = new ArrayList<>();
            }
            this.context = context;
            // context is assigned before this call, so a failure here still leaves rows bindable,
            // only without status text.
            this.statusMap = ConfigManager.getInstance().getFilterMapByName("ADS_TOP_CATE_DEFINE_STATUS");
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Any view type other than 1 yields null, and casting null to TopAdViewHolder does not throw.
     */
    public TopAdViewHolder createTopAdViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType)
        {
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__top_ads_item, parent, false);
                viewHolder = new TopAdViewHolder(view);
                break;
            default:
                break;
        }
        return (TopAdViewHolder) viewHolder;
    }

    /**
     * Clears the list and notifies the RecyclerView.
     */
    public void clearItems()
    {
        // Does nothing, and skips the notify, when the list is already empty.
        if (ads != null && ads.size() != 0)
        {
            ads.clear();
            notifyDataSetChanged();
        }
    }

    public void setClickListener(ValueChangedListener clickListener)
    {
        this.clickListener = clickListener;
    }

    /**
     * Copies the argument into the adapter's own list; a null argument makes addAll throw.
     */
    public void setItems(ArrayList<TopAdEntity> items)
    {
        if (ads == null)
        {
            ads = new ArrayList<>();
        }
        ads.clear();
        ads.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        if (ads != null)
        {
            return ads.size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        try
        {
            // Gives type 1 only for a TopAdEntity within range; anything else gives 0, which
            // createTopAdViewHolder maps to null.
            if (ads != null && position >= 0 && position < ads.size() && ads.get(position) instanceof TopAdEntity)
            {
                return 1;
            }
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof TopAdViewHolder)
        {
            TopAdEntity item = null;
            if (ads != null)
            {
                item = ads.get(position);
            }

            if (item != null)
            {
                ((TopAdViewHolder) holder).titleView.setText(item.adName);
                // A status missing from the map, or a null map, leaves the text and colour of the
                // status view as they were.
                FilterEntity status = statusMap != null ? statusMap.get(item.status) : null;
                if (status != null)
                {
                    ((TopAdViewHolder) holder).statusView.setTextColor(Color.parseColor("#" + status.color));
                    ((TopAdViewHolder) holder).statusView.setText(status.name);
                }
                String priceFormat = context.getString(R.string.zad__vnd_format);
                // The price is turned into a decimal string first, then passed through
                // NumberFormatUtils before it is placed into the format string.
                String priceStr = NumberFormatUtils.formatThousands(String.valueOf(item.price));
                ((TopAdViewHolder) holder).priceView.setText(String.format(priceFormat, priceStr));

                // The position is captured at bind time, so a tap reports the position the row had
                // when it was last bound.
                final int pos = position;
                final TopAdEntity finalItem = item;
                ((TopAdViewHolder) holder).root.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (clickListener != null)
                        {
                            clickListener.onValueChanged(pos, finalItem);
                        }
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createTopAdViewHolder(parent, viewType);
    }

    /**
     * Holds the row root, which takes the click listener, and the title, status and price views.
     */
    public class TopAdViewHolder extends RecyclerView.ViewHolder
    {
        public final View root;
        public final TextView titleView;
        public final TextView statusView;
        public final TextView priceView;

        public TopAdViewHolder(View view)
        {
            super(view);
            root = view;
            titleView = (TextView) root.findViewById(R.id.zad__ai_tv_title);
            statusView = (TextView) root.findViewById(R.id.zad__ai_tv_status);
            priceView = (TextView) root.findViewById(R.id.zad__ai_tv_price);
        }
    }

}
