/*
 * Robolectric test for a campaign's own screen: it opens the fifth campaign row from the signed-in
 * list and waits until both the report header and the gender tab hold text. It then checks the
 * header, the report figures and the bar chart for the default period. Next it changes the period
 * through the result the screen asks for and regroups the chart by week. Last it pauses the
 * campaign through a confirmed switch, with a check on the server, and follows the create-ad
 * button to the intent it starts. The steps share one screen, so each one works on the state the
 * step before it left.
 */
package com.ralravel.zaloads.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.data.BarDataSet;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.ui.CampaignDetailScreen;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.CreateAdsScreen;
import com.ralravel.zaloads.uicomponent.chart.ReportBarChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: a campaign's screen with its reports, its status switch and the create-ad button. */
@RunWith(RobolectricTestRunner.class)
public class CampaignDetailJobTest {

    @Test
    public void detailShowsTheCampaignItsReportsAndSwitchesItsStatus() throws Exception {
        CampaignListingScreen screen = CampaignJobs.startSignedIn();
        CampaignJobs.rowView(CampaignJobs.list(screen), 4).performClick();
        CampaignDetailScreen detail = (CampaignDetailScreen) AppHarness.follow(AppHarness.nextStarted());
        // The report header and the gender tab fill separately, so the test waits until both show
        // text before checking either.
        AppHarness.idleUntil(() -> CampaignJobs.text(detail, R.id.zad__thf_tv_impression).length() > 0
                && CampaignJobs.text(detail, R.id.zad__fvl_tv_male_percent).length() > 0);

        assertEquals("Spring sale", CampaignJobs.text(detail, R.id.zad__cda_tv_campaign_name));
        assertEquals("3 ads", CampaignJobs.text(detail, R.id.zad__acd_tv_ad_info));
        assertEquals("Running", CampaignJobs.text(detail, R.id.zad__acd_tv_status));

        // The 7 days up to today (the campaign ends later): the sums of its ads' days 0, -1 and -3.
        assertEquals("4,700", CampaignJobs.text(detail, R.id.zad__thf_tv_impression));
        assertEquals("109", CampaignJobs.text(detail, R.id.zad__thf_tv_click));
        // Spend is shown with the "đ" suffix; the figure matches 109 results at an average price
        // of 1,000.
        assertEquals("109,000đ", CampaignJobs.text(detail, R.id.zad__thf_tv_price));
        // CTR is results over impressions in percent: 109 / 4,700 × 100 = 2.319, rounded to 2.32.
        assertEquals("2.32", CampaignJobs.text(detail, R.id.zad__thf_tv_cta));
        assertEquals("3,600", CampaignJobs.text(detail, R.id.zad__thf_tv_reach));
        // Frequency is impressions over reach: 4,700 / 3,600 = 1.305, rounded to 1.31.
        assertEquals("1.31", CampaignJobs.text(detail, R.id.zad__thf_tv_frequency));
        ReportBarChart chart = (ReportBarChart) detail.findViewById(R.id.zad__fal_bar_chart);
        BarDataSet bars = (BarDataSet) chart.getData().getDataSetByIndex(0);
        // One bar for each day of the seven-day period, whether or not the campaign ran that day.
        assertEquals(7, bars.getEntries().size());
        // The value of the seventh bar is checked exactly, with a delta of zero.
        assertEquals(38000f, bars.getEntries().get(6).getY(), 0f);

        // The gender tab: 600 of 1,000 impressions by men.
        assertEquals("60%", CampaignJobs.text(detail, R.id.zad__fvl_tv_male_percent));
        assertEquals("40%", CampaignJobs.text(detail, R.id.zad__fvl_tv_female_percent));

        // The period row: yesterday only.
        detail.findViewById(R.id.zad__thf_v_select_report_time).performClick();
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        // The period row asks the filter screen for a date-only form, which returns just the time
        // and no campaign filters.
        assertTrue(request.intent.getBooleanExtra("SELECT_ONLY_DATE", false));
        FilterEntity yesterday = new FilterEntity();
        yesterday.id = 2;
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("FILTER_REPORT_TIME", yesterday));
        // Waits for the impressions to change to yesterday's figure before the other fields are
        // read.
        AppHarness.idleUntil(() -> CampaignJobs.text(detail, R.id.zad__thf_tv_impression).equals("2,800"));
        assertEquals("66", CampaignJobs.text(detail, R.id.zad__thf_tv_click));
        // By week: one bar, the spend of that day.
        detail.findViewById(R.id.zad__fal_rb_week).performClick();
        // Switching to weeks changes no text that could be waited on, so the looper is simply run
        // for a short time before the chart is read.
        AppHarness.idleFor(100);
        BarDataSet weeks = (BarDataSet) chart.getData().getDataSetByIndex(0);
        // A single day falls within one week, so the chart collapses to one bar holding that day's
        // spend.
        assertEquals(1, weeks.getEntries().size());
        assertEquals(66000f, weeks.getEntries().get(0).getY(), 0f);

        // The switch, after confirming, pauses the campaign on the server.
        detail.findViewById(R.id.zad__acd_sc_status).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.idleUntil(() -> CampaignJobs.text(detail, R.id.zad__acd_tv_status).equals("Paused"));
        // The server's first campaign must now hold Status 2; this is the same field and value
        // that mark a paused ad.
        assertEquals(2, CampaignJobs.server.list("campaigns").getJSONObject(0).getInt("Status"));

        // The create button opens ad creation for the campaign.
        FloatingActionButton fab = (FloatingActionButton) detail.findViewById(R.id.zad__cda_fab_create_ad);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Intent create = AppHarness.nextStarted();
        // Started intents are skipped until the one for CreateAdsScreen, since other screens may
        // have been started earlier in the test.
        while (create != null && !create.getComponent().getClassName().equals(CreateAdsScreen.class.getName())) {
            create = AppHarness.nextStarted();
        }
        // "101" is the ID of the campaign opened at the start, so the new ad goes under it.
        assertEquals("101", create.getStringExtra("CAMPAIGN_ID"));
    }
}
