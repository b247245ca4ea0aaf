/*
 * Base for screens whose menu has a notification bell and a search item that can be hidden. The
 * count and the search visibility live in fields, so they outlast menu rebuilds:
 * onCreateOptionsMenu applies them to the newly inflated items, and the setters change the items
 * directly once they exist. The count is read again from the cached profile on every resume and on
 * each FORCE_UPDATE_NOTIFICATION broadcast. The receiver is registered in onCreate and
 * unregistered in onDestroy, so subclasses must call super in both.
 */
package com.ralravel.zaloads.ui.baseui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.AccountInfo;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.uicomponent.NotificationView;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.Logger;

/**
 * Screens whose toolbar shows the notification bell (and, where a screen turns it on, a search
 * field). The unread count follows the cached profile, read again on FORCE_UPDATE_NOTIFICATION.
 */
public class NotificationActivity extends BaseActivity {
    private static final String TAG = "NotificationActivity";

    private boolean returnToCampaignList;
    private boolean searchVisible;
    /**
     * Kept so that a count set before the menu exists is shown when the menu is inflated.
     */
    private int notificationCount;
    private MenuItem searchItem;
    private SearchView searchView;
    private NotificationView notificationView;

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNotificationCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(notificationReceiver, new IntentFilter("com.ralravel.zaloads.FORCE_UPDATE_NOTIFICATION"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, so the bell reflects changes made while another screen was in
        // front.
        refreshNotificationCount();
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zad__menu_notification, menu);
        searchItem = menu.findItem(R.id.zad__action_search);
        // Applies the visibility stored by setSearchVisible, which may have run before the menu
        // existed.
        searchItem.setVisible(searchVisible);
        searchView = (SearchView) searchItem.getActionView();
        notificationView = (NotificationView) menu.findItem(R.id.zad__action_notify).getActionView();
        notificationView.setNotify(notificationCount);
        return super.onCreateOptionsMenu(menu);
    }

    private void refreshNotificationCount() {
        try {
            AccountInfo account = UserProfileManager.getInstance().getCachedUserProfile();
            // Without a cached profile the current count is left unchanged; any exception is only
            // logged.
            if (account != null) {
                setNotificationCount(account.getCountUnreadNotification());
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void setNotificationCount(int count) {
        notificationCount = count;
        if (notificationView != null) {
            notificationView.setNotify(count);
        }
    }

    public void setSearchVisible(boolean isVisible) {
        searchVisible = isVisible;
        if (searchItem != null) {
            // An expanded search field is collapsed before its item is hidden.
            if (!isVisible) {
                searchItem.collapseActionView();
            }
            searchItem.setVisible(isVisible);
        } else {
            // With no menu yet, invalidateOptionsMenu makes it get created, and
            // onCreateOptionsMenu then reads searchVisible.
            invalidateOptionsMenu();
        }
    }

    public SearchView getSearchView() {
        return searchView;
    }

    /**
     * When set (a screen opened from a notification), Back leads to the campaign list.
     */
    public void setReturnToCampaignList(boolean returnToCampaignList) {
        this.returnToCampaignList = returnToCampaignList;
    }

    @Override
    public void onBackPressed() {
        // The toolbar's up arrow also ends up here through BaseActivity, so it redirects the same
        // way.
        if (returnToCampaignList) {
            Intent intent = new Intent(this, CampaignListingScreen.class);
            // FLAG_ACTIVITY_CLEAR_TOP closes the screens above a campaign list already in the task
            // instead of stacking a new one; finish then removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }
        super.onBackPressed();
    }

    public void showLogoutDialog() {
        showLoadingDialog(getString(R.string.zad__mess_logging_out));
    }

    public void handlePause() {
        hideLoadingDialog();
    }
}
