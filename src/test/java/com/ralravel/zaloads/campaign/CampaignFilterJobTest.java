/*
 * Robolectric tests for the campaign filter screen. In list mode the test opens the filter from
 * the list, picks rows in the time, status and type lists, presses Done and passes the result back
 * to the list by hand, then checks how many rows remain. A removed chip, a custom date range set
 * through the picker dialog and an unchanged reopen are each checked the same way. In date-only
 * mode the screen is launched directly and must return only the chosen period. openFilter, pick
 * and returnResult must run in that order for each pass.
 */
package com.ralravel.zaloads.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.DatePicker;

import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.dialog.DateRangePickerDialog;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.ui.CampaignFilterScreen;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

/** Job 2: filtering the campaign list, and the report-period form of the filter screen. */
@RunWith(RobolectricTestRunner.class)
public class CampaignFilterJobTest {

    @Test
    public void filterNarrowsTheListAndAChipTapWidensItAgain() throws Exception {
        CampaignListingScreen screen = CampaignJobs.startSignedIn();
        RecyclerView list = CampaignJobs.list(screen);

        // Last 7 days, Running, Standard: Spring sale and the shared Partner promo.
        CampaignFilterScreen filter = openFilter(screen);
        // Positions in the lists follow the comment above: time row 2, status row 1, type row 1.
        pick(filter, R.id.zad__afc_time_list, 2);
        pick(filter, R.id.zad__afc_status_list, 1);
        pick(filter, R.id.zad__afc_type, 1);
        // The filter screen is never really finished; its result is handed to the list screen by
        // hand.
        returnResult(screen, filter);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Partner promo", CampaignJobs.rowTexts(list, 0).get(0));
        assertEquals("Spring sale", CampaignJobs.rowTexts(list, 1).get(0));

        // Removing the status chip brings back the standard campaign pending review.
        screen.findViewById(R.id.zad__thf_fiv_report_status).findViewById(R.id.zad__fiv_iv_icon).performClick();
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Autumn review", CampaignJobs.rowTexts(list, 0).get(0));

        // A custom range picked in the dialog, 50 to 45 days ago, all statuses and types: the ended campaign.
        filter = openFilter(screen);
        // Position 0 in both lists clears the status and type criteria.
        pick(filter, R.id.zad__afc_status_list, 0);
        pick(filter, R.id.zad__afc_type, 0);
        // The last time row opens the range picker dialog under the tag "datePicker" instead of
        // returning at once.
        pick(filter, R.id.zad__afc_time_list, 6);
        DateRangePickerDialog picker = (DateRangePickerDialog) filter.getSupportFragmentManager().findFragmentByTag("datePicker");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        // Offsets count back from today in the Vietnam calendar, so the range is fixed to the days
        // before the test runs.
        setDate((DatePicker) dialog.findViewById(R.id.zad__drp_dp_start), -50);
        setDate((DatePicker) dialog.findViewById(R.id.zad__drp_dp_end), -45);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the dialog's choice time to reach the filter screen before Done is pressed.
        AppHarness.idleFor(10);
        returnResult(screen, filter);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 1 && CampaignJobs.rowTexts(list, 0).get(0).equals("Winter brand"));

        // Opened again and closed with Done at once: the same custom range comes back, no toast.
        CampaignFilterScreen again = openFilter(screen);
        RecyclerView times = (RecyclerView) again.findViewById(R.id.zad__afc_time_list);
        // Waits for the seven time rows, the custom one among them, so the screen has loaded the
        // saved range before Done.
        AppHarness.idleUntil(() -> times.getAdapter().getItemCount() == 7);
        // The toast record is cleared so that the null check below sees only toasts raised by
        // Done.
        ShadowToast.reset();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.zad__mn_done));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The reopened screen's result is passed back with its own intent, just as returnResult
        // does for the first two passes.
        shadowOf(screen).receiveResult(again.getIntent(), Activity.RESULT_OK, shadowOf(again).getResultIntent());
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 1 && CampaignJobs.rowTexts(list, 0).get(0).equals("Winter brand"));
    }

    @Test
    public void reportPeriodFormReturnsOnlyTheTime() throws Exception {
        // The config is loaded without opening any screen, because the filter screen is launched
        // directly below.
        CampaignJobs.signedInWithConfig();
        FilterEntity current = new FilterEntity();
        // The screen starts with period id 3 selected; picking row 1 must replace it, and the
        // result carries id 2.
        current.id = 3;
        Intent intent = new Intent(AppHarness.app(), CampaignFilterScreen.class)
                .putExtra("FILTER_REPORT_TIME", current).putExtra("SELECT_ONLY_DATE", true);
        CampaignFilterScreen filter = AppHarness.launch(CampaignFilterScreen.class, intent);
        pick(filter, R.id.zad__afc_time_list, 1);
        filter.onOptionsItemSelected(new RoboMenuItem(R.id.zad__mn_done));
        ShadowActivity shadow = shadowOf(filter);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(2, ((FilterEntity) shadow.getResultIntent().getParcelableExtra("FILTER_REPORT_TIME")).id);
        // In date-only mode the campaign filter list is left out of the result entirely.
        assertFalse(shadow.getResultIntent().hasExtra("FILTER_CAMPAIGN_DATA"));
    }

    /**
     * Opens the filter the way the list does and checks request code 1002. The extra nextStarted
     * call takes this intent off the started queue so later reads do not see it. The screen is
     * then launched with the very intent the list sent.
     */
    private static CampaignFilterScreen openFilter(CampaignListingScreen screen) throws Exception {
        screen.findViewById(R.id.zad__thf_cv_filter).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1002, request.requestCode);
        AppHarness.nextStarted();
        return AppHarness.launch(CampaignFilterScreen.class, request.intent);
    }

    /**
     * Waits until the list has a row at the position, taps it and runs the looper briefly so the
     * choice is applied.
     */
    private static void pick(CampaignFilterScreen filter, int listId, int position) throws Exception {
        RecyclerView list = (RecyclerView) filter.findViewById(listId);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() > position);
        CampaignJobs.rowView(list, position).performClick();
        AppHarness.idleFor(10);
    }

    /**
     * The extra is cast through ArrayList<?> to a list of FilterEntity. Every list-mode result
     * must carry exactly three entries.
     */
    @SuppressWarnings("unchecked")
    private static void returnResult(CampaignListingScreen screen, CampaignFilterScreen filter) throws Exception {
        filter.onOptionsItemSelected(new RoboMenuItem(R.id.zad__mn_done));
        ShadowActivity shadow = shadowOf(filter);
        assertEquals(3, ((ArrayList<FilterEntity>) (ArrayList<?>) shadow.getResultIntent().getParcelableArrayListExtra("FILTER_CAMPAIGN_DATA")).size());
        shadowOf(screen).receiveResult(filter.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Sets the picker to today plus dayOffset days, so a negative offset lands in the past.
     */
    private static void setDate(DatePicker picker, int dayOffset) {
        Calendar day = DateUtils.newVietnamCalendar();
        day.add(Calendar.DAY_OF_YEAR, dayOffset);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }
}
