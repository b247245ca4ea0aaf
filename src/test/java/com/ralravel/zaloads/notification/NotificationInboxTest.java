/*
 * Drives the notification inbox from start to finish under Robolectric. Each test signs in an
 * account on the campaign list, opens the inbox through the toolbar bell, and then checks rows,
 * clicks, paging, menu actions and broadcasts. It checks them against both the rendered views and
 * the notification records the server holds. The helpers share the server and home fields, which
 * openInbox fills, so message and unreadOfAccount1 work only after it runs or after a test sets
 * server directly. Lists are read only after a forced 480 by 800 measure and layout, because a
 * RecyclerView binds no view holders until it has been laid out.
 */
package com.ralravel.zaloads.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.NotificationAdapter;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.entity.NotificationEntity;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.NotifyListingScreen;
import com.ralravel.zaloads.uicomponent.NotificationView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.viewholder.LoadingViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationInboxTest {

    /**
     * Set by openInbox or by a test directly; message and unreadOfAccount1 call list on it, so
     * they throw a NullPointerException if it is still unset.
     */
    private StandInServer server;
    /**
     * Campaign list that opened the inbox, kept so a test can read the bell's badge again after
     * the inbox has finished.
     */
    private CampaignListingScreen home;

    private static NotificationView bell(CampaignListingScreen home) {
        // The bell is the action view of the notify item in the campaign list toolbar's menu; the
        // cast fails if that action view is of any other type.
        Toolbar toolbar = home.findViewById(R.id.zad__toolbar);
        return (NotificationView) toolbar.getMenu().findItem(R.id.zad__action_notify).getActionView();
    }

    /** Signs in account 1, taps the campaign list's bell and waits for the first page. */
    private NotifyListingScreen openInbox() throws Exception {
        server = AppHarness.server();
        home = AppHarness.startSignedIn(1);
        bell(home).performClick();
        final NotifyListingScreen inbox = (NotifyListingScreen) AppHarness.follow(AppHarness.nextStarted());
        // Returns once the first page request has left LOADING, whatever state it ends in, so
        // callers can assert on the row count straight away.
        AppHarness.idleUntil(() -> stateOf(inbox) != ScreenStateView.ScreenState.LOADING);
        return inbox;
    }

    private static ScreenStateView.ScreenState stateOf(NotifyListingScreen inbox) {
        return ((ScreenStateView) inbox.findViewById(R.id.zad__na_screen_state_view)).getCurrentState();
    }

    private static RecyclerView rows(NotifyListingScreen inbox) {
        RecyclerView list = inbox.findViewById(R.id.zad__na_rv_data_list);
        // A fixed exact measure and layout on every call binds the adapter's current rows to view
        // holders before a test looks them up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static int count(NotifyListingScreen inbox) {
        return rows(inbox).getAdapter().getItemCount();
    }

    private static RecyclerView scrollTo(NotifyListingScreen inbox, int position) {
        RecyclerView list = rows(inbox);
        // Scrolling only records the target position; the measure and layout that follow bind the
        // row there, so findViewHolderForAdapterPosition can return it.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Scrolls the row into view and returns it. */
    private static View row(NotifyListingScreen inbox, int position) {
        // Throws a NullPointerException when no holder is bound at the position, for example a
        // position past the last row.
        return scrollTo(inbox, position).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int statusColor(View row) {
        // The status strip's background must be a ColorDrawable for this cast; the first test
        // shows unread rows with the highlight color and read rows transparent.
        return ((ColorDrawable) row.findViewById(R.id.zad__ni_v_status).getBackground()).getColor();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.zad__ni_tv_title)).getText().toString();
    }

    private JSONObject message(long id) {
        // Linear search by MessageId; optLong yields 0 for a record without an id, so asking for
        // id 0 would match such a record.
        JSONArray all = server.list("notifications");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optLong("MessageId") == id) {
                return all.optJSONObject(i);
            }
        }
        // Failing as an assertion makes an absent record show as a test failure instead of a null
        // return.
        throw new AssertionError("no message " + id);
    }

    private int unreadOfAccount1() {
        JSONArray all = server.list("notifications");
        int unread = 0;
        for (int i = 0; i < all.length(); i++) {
            // A record counts as unread when AccountId is the string "1" and Received is 0; optInt
            // also gives 0 when Received is absent, so such records count as unread too.
            if ("1".equals(all.optJSONObject(i).optString("AccountId")) && all.optJSONObject(i).optInt("Received") == 0) {
                unread++;
            }
        }
        return unread;
    }

    private static MenuItem markAllItem(NotifyListingScreen inbox) throws Exception {
        // The short idle lets the screen rebuild its options menu before the mark-all item's
        // visibility is read.
        AppHarness.idleFor(100);
        Toolbar toolbar = inbox.findViewById(R.id.zad__base_toolbar);
        return toolbar.getMenu().findItem(R.id.zad__mn_all_done);
    }

    @Test
    public void bellOpensTheAccountsInboxAndATapMarksItReadAndOpensTheCampaign() throws Exception {
        NotifyListingScreen inbox = openInbox();

        assertEquals(20, count(inbox));
        View first = row(inbox, 0);
        assertEquals("Your campaign \"Spring sale\" was approved", title(first));
        assertEquals("16/12/2026 09:30", ((TextView) first.findViewById(R.id.zad__ni_tv_date_time)).getText().toString());
        // Row 0 is unread and row 2 is read, so together they cover both colors of the status
        // strip.
        assertEquals(ContextCompat.getColor(inbox, R.color.zad__notificationHighLight), statusColor(first));
        assertEquals(Color.TRANSPARENT, statusColor(row(inbox, 2)));

        first.performClick();
        Intent opened = AppHarness.waitForNextStarted();
        assertEquals("com.ralravel.zaloads.ui.CampaignDetailScreen", opened.getComponent().getClassName());
        assertEquals(AdConstants.AdType.STANDARD, opened.getSerializableExtra("AD_TYPE"));
        assertEquals("101", opened.getStringExtra("CAMPAIGN_ID"));
        // Opening the row marks message 123 received on the server, taking account 1's unread
        // count from the 3 the bell shows at sign-in down to 2.
        assertEquals(1, message(123).getInt("Received"));
        assertEquals(2, unreadOfAccount1());

        inbox.finish();
        final TextView count = bell(home).findViewById(R.id.zad__bni_tv_notify);
        // The badge does not change at once when the inbox closes, so the test idles until it
        // reads 2 instead of asserting once.
        AppHarness.idleUntil(() -> "2".equals(count.getText().toString()));
    }

    @Test
    public void bellShowsTheUnreadCountUpToNinetyNine() throws Exception {
        AppHarness.server();
        CampaignListingScreen home = AppHarness.startSignedIn(1);
        NotificationView bell = bell(home);
        View badge = bell.findViewById(R.id.zad__bni_bg);
        TextView number = bell.findViewById(R.id.zad__bni_tv_notify);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge text caps at two digits: 99 shows as is, 100 shows 99+, and 0 hides the whole
        // badge rather than just the number.
        assertEquals("3", number.getText().toString());

        bell.setNotify(99);
        assertEquals("99", number.getText().toString());
        bell.setNotify(100);
        assertEquals("99+", number.getText().toString());
        bell.setNotify(0);
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAShortOne() throws Exception {
        final NotifyListingScreen inbox = openInbox();
        assertEquals(20, count(inbox));

        // While this thread holds the server's lock, the test observes the in-between state: 20
        // rows plus one loading row at position 20.
        synchronized (server) {
            scrollTo(inbox, 19);
            AppHarness.idleFor(100);
            // Reaching row 19, the last of a 20-row page, starts the next page and appends a
            // loading row, so the count is 21 before any data arrives.
            assertEquals(21, count(inbox));
            assertTrue(scrollTo(inbox, 20).findViewHolderForAdapterPosition(20) instanceof LoadingViewHolder);
        }
        // The second page brings 3 rows and the loading row goes away, so the count settles at 20
        // plus 3, which is 23.
        AppHarness.idleUntil(() -> count(inbox) == 23 && !((NotificationAdapter) rows(inbox).getAdapter()).isLoading());
        assertEquals("Your ad reached 10,000 views", title(row(inbox, 22)));
        // That page had fewer than 20 rows, so scrolling to its end starts no further load and the
        // count stays at 23.
        scrollTo(inbox, 22);
        AppHarness.idleFor(500);
        assertEquals(23, count(inbox));
    }

    @Test
    public void eachNotificationTypeOpensItsTargetOrTheUnsupportedDialog() throws Exception {
        NotifyListingScreen inbox = openInbox();

        // Each row carries a different notification type; every click is matched to the next
        // started intent before the next row is clicked, which keeps the intents and rows paired
        // in order.
        row(inbox, 1).performClick();
        Intent adPage = AppHarness.waitForNextStarted();
        assertEquals("com.ralravel.zaloads.ui.WapActivity", adPage.getComponent().getClassName());
        assertEquals("https://ads.example/WebClient/Ad/Details/1001#inapp", adPage.getStringExtra("SOURCE_NAME"));

        row(inbox, 2).performClick();
        Intent topCategory = AppHarness.waitForNextStarted();
        assertEquals("com.ralravel.zaloads.ui.TopAdListingScreen", topCategory.getComponent().getClassName());
        assertEquals("103", topCategory.getStringExtra("CAMPAIGN_ID"));
        // The intent is also followed to the screen it names, whose list must then fill with 2
        // campaigns.
        android.app.Activity top = AppHarness.follow(topCategory);
        AppHarness.idleUntil(() -> ((RecyclerView) top.findViewById(R.id.zad__tads_rv_campaign_list)).getAdapter().getItemCount() == 2);
        assertEquals("Top slot", ((TextView) top.findViewById(R.id.zad__tads_tv_campaign_name)).getText().toString());

        row(inbox, 3).performClick();
        Intent preview = AppHarness.waitForNextStarted();
        // Row 3 starts two screens: the first started intent is the link preview and the one after
        // it is the campaign detail screen.
        assertEquals("com.ralravel.zaloads.ui.CampaignDetailScreen", AppHarness.nextStarted().getComponent().getClassName());
        assertEquals("com.ralravel.zaloads.ui.ZaloAdsLinkPreviewScreen", preview.getComponent().getClassName());
        assertEquals("https://ads.example/News/Winter#inapp", preview.getStringExtra("PREVIEW_LINK_DATA"));
        // The preview's web view must load exactly the link passed in PREVIEW_LINK_DATA.
        assertEquals("https://ads.example/News/Winter#inapp",
                shadowOf((android.webkit.WebView) AppHarness.follow(preview).findViewById(R.id.zad__wv_ad_packages_view)).getLastLoadedUrl());

        row(inbox, 5).performClick();
        Intent offer = AppHarness.waitForNextStarted();
        assertEquals(AdConstants.AdType.OFFER, offer.getSerializableExtra("AD_TYPE"));
        assertEquals("102", offer.getStringExtra("CAMPAIGN_ID"));

        // Row 4 is clicked last because it starts no screen; nextStarted must be null and the
        // unsupported-type dialog must be the latest dialog.
        row(inbox, 4).performClick();
        AppHarness.idleFor(500);
        assertNull(AppHarness.nextStarted());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("This notification type cannot be opened in this version.", dialog.getContentView().getText().toString());
    }

    @Test
    public void markAllAsReadIsOfferedWhileUnreadOnesAreCountedAndClearsThem() throws Exception {
        final NotifyListingScreen inbox = openInbox();
        MenuItem markAll = markAllItem(inbox);
        assertTrue(markAll.isVisible());

        // The menu click only asks for confirmation; nothing changes on the server until the
        // dialog's positive button is pressed.
        shadowOf(inbox).clickMenuItem(R.id.zad__mn_all_done);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mark all notifications as read?", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // The condition calls markAllItem each time, and that call idles 100 ms itself, so the
        // wait also gives the menu time to hide the item.
        AppHarness.idleUntil(() -> stateOf(inbox) == ScreenStateView.ScreenState.GET_FINISH
                && message(123).getInt("Received") == 1 && !markAllItem(inbox).isVisible());
        assertEquals(0, unreadOfAccount1());
        // Marking everything read changes read state only; the 20 loaded rows stay in the list.
        assertEquals(20, count(inbox));
    }

    @Test
    public void aPushedNotificationGoesToTheTopOfTheList() throws Exception {
        NotifyListingScreen inbox = openInbox();
        NotificationEntity pushed = new NotificationEntity();
        pushed.messageId = 124;
        pushed.body = "Your campaign \"Offer week\" was approved";
        pushed.type = 1;
        pushed.campaignId = 102;

        // The broadcast carries the new entity itself; the list grows from 20 to 21, with the
        // pushed row at position 0 and the former first row moved to 1.
        Intent push = new Intent("com.ralravel.zaloads.FORCE_UPDATE_NOTIFICATION_LIST");
        push.putExtra("NOTIFICATION_OBJ", pushed);
        AppHarness.app().sendBroadcast(push);
        AppHarness.idleFor(100);

        assertEquals(21, count(inbox));
        assertEquals("Your campaign \"Offer week\" was approved", title(row(inbox, 0)));
        assertEquals("Your campaign \"Spring sale\" was approved", title(row(inbox, 1)));
    }

    @Test
    public void anEmptyInboxShowsNoData() throws Exception {
        server = AppHarness.server();
        // An empty notifications list set before sign-in gives the bell a count of 0, so its badge
        // starts hidden, the inbox ends in NO_DATA and mark-all is not offered.
        server.state.put("notifications", new JSONArray());
        CampaignListingScreen home = AppHarness.startSignedIn(1);
        assertEquals(View.INVISIBLE, bell(home).findViewById(R.id.zad__bni_bg).getVisibility());
        bell(home).performClick();
        final NotifyListingScreen inbox = (NotifyListingScreen) AppHarness.follow(AppHarness.nextStarted());
        AppHarness.idleUntil(() -> stateOf(inbox) != ScreenStateView.ScreenState.LOADING);

        assertEquals(ScreenStateView.ScreenState.NO_DATA, stateOf(inbox));
        assertFalse(markAllItem(inbox).isVisible());
    }
}
