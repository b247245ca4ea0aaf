/*
 * Shows Product items in a RecyclerView, each with its name and an image loaded by Picasso from
 * the first image URL. allItems keeps everything passed to setItems, and displayedItems holds what
 * is shown. filter rebuilds displayedItems from allItems by name, and clearItems empties only the
 * shown list. A row click passes the product and its position in the shown list to the
 * ValueChangedListener.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.Product;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class OpiImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String tag = "r";
    /**
     * Positions seen by the RecyclerView and passed to the listener index this list.
     */
    private ArrayList<Product> displayedItems = null;
    /**
     * The source that filter reads from. Only setItems replaces its contents.
     */
    private ArrayList<Product> allItems = null;
    private ValueChangedListener itemClickListener = null;
    private Context context = null;

    public OpiImageAdapter(Context context) {
        try {
            if (displayedItems == null || allItems == null) {
                displayedItems = new ArrayList<>();
                allItems = new ArrayList<>();
            }
            this.context = context;
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
    }

    /**
     * Only displayedItems is cleared, and the change is notified. allItems is kept, so a later filter
     * call can refill the shown list.
     */
    public void clearItems() {
        if (displayedItems != null) {
            displayedItems.clear();
        } else {
            // Creates the list when it is missing, so later filter and bind calls have a list to
            // use.
            displayedItems = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ValueChangedListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Lowercases both the name and the phrase, so "BOX" matches "Shoe box". A null, empty or blank
     * phrase shows every item again. When allItems is empty the method returns with no change,
     * leaving a cleared or filtered view in place.
     */
    public void filter(String phrase) {
        try {
            if (allItems == null || allItems.size() == 0 || displayedItems == null) {
                return;
            }

            displayedItems.clear();
            // The empty state is announced before any rows come back, so each insert below is
            // counted from zero.
            notifyDataSetChanged();

            if (phrase == null || phrase.trim().length() == 0) {
                displayedItems.addAll(allItems);
                notifyDataSetChanged();
            } else {
                for (int i = 0; i < allItems.size(); i++) {
                    Product item = allItems.get(i);
                    if (item == null ||
                            item.name == null ||
                            !(item.name.toLowerCase().contains(phrase.toLowerCase()))) {
                        continue;
                    }

                    displayedItems.add(item);
                    // Each match is announced as an insert at the end of the list, so the third
                    // match notifies position 2.
                    notifyItemInserted(displayedItems.size() - 1);
                }
            }
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
    }

    /**
     * Fills both lists with the same contents, which undoes any filter or clearItems. A null
     * argument makes addAll throw.
     */
    public void setItems(ArrayList<Product> items) {
        if (displayedItems == null || allItems == null) {
            displayedItems = new ArrayList<>();
            allItems = new ArrayList<>();
        }
        displayedItems.clear();
        displayedItems.addAll(items);

        allItems.clear();
        allItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (displayedItems != null) ? displayedItems.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns type 1 for a non-null product and type 0 for a null entry.
        if (displayedItems != null && displayedItems.get(position) instanceof Product) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OpiImageViewHolder) {
            final Product product = displayedItems != null ? displayedItems.get(position) : null;
            if (product != null) {
                // Only the first URL is loaded. Any other URLs are not used here.
                if (product.imgUrls != null && product.imgUrls.size() > 0) {
                    Picasso.get().load(product.imgUrls.get(0))
                            .into(((OpiImageViewHolder) holder).imageView);
                } else {
                    // A product with no images cancels any pending load on the reused view and
                    // clears its picture. Without this, an earlier row's image could still appear
                    // or arrive late.
                    Picasso.get().cancelRequest(((OpiImageViewHolder) holder).imageView);
                    ((OpiImageViewHolder) holder).imageView.setImageDrawable(null);
                }
                OpiImageViewHolder opiViewHolder = (OpiImageViewHolder) holder;
                opiViewHolder.titleView.setText(product.name);

                // The position captured at bind time is the index into displayedItems as it was
                // then.
                opiViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemClickListener.onValueChanged(position, product);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                break;
            case 1:
                View opiView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__opi_item_2, parent, false);
                viewHolder = new OpiImageViewHolder(opiView);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    public class OpiImageViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView imageView;
        public final TextView titleView;

        public OpiImageViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // The image is found under the same id that the page list uses for its avatar view,
            // inside this adapter's own layout.
            imageView = (ImageView) itemView.findViewById(R.id.zad__oi_avatar);
            titleView = (TextView) itemView.findViewById(R.id.zad__oi_title);
        }
    }
}
