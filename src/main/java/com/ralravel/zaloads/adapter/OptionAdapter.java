/*
 * Shows IndexedText entries as rows and passes the tapped entry itself to the EntityCallback
 * through onEntityLoaded. setItems fills both items, which drives the rows, and originalItems from
 * the same source list.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.IndexedText;
import com.ralravel.zaloads.holder.OptionViewHolder;
import com.ralravel.zaloads.listener.EntityCallback;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

/**
 * Adapter for a list of labelled options. Every non-null entry is an IndexedText row, and tapping
 * a row hands its label to the click listener.
 */
public class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String TAG = "a";

    private ArrayList<IndexedText> items = null;
    /**
     * A second copy of the list, refilled alongside items in setItems.
     */
    private ArrayList<IndexedText> originalItems = null;
    private EntityCallback clickListener = null;
    private Context context = null;

    /**
     * Only allocates the two lists and stores the context; the click listener is set separately.
     */
    public OptionAdapter(Context context)
    {
        try
        {
            if (items == null || originalItems == null)
            {
                items = new ArrayList<>();
                originalItems = new ArrayList<>();
            }
            this.context = context;
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex);
        }
    }

    public void setClickListener(EntityCallback clickListener)
    {
        this.clickListener = clickListener;
    }

    /**
     * Both lists are cleared and refilled from the argument, so afterwards they hold the same
     * entries; a null argument makes addAll throw.
     */
    public void setItems(ArrayList<IndexedText> items)
    {
        if (this.items == null || this.originalItems == null)
        {
            this.items = new ArrayList<>();
            this.originalItems = new ArrayList<>();
        }
        this.items.clear();
        this.items.addAll(items);
        this.originalItems.clear();
        this.originalItems.addAll(items);

        this.notifyDataSetChanged();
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
     * There is no range check here; a null entry gives type 0, which has no case in
     * onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position)
    {
        if (items != null && items.get(position) instanceof IndexedText)
        {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof OptionViewHolder)
        {
            IndexedText item = null;
            if (items != null)
            {
                item = items.get(position);
            }

            // A null entry gets neither text nor a click listener.
            if (item != null)
            {
                ((OptionViewHolder) holder).titleView.setText(item.text);
                final IndexedText finalItem = item;

                ((OptionViewHolder) holder).root.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // There is no null check here, so setClickListener must run before any row
                        // is tapped, or this throws.
                        clickListener.onEntityLoaded(finalItem);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType)
        {
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__opi_item_3, parent, false);
                viewHolder = new OptionViewHolder(view);
                break;
            default:
                break;
        }
        return viewHolder;
    }

}
