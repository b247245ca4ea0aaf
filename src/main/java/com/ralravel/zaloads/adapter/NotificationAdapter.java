/*
 * Shows notifications in a RecyclerView with paging. A scroll listener asks for more data when the
 * last visible row comes within five rows of the end, and a null entry at the end of the list
 * stands for a loading row. The caller calls addLoadingItem when a load starts, then
 * removeLoadingItem and appendNotifications when it ends, and setHasMore(false) once no pages
 * remain. The isLoading flag blocks repeated requests until removeLoadingItem clears it. Rows use
 * view type 1 for a notification and 0 for the loading placeholder, and unread rows stay
 * highlighted until markAsRead sets received.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.NotificationEntity;
import com.ralravel.zaloads.listener.ActionListener;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.uicomponent.CircleImageView;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.viewholder.LoadingViewHolder;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String tag = "p";
    private ArrayList<NotificationEntity> notifications = null;
    private ValueChangedListener itemClickListener = null;
    private Context context = null;
    private RecyclerView recyclerView = null;

    private ActionListener loadMoreListener = null;
    /**
     * Set when a load-more request fires and cleared only by removeLoadingItem. If that method is
     * never called, no later request is made.
     */
    private boolean isLoading = false;
    /**
     * Example: with 20 rows and a last visible position of 15, the test 20 <= 15 + 5 holds, so a
     * load is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisiblePosition = 0;
    private int totalItemCount = 0;
    /**
     * Cleared by setHasMore(false). clearNotifications sets it back to true, but only when the
     * list had entries.
     */
    private boolean hasMore = true;

    public NotificationAdapter(Context context, RecyclerView recyclerView) {
        try {
            if (notifications == null) {
                notifications = new ArrayList<>();
            }
            this.context = context;
            this.recyclerView = recyclerView;

            // The RecyclerView must already carry a layout manager here, and it must be a
            // LinearLayoutManager. Any other type throws on the cast, the exception is logged, and
            // no scroll listener is added.
            final LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // The count comes from the layout manager, so it includes the loading
                    // placeholder row.
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // The listener fires once per load. Further scrolling does nothing until
                    // isLoading is reset.
                    if (!isLoading && totalItemCount <= (lastVisiblePosition + visibleThreshold) && loadMoreListener != null && hasMore) {
                        isLoading = true;
                        loadMoreListener.onActionPerformed();
                    }
                }
            });
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
    }

    /**
     * Removes the trailing null only when it is the last entry. isLoading is reset even when there
     * is no placeholder to remove.
     */
    public void removeLoadingItem() {
        isLoading = false;
        if (notifications != null && notifications.size() != 0 && notifications.get(notifications.size() - 1) == null) {
            notifications.remove(notifications.size() - 1);
            notifyDataSetChanged();
        }
    }

    /**
     * Marks only the first entry with the given id as read, then redraws every row. An id of 0, or
     * an empty list, returns at once.
     */
    public void markAsRead(long messageId) {
        try {
            if (messageId == 0 || notifications == null || notifications.size() == 0) {
                return;
            }

            for (int i = 0; i < notifications.size(); i++) {
                if (notifications.get(i).messageId == messageId) {
                    notifications.get(i).received = 1;
                    break;
                }
            }
            notifyDataSetChanged();
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
    }

    /**
     * Does not call notify, so the caller must refresh the view afterwards.
     */
    public void addNotificationAtTop(NotificationEntity notification) {
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        notifications.add(0, notification);
    }

    public void setOnItemClickListener(ValueChangedListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnLoadMoreListener(ActionListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setNotifications(ArrayList<NotificationEntity> notifications) {
        if (this.notifications == null) {
            this.notifications = new ArrayList<>();
        }
        this.notifications.clear();
        this.notifications.addAll(notifications);

        notifyDataSetChanged();
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Appends a null placeholder unless the list is empty, so no loading row ever appears on an
     * empty list. Like addNotificationAtTop, it does not notify.
     */
    public void addLoadingItem() {
        if (notifications == null || notifications.size() == 0) {
            return;
        }
        notifications.add(null);
    }

    /**
     * Adds after any existing entries. removeLoadingItem only drops a null in last place, so it
     * has to run before this call for the placeholder to be removed.
     */
    public void appendNotifications(ArrayList<NotificationEntity> notifications) {
        if (this.notifications == null) {
            this.notifications = new ArrayList<>();
        }
        this.notifications.addAll(notifications);
        notifyDataSetChanged();
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Does nothing when the list is already empty, which leaves hasMore unchanged in that case. No
     * notify call is made.
     */
    public void clearNotifications() {
        if (notifications != null && notifications.size() != 0) {
            notifications.clear();
            hasMore = true;
        }
    }

    @Override
    public int getItemCount() {
        return (notifications != null) ? notifications.size() : 0;
    }

    /**
     * A null entry fails the instanceof test, so the loading placeholder gets type 0.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            if (notifications == null ||
                    position < 0 ||
                    position >= notifications.size() ||
                    !(notifications.get(position) instanceof NotificationEntity)) {
                return 0;
            }
            return 1;
        } catch (Exception ex) {
            Logger.logException(tag, ex);
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof NotificationViewHolder) {
            final NotificationEntity notification = notifications != null ? notifications.get(position) : null;
            if (notification != null) {
                final NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;
                notificationViewHolder.titleView.setText(notification.body);
                notificationViewHolder.dateTimeView.setText(notification.date);
                // Any nonzero received value counts as read and clears the highlight.
                if (notification.received != 0) {
                    notificationViewHolder.statusView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    notificationViewHolder.statusView.setBackgroundResource(R.color.zad__notificationHighLight);
                }
                // Runs on every bind, so a reused holder gets a new listener that captures the
                // current position and entity.
                notificationViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemClickListener.onValueChanged(position, notification);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // The cases match getItemViewType: 0 inflates the loading layout and 1 inflates the
        // notification row.
        switch (viewType) {
            case 0:
                View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__loading_item, parent, false);
                viewHolder = new LoadingViewHolder(loadingView);
                break;
            case 1:
                View notificationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__notification_item, parent, false);
                viewHolder = new NotificationViewHolder(notificationView);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final View statusView;
        public final CircleImageView avatarView;
        public final TextView titleView;
        public final TextView dateTimeView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.statusView = this.itemView.findViewById(R.id.zad__ni_v_status);
            this.avatarView = (CircleImageView) this.itemView.findViewById(R.id.zad__ni_iv_avatar);
            this.titleView = (TextView) this.itemView.findViewById(R.id.zad__ni_tv_title);
            this.dateTimeView = (TextView) this.itemView.findViewById(R.id.zad__ni_tv_date_time);
        }
    }
}
