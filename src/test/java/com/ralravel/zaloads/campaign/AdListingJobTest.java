/*
 * Robolectric tests for the ads table of a campaign: each one signs in, opens the fifth campaign
 * row's screen, follows its ads link into AdListingScreen and reads the table as one flat list of
 * visible texts in tree order. Figures are found by their place after the "Total (3)" footer text,
 * and ad rows by the AdStatusView that holds their name. Every step that changes the table is
 * followed by AppHarness.idleUntil, which waits until the shown texts match rather than asserting
 * at once. The helpers at the end walk the view tree: all gathers every view of a type, find picks
 * the first one whose texts contain a string, and names lists the row titles in order.
 */
package com.ralravel.zaloads.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.ui.AdListingScreen;
import com.ralravel.zaloads.ui.CampaignDetailScreen;
import com.ralravel.zaloads.uicomponent.AdStatusView;
import com.ralravel.zaloads.uicomponent.SortHeaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5: the ads table of a campaign: figures per ad, totals, sorting, date filter, on/off switch. */
@RunWith(RobolectricTestRunner.class)
public class AdListingJobTest {

    @Test
    public void tableShowsEachAdsFiguresSortsFiltersAndSwitches() throws Exception {
        // Row 4 of the start list is the campaign whose ads are read here; openDetail returns once
        // the screen shows its ad info.
        CampaignDetailScreen detail = CampaignJobs.openDetail(CampaignJobs.startSignedIn(), 4);
        detail.findViewById(R.id.zad__acd_ads_list).performClick();
        AdListingScreen ads = (AdListingScreen) AppHarness.follow(AppHarness.nextStarted());
        View table = ads.findViewById(R.id.zad__als_stat_with_footer);
        // The footer counts the ads, so "Total (3)" appearing means all three rows have loaded.
        AppHarness.idleUntil(() -> texts(table).contains("Total (3)"));

        // Last 7 days (default week): result, impressions, CTR, conversions, reach, frequency, average price, spend.
        List<String> cells = texts(table);
        // The eight cells after the footer label are the totals, in the column order given above.
        // CTR is results over impressions in percent: 109 / 4,700 × 100 = 2.319, shown as 2.32.
        // Frequency is impressions over reach: 4,700 / 3,600 = 1.305, shown as 1.31.
        int footer = cells.indexOf("Total (3)");
        assertEquals(Arrays.asList("109", "4,700", "2.32", "9", "3,600", "1.31", "1,000", "109,000"), cells.subList(footer + 1, footer + 9));
        // The next eight cells are the first ad row's figures. They show that trailing zeros are
        // dropped: 3,500 / 2,700 = 1.296, shown as "1.3", and 85 / 3,500 × 100 = 2.43.
        assertEquals(Arrays.asList("85", "3,500", "2.43", "8", "2,700", "1.3", "1,000", "85,000"), cells.subList(footer + 9, footer + 17));
        // Each AdStatusView adds three visible texts (name, status and an empty one), so nine
        // cells cover the three ads in their default order.
        assertEquals(Arrays.asList("Spring banner", "Running", "", "Spring article", "Paused", "", "Spring video", "Running", ""),
                cells.subList(cells.indexOf("Spring banner"), cells.indexOf("Spring banner") + 9));

        // Sort by impressions: ascending on the first tap.
        find(table, SortHeaderView.class, "Impressions").performClick();
        // Ascending on impressions puts the article first, so it has the fewest impressions of the
        // three.
        AppHarness.idleUntil(() -> names(table).equals(Arrays.asList("Spring article", "Spring video", "Spring banner")));

        // The date filter: yesterday only, when just the banner and the video ran.
        ads.findViewById(R.id.zad__als_v_filter).performClick();
        // The filter screen is not driven here; the test answers the screen's request directly
        // with a result carrying the chosen period.
        ShadowActivity.IntentForResult request = shadowOf(ads).getNextStartedActivityForResult();
        FilterEntity yesterday = new FilterEntity();
        yesterday.id = 2;
        shadowOf(ads).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("FILTER_REPORT_TIME", yesterday));
        // These are yesterday's totals; they only appear once the table has reloaded for the new
        // period.
        AppHarness.idleUntil(() -> texts(table).containsAll(Arrays.asList("2,800", "2,000", "66")));

        // Switching the banner off asks first, then pauses it on the server; the table reloads.
        AdStatusView banner = find(table, AdStatusView.class, "Spring banner");
        // The switch sits inside the banner's row, so it is found through that row rather than
        // through the screen.
        banner.findViewById(R.id.zad__asv_sc_change_status).performClick();
        // The confirmation dialog is read as the latest one shown; nothing reaches the server
        // until its positive button is tapped.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // The server's own data is checked, not just the screen: the first ad of the first
        // campaign must hold Status 2.
        AppHarness.idleUntil(() -> CampaignJobs.server.list("campaigns").getJSONObject(0).getJSONArray("ads").getJSONObject(0).getInt("Status") == 2);
        // The banner row is looked up again on every check instead of reusing the earlier
        // reference, since the reload rebuilds the table's rows.
        AppHarness.idleUntil(() -> {
            List<String> now = texts(find(table, AdStatusView.class, "Spring banner"));
            return now.contains("Paused");
        });
        // The date range stays the one picked.
        assertTrue(texts(table).contains("2,800"));
    }

    /**
     * The status each ad shows comes from its campaign as well as from itself: after the campaign
     * is paused, the ad that was running also reads Paused.
     */
    @Test
    public void adsShowAsPausedWhenTheListIsOpenedAgainAfterPausingTheCampaign() throws Exception {
        CampaignDetailScreen detail = CampaignJobs.openDetail(CampaignJobs.startSignedIn(), 4);
        detail.findViewById(R.id.zad__acd_ads_list).performClick();
        // The list is opened once first, so that the later screen can be compared with what it
        // showed before the pause.
        View first = AppHarness.follow(AppHarness.nextStarted()).findViewById(R.id.zad__als_stat_with_footer);
        AppHarness.idleUntil(() -> texts(first).contains("Total (3)"));
        List<String> before = texts(first);
        assertEquals(Arrays.asList("Spring banner", "Running", "", "Spring article", "Paused", "", "Spring video", "Running", ""),
                before.subList(before.indexOf("Spring banner"), before.indexOf("Spring banner") + 9));

        // Back on the campaign, its switch pauses it; its ads then show as paused.
        detail.findViewById(R.id.zad__acd_sc_status).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The second opening of the list only starts after the campaign's status text has
        // switched, so the reload sees the paused campaign.
        AppHarness.idleUntil(() -> CampaignJobs.text(detail, R.id.zad__acd_tv_status).equals("Paused"));
        detail.findViewById(R.id.zad__acd_ads_list).performClick();
        // This is a new AdListingScreen, started from a second tap on the same campaign screen.
        View again = AppHarness.follow(AppHarness.nextStarted()).findViewById(R.id.zad__als_stat_with_footer);
        AppHarness.idleUntil(() -> texts(again).contains("Total (3)"));
        List<String> after = texts(again);
        assertEquals(Arrays.asList("Spring banner", "Paused", "", "Spring article", "Paused", "", "Spring video", "Paused", ""),
                after.subList(after.indexOf("Spring banner"), after.indexOf("Spring banner") + 9));
    }

    @Test
    public void openedWithoutExtrasItShowsNoData() throws Exception {
        // startSignedIn is needed only for the fresh server state and the sign-in; the list screen
        // it opens is not used.
        CampaignJobs.startSignedIn();
        // The intent names only the screen and carries no campaign extras.
        Activity bare = AppHarness.launch(AdListingScreen.class, new Intent(AppHarness.app(), AdListingScreen.class));
        // With no campaign to load, the zad__als_ssv view is shown and the main view stays
        // invisible, taking up its space.
        assertEquals(View.VISIBLE, bare.findViewById(R.id.zad__als_ssv).getVisibility());
        assertEquals(View.INVISIBLE, bare.findViewById(R.id.zad__als_main_view).getVisibility());
    }

    /**
     * Visible TextView texts under the view, depth first, as CampaignJobs.collect gathers them;
     * hidden text views are skipped.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        CampaignJobs.collect(view, texts);
        return texts;
    }

    /**
     * The title text of each AdStatusView, in tree order, which is the order the table shows its
     * rows.
     */
    private static List<String> names(View table) {
        List<AdStatusView> rows = new ArrayList<>();
        all(table, AdStatusView.class, rows);
        List<String> names = new ArrayList<>();
        for (AdStatusView row : rows) {
            names.add(((TextView) row.findViewById(R.id.zad__asv_tv_title)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the first view of the type, in depth-first order, whose texts contain the string. It
     * throws an AssertionError naming the type and text when none does, so a missing row fails the
     * test with a clear message.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        all(root, type, found);
        for (T view : found) {
            if (texts(view).contains(text)) {
                return view;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " with " + text);
    }

    /**
     * Pre-order walk that includes the root itself. The unchecked cast is guarded by isInstance,
     * so only views of the type are added to found.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> void all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add((T) view);
        }
        if (view instanceof ViewGroup) {
            // Recurses into every child, so nested rows deep in the table's layout are found too.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
