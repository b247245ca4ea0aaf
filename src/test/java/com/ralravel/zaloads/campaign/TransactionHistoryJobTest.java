/*
 * Opens the transaction history from the drawer and checks it against the server's "transactions"
 * list. The first test covers paging at 20 rows, a second page up to the 26 rows in range, the
 * count and deposit totals, sorting by amount and then by date, and a pull to refresh that shows a
 * newly added transaction. The second test trims the data to exactly 20 rows in range. It checks
 * that the empty second page ends loading without dropping rows or hiding the list.
 */
package com.ralravel.zaloads.campaign;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ui.CampaignListingScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 8: the transaction history from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class TransactionHistoryJobTest {

    @Test
    public void historyShowsTheLast30DaysPagesSortsAndRefreshes() throws Exception {
        CampaignListingScreen screen = CampaignJobs.startSignedIn();
        android.support.design.widget.NavigationView drawer = (android.support.design.widget.NavigationView) screen.findViewById(R.id.zad__nav_view);
        // Calls the screen's menu handler with the drawer item directly instead of opening the
        // drawer.
        screen.onNavigationItemSelected(drawer.getMenu().findItem(R.id.zad__nav_transaction_history));
        AppHarness.idleFor(1000);
        // Waits until the history view exists and its first page of 20 rows has loaded.
        AppHarness.idleUntil(() -> screen.findViewById(R.id.zad__thf_tv_total_deposit) != null
                && list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 20);
        RecyclerView list = list(screen);
        // Newest first, 20 to a page.
        assertEquals("Top up 1", CampaignJobs.rowTexts(list, 0).get(3));

        // The next page: 26 in the last 30 days (the one 40 days old and account 2's are left out).
        scrollToEnd(list);
        // Scrolling to the end loads the next page, bringing the total to all 26 rows in range.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 26);
        assertEquals("26", CampaignJobs.text(screen, R.id.zad__thf_tv_transaction));
        // 6,330,000 VND is the sum over the 26 listed rows.
        assertEquals("6,330,000 VND", CampaignJobs.text(screen, R.id.zad__thf_tv_total_deposit));

        // Sort by amount, then by date.
        screen.findViewById(R.id.zad__thf_shv_deposit).performClick();
        AppHarness.idleUntil(() -> CampaignJobs.rowTexts(list, 0).get(3).equals("Small top up 1"));
        assertEquals("Top up 2", CampaignJobs.rowTexts(list, 25).get(3));
        // The date header then moves "Top up 1", which the default order put first, to the last
        // row.
        screen.findViewById(R.id.zad__thf_shv_transaction_date).performClick();
        AppHarness.idleUntil(() -> CampaignJobs.rowTexts(list, 25).get(3).equals("Top up 1"));

        // Pull to refresh shows a new transaction.
        CampaignJobs.server.list("transactions").put(new JSONObject(CampaignJobs.server.list("transactions").getJSONObject(0).toString())
                .put("TransactionId", "N001").put("Content", "New top up").put("Amount", 70000));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) screen.findViewById(R.id.zad__thf_swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in a private field, so reflection reaches it and
        // onRefresh runs just as a pull would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // A refresh returns to a single first page of 20, with the new transaction on top.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 20 && CampaignJobs.rowTexts(list, 0).get(3).equals("New top up"));
    }

    @Test
    public void anEmptyPageAfterAFullOneEndsLoadingAndKeepsTheRows() throws Exception {
        CampaignJobs.fresh();
        // 20 transactions in the last 30 days: a full first page, then an empty one.
        for (int i = 0; i < 6; i++) {
            // Removing index 5 six times drops the entries that were at 5 to 10, leaving the 20 in
            // range that the comment above counts.
            CampaignJobs.server.list("transactions").remove(5);
        }
        CampaignListingScreen screen = AppHarness.startSignedIn(1);
        android.support.design.widget.NavigationView drawer = (android.support.design.widget.NavigationView) screen.findViewById(R.id.zad__nav_view);
        screen.onNavigationItemSelected(drawer.getMenu().findItem(R.id.zad__nav_transaction_history));
        AppHarness.idleFor(1000);
        AppHarness.idleUntil(() -> list(screen) != null && list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 20);
        scrollToEnd(list(screen));
        AppHarness.idleFor(100);
        // Loading must end even though the page came back empty.
        AppHarness.idleUntil(() -> !((com.ralravel.zaloads.adapter.HistoryAdapter) list(screen).getAdapter()).isLoading());
        assertEquals(20, list(screen).getAdapter().getItemCount());
        // The rows stay at 20 and the list stays visible rather than being swapped for an empty
        // state.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zad__thf_swipe_refresh_layout).getVisibility());
    }

    /**
     * Looks the view up on every call, because the history view may not exist yet when a wait
     * condition first runs.
     */
    private static RecyclerView list(CampaignListingScreen screen) {
        return (RecyclerView) screen.findViewById(R.id.zad__thf_rv_campaign_list);
    }

    /**
     * Gives the list a fixed 1080×1000 size and lays it out so scrollBy has children to move.
     * 100000 px is far more than the rows' height, so the scroll stops at the last row.
     */
    private static void scrollToEnd(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1000);
        list.scrollBy(0, 100000);
    }
}
