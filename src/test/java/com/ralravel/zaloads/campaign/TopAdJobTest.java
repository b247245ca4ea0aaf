/*
 * Drives a top-category campaign, which is the third row of the campaign listing and index 2 of
 * the server's "campaigns" array. The first test checks the campaign's two ads and header. It then
 * confirms the campaign switch and expects Status 2 on the server and "Paused" on screen. Next it
 * opens the first ad's detail, cancels its switch once, then confirms it, expecting Status 2 for
 * that ad. The second test changes the campaign's status directly in the server's data, so the
 * confirmed switch is refused, and the screen must come back with its old status. Both tests read
 * and write CampaignJobs.server's JSON lists as shared state.
 */
package com.ralravel.zaloads.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.TopAdDetailScreen;
import com.ralravel.zaloads.ui.TopAdListingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 7: a top-category campaign: its ads, its switch, an ad's detail and the ad's switch. */
@RunWith(RobolectricTestRunner.class)
public class TopAdJobTest {

    @Test
    public void topCategoryCampaignShowsItsAdsAndSwitches() throws Exception {
        CampaignListingScreen screen = CampaignJobs.startSignedIn();
        CampaignJobs.rowView(CampaignJobs.list(screen), 2).performClick();
        TopAdListingScreen listing = (TopAdListingScreen) AppHarness.follow(CampaignJobs.nextStarted());
        RecyclerView ads = (RecyclerView) listing.findViewById(R.id.zad__tads_rv_campaign_list);
        // Waits for exactly 2 rows, because the adapter fills asynchronously.
        AppHarness.idleUntil(() -> ads.getAdapter() != null && ads.getAdapter().getItemCount() == 2);
        // Each row reads in view order as name, status, then daily price.
        assertEquals(Arrays.asList("Top slot one", "Running", "150,000 VND"), CampaignJobs.rowTexts(ads, 0));
        assertEquals(Arrays.asList("Top slot two", "Paused", "90,000 VND"), CampaignJobs.rowTexts(ads, 1));
        assertEquals("Top slot", CampaignJobs.text(listing, R.id.zad__tads_tv_campaign_name));
        assertEquals("Running", CampaignJobs.text(listing, R.id.zad__tads_tv_status));

        // The campaign's switch pauses it after confirming.
        listing.findViewById(R.id.zad__tads_sc_status).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The switch only counts once the server's record has changed, and then the label must
        // follow it.
        AppHarness.idleUntil(() -> CampaignJobs.server.list("campaigns").getJSONObject(2).getInt("Status") == 2);
        AppHarness.idleUntil(() -> CampaignJobs.text(listing, R.id.zad__tads_tv_status).equals("Paused"));

        // An ad's detail: 30 days at 150,000 VND; its switch turns it off (5) on the server.
        CampaignJobs.rowView(ads, 0).performClick();
        Intent open = CampaignJobs.nextStarted();
        // The first ad's id reaches the detail screen as a long extra.
        assertEquals(2001L, open.getLongExtra("AD_ID", 0));
        TopAdDetailScreen detail = CampaignJobs.launchAfterFirstFrame(TopAdDetailScreen.class, open);
        // The name being filled in shows that the detail's data has loaded before its texts are
        // collected.
        AppHarness.idleUntil(() -> CampaignJobs.text(detail, R.id.zad__tas_tv_ad_name).length() > 0);
        List<String> shown = texts(detail);
        // 150,000 × 30 = 4,500,000 VND, the total shown beside the daily price.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("TRK-2001", "Top slot 1", "150,000 VND / day", "4,500,000 VND")));
        // A cancelled switch keeps the ad running.
        Checkable adSwitch = detail.findViewById(R.id.zad__tas_sc_status);
        detail.findViewById(R.id.zad__tas_sc_status).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Cancelling the dialog must leave the ad's switch checked.
        assertTrue(adSwitch.isChecked());
        detail.findViewById(R.id.zad__tas_sc_status).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Status 2 on ad 0 of campaign 2 is what the detail then shows as "Paused".
        AppHarness.idleUntil(() -> CampaignJobs.server.list("campaigns").getJSONObject(2).getJSONArray("ads").getJSONObject(0).getInt("Status") == 2);
        AppHarness.idleUntil(() -> CampaignJobs.text(detail, R.id.zad__tas_tv_status).equals("Paused"));
    }

    @Test
    public void refusedStatusChangeShowsTheListAgainWithTheOldStatus() throws Exception {
        CampaignListingScreen screen = CampaignJobs.startSignedIn();
        CampaignJobs.rowView(CampaignJobs.list(screen), 2).performClick();
        TopAdListingScreen listing = (TopAdListingScreen) AppHarness.follow(CampaignJobs.nextStarted());
        RecyclerView ads = (RecyclerView) listing.findViewById(R.id.zad__tads_rv_campaign_list);
        AppHarness.idleUntil(() -> ads.getAdapter() != null && ads.getAdapter().getItemCount() == 2);

        // Meanwhile the campaign went to review on the server, which then refuses the switch.
        CampaignJobs.server.list("campaigns").getJSONObject(2).put("Status", 3);
        listing.findViewById(R.id.zad__tads_sc_status).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        View content = listing.findViewById(R.id.zad__tads_swipe_refresh_layout);
        // After the refusal the list content comes back into view. The state view stays hidden,
        // the status reverts to "Running" and both rows are kept.
        AppHarness.idleUntil(() -> content.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, listing.findViewById(R.id.zad__tads_v_state_view).getVisibility());
        assertEquals("Running", CampaignJobs.text(listing, R.id.zad__tads_tv_status));
        assertEquals(2, ads.getAdapter().getItemCount());
    }

    /**
     * Gathers every text in the detail's view tree, so the check does not depend on which view
     * shows each value.
     */
    private static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        CampaignJobs.collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }
}
