/*
 * Shows the user's uploaded files in a RecyclerView with a search filter and page-by-page loading.
 * A scroll listener set up in the constructor asks for the next page through loadMoreListener when
 * the last visible row comes within five rows of the end, and it sets isLoading so the request
 * goes out once. The caller can show a spinner with addLoadingItem, which appends a null entry
 * drawn as a loading row. It then removes that entry with removeLoadingItem, which also clears
 * isLoading, and adds the page with appendData. setData fills both the shown list and the full
 * list that filter searches, while appendData adds only to the shown list.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.viewholder.LoadingViewHolder;
import com.ralravel.zaloads.ad2.UserFileViewHolder;
import com.ralravel.zaloads.entity.UserFileEntity;
import com.ralravel.zaloads.listener.ActionListener;
import com.ralravel.zaloads.listener.IndexListener;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.viewcontructors.UserFileUploadedView;

import java.util.ArrayList;

public class UploadedFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "j";

    /**
     * Shown rows; a trailing null is the loading placeholder.
     */
    private ArrayList<UserFileEntity> items = null;
    /**
     * Set only by setData; filter rebuilds items from it.
     */
    private ArrayList<UserFileEntity> originalItems = null;
    private UserFileUploadedView.FileActionListener itemInteractionListener = null;
    private Context context = null;
    private RecyclerView recyclerView = null;
    private ActionListener loadMoreListener = null;
    private IndexListener itemCountListener = null;
    /**
     * Set by the scroll listener when a page is requested and cleared only by removeLoadingItem,
     * so no further request is made until that call.
     */
    private boolean isLoading =  false;
    /**
     * Number of rows from the end at which the next page is requested.
     */
    private int preloadThreshold = 5;
    private int lastVisiblePosition = 0;
    private int totalItemCount = 0;
    /**
     * The caller turns this off when no more pages exist; clearData turns it back on.
     */
    private boolean loadMoreEnabled = true;

    public UploadedFileAdapter(Context context, RecyclerView recyclerView) {
        try {
            if (this.items == null || this.originalItems == null ) {
                this.items = new ArrayList<>();
                this.originalItems = new ArrayList<>();
            }

            this.context = context;
            this.recyclerView = recyclerView;

            try {
                // The layout manager is read on every scroll, so it may be set after construction.
                // A layout manager of another type makes the cast throw, the error is logged, and
                // no scroll listener is attached, so load-more never fires.
                final LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
                this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
                            return;
                        }
                        LinearLayoutManager currentManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                        // The manager's count includes the loading placeholder when one is
                        // present.
                        totalItemCount = currentManager.getItemCount();
                        lastVisiblePosition = currentManager.findLastVisibleItemPosition();

                        // Example: 20 items with last visible position 15 gives 20 <= 20, so the
                        // next page is requested; at position 14 it is not.
                        if (isLoading == false && totalItemCount <= (lastVisiblePosition + preloadThreshold)) {
                            if (loadMoreListener != null) {
                                if (loadMoreEnabled == true) {
                                    isLoading = true;
                                    loadMoreListener.onActionPerformed();
                                }
                            }
                        }
                    }
                });
            } catch (Exception ee) {
                Logger.logException(TAG, ee);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * The placeholder is found only when it is the last element, so this must run before
     * appendData adds the next page; isLoading is cleared either way.
     */
    public void removeLoadingItem() {
        this.isLoading = false;

        if (this.items != null  && this.items.size() != 0) {
            if (this.items.get(this.items.size() - 1) == null) {
                this.items.remove(this.items.size() - 1);
                this.notifyDataSetChanged();
            }
        }
    }

    public void setItemCountListener(IndexListener itemCountListener) {
        this.itemCountListener = itemCountListener;
    }

    public void setLoadMoreListener(ActionListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setItemInteractionListener(UserFileUploadedView.FileActionListener itemInteractionListener) {
        this.itemInteractionListener = itemInteractionListener;
    }

    /**
     * Rebuilds items from originalItems: blank text restores all of them, and other text keeps
     * files whose fileName contains it ignoring case, e.g. "pod" matches "POD_scan.pdf". Pages
     * added by appendData are not in originalItems, so any filter call drops them, and the
     * placeholder, from view.
     */
    public void filter(String text) {
        try {
            // An empty originalItems leaves the shown list unchanged.
            if (this.originalItems == null || this.originalItems.size() == 0) {

            } else {
                if (this.items != null) {
                    this.items.clear();
                    this.notifyDataSetChanged();

                    if (text == null || text.trim().length() == 0) {
                        this.items.addAll(this.originalItems);
                        this.notifyDataSetChanged();
                    } else {
                        // Iterate in the original List and add it to filter list...
                        for (int i = 0; i < this.originalItems.size(); i++) {
                            UserFileEntity item = this.originalItems.get(i);

                            if (item != null && item.fileName != null) {
                                if (item.fileName.toLowerCase().contains(text.toLowerCase())) {
                                    // Adding Matched items
                                    this.items.add(item);
                                    this.notifyItemInserted(this.items.size() - 1);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Replaces both lists with copies of items; isLoading and loadMoreEnabled are not touched.
     */
    public void setData(ArrayList<UserFileEntity> items) {
        if (this.items == null || this.originalItems == null) {
            this.items = new ArrayList<>();
            this.originalItems = new ArrayList<>();
        }

        this.items.clear();
        this.items.addAll(items);

        this.originalItems.clear();
        this.originalItems.addAll(items);

        this.notifyDataSetChanged();
    }

    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }

    /**
     * Adds the placeholder only to a non-empty list and does not notify the view, so the loading
     * row appears at the next change notification.
     */
    public void addLoadingItem() {
        if (this.items != null && this.items.size() != 0) {
            this.items.add(null);
        }
    }

    /**
     * Appends to the shown list only and redraws everything; originalItems is left alone.
     */
    public void appendData(ArrayList<UserFileEntity> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Empties only the shown list and does not notify the view; originalItems is kept, and on an
     * already empty list loadMoreEnabled is not reset.
     */
    public void clearData() {
        if (this.items != null  && this.items.size() != 0) {
            this.items.clear();
            this.loadMoreEnabled = true;
        }
    }

    @Override
    public int getItemCount() {
        return (this.items != null) ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Null placeholders give type 0 and are drawn with the loading layout.
        if (this.items != null  && this.items.get(position) instanceof UserFileEntity) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserFileViewHolder) {
            final UserFileEntity selectedEntity = (this.items != null) ? this.items.get(position) : null;

            if (selectedEntity != null) {
                final UserFileViewHolder userFileHolder = (UserFileViewHolder) holder;
                // Generating content for the item.
                userFileHolder.fileView.setData(selectedEntity);
                // The same listener is passed to the file view for its own controls, while a tap
                // on the whole row reports the file as selected.
                userFileHolder.fileView.setOnItemInteraction(this.itemInteractionListener);
                userFileHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemInteractionListener != null) {
                            itemInteractionListener.onFileSelected(selectedEntity);
                        }
                    }
                });
            }
        } else if (holder instanceof LoadingViewHolder) {
        }

        // Runs after every bind and reports the size of items, which counts the loading
        // placeholder.
        if (this.itemCountListener != null) {
            this.itemCountListener.onIndexSelected(this.items.size());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        RecyclerView.ViewHolder holder = null;

        switch(viewType) {
            // Types 0 and 1 match the values returned by getItemViewType.
            case 0:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__loading_item, parent, false);
                holder = new LoadingViewHolder(itemView);
                break;
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__user_file_uploaded_item, parent, false);
                holder = new UserFileViewHolder(itemView);
                break;
        }

        return holder;
    }
}
