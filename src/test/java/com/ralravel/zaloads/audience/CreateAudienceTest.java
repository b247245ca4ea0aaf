/*
 * Follows the create-audience flow from the audience manager. openBuilder signs in, opens the
 * fragment, picks a target type in the dialog and follows the for-result intent to
 * CreateNewAudienceScreen. Each change of gender, place, platform or age is followed by
 * estimateIs, which waits for the loading view to hide and the estimate text to match, so the next
 * step starts from a settled count. Pickers are never started; answerPicker feeds their result
 * straight back through receiveResult. The saved audience is checked in the result intent and in
 * the server's stored JSON, and the result is replayed to the listing screen to see the new row.
 */
package com.ralravel.zaloads.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.AddressEntity;
import com.ralravel.zaloads.entity.CustomAudienceEntity;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.CreateNewAudienceScreen;
import com.ralravel.zaloads.ui.PickLocationScreen;
import com.ralravel.zaloads.ui.PickProvinceScreen;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.uicomponent.rangeseekbar.CrystalRangeSeekBar;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Building an audience from the audience manager's "create audience" dialog. */
@RunWith(RobolectricTestRunner.class)
public class CreateAudienceTest {
    private StandInServer server;
    private CampaignListingScreen screen;
    private Fragment fragment;
    /**
     * The listing screen's for-result request, replayed at the end with the created audience.
     */
    private ShadowActivity.IntentForResult request;
    private CreateNewAudienceScreen create;

    @After
    public void detach() {
        if (fragment != null && EventBus.getDefault().isRegistered(fragment)) {
            EventBus.getDefault().unregister(fragment);
        }
    }

    private static String text(int id) {
        return AppHarness.app().getString(id);
    }

    /** From the start to the build screen, through the target type the user picks. */
    private void openBuilder(int targetType) throws Exception {
        server = AppHarness.server();
        screen = AppHarness.startSignedIn(1);
        fragment = Drawer.open(screen, R.id.zad__nav_audiences_manager);
        final RecyclerView list = screen.findViewById(R.id.zad__amf_rv_campaign_list);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 3);
        screen.findViewById(R.id.zad__amf_tv_create_audience).performClick();
        MaterialDialog targets = Drawer.shownDialog();
        Drawer.row((RecyclerView) targets.getCustomView().findViewById(R.id.zad__csv_rv_data_list), text(targetType)).performClick();
        // Picking a target type starts the builder for a result; the request is kept to deliver
        // the result back later.
        request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CreateNewAudienceScreen.class.getName(), request.intent.getComponent().getClassName());
        create = (CreateNewAudienceScreen) AppHarness.follow(request.intent);
        // With no filters the estimate starts at 60,000,000.
        estimateIs("60,000,000");
    }

    private void estimateIs(String count) throws Exception {
        final String expected = String.format(text(R.string.zad__hint_estimate_targeting_audience), count);
        final TextView estimate = create.findViewById(R.id.zad__cau_tv_info);
        final View loading = create.findViewById(R.id.zad__cau_v_loading);
        // A request that leaves the count as it was is still answered before the next one is sent.
        AppHarness.idleUntil(() -> loading.getVisibility() == View.GONE && expected.equals(estimate.getText().toString()));
    }

    /** Answers the picker the screen opened with the extras the picker returns. */
    private void answerPicker(Class<?> picker, String key, Object value) throws Exception {
        // The same add-location view opens the province picker or the location picker, depending
        // on the chosen target type.
        create.findViewById(R.id.zad__etf_v_add_location).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(picker.getName(), pick.intent.getComponent().getClassName());
        Intent data = new Intent();
        // Province data goes back as a JSON string, a place as a parcelable AddressEntity.
        if (value instanceof String) {
            data.putExtra(key, (String) value);
        } else {
            data.putExtra(key, (AddressEntity) value);
        }
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, data);
    }

    private void dragMaxAge(int to) throws Exception {
        CrystalRangeSeekBar ages = create.findViewById(R.id.zad__cau_crsb_age_range);
        // Insets the thumbs 10 dp from both ends of the track, so the right thumb starts at left +
        // width.
        float radius = 10 * create.getResources().getDisplayMetrics().density;
        float left = ages.getPaddingLeft() + radius;
        float width = ages.getWidth() - ages.getPaddingLeft() - ages.getPaddingRight() - 2 * radius;
        float y = ages.getPaddingTop() + radius;
        long now = SystemClock.uptimeMillis();
        ages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + width, y, 0));
        // Maps an age to x by treating the track as 52 steps starting at 13, so 35 lands 22/52 of
        // the way along.
        ages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, left + width * (to - 13) / 52f, y, 0));
    }

    private View platform(String name) {
        return Drawer.row((RecyclerView) create.findViewById(R.id.zad__etf_rv_platform_list), name);
    }

    @Test
    public void provinceAudienceWithLiveEstimateIsSavedAndListed() throws Exception {
        openBuilder(R.string.zad__tv_province);
        ((ZadEditText) create.findViewById(R.id.zad__cau_et_audience_name)).setText("Da Nang women");
        // Choosing female halves the estimate, 60,000,000 to 30,000,000.
        create.findViewById(R.id.zad__etf_rb_female).performClick();
        estimateIs("30,000,000");
        answerPicker(PickProvinceScreen.class, "PROVINCE_DATA", "{\"Id\":\"48\",\"Name\":\"Da Nang\"}");
        estimateIs("850,000");
        // All three platforms start selected; clicking Web drops it, and 850,000 × 2/3 gives
        // 566,667.
        platform("Web").performClick();
        estimateIs("566,667");
        dragMaxAge(35);
        // Dragging the upper thumb to 35 leaves the range 13 to 35.
        estimateIs("245,912");

        // Done saves the audience; the screen finishes with RESULT_OK and the created entity under
        // AUDIENCE_DATA.
        shadowOf(create).clickMenuItem(R.id.zad__mn_done);
        AppHarness.idleUntil(create::isFinishing);
        assertEquals(text(R.string.zad__mess_create_audience_group_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        CustomAudienceEntity made = shadowOf(create).getResultIntent().getParcelableExtra("AUDIENCE_DATA");
        assertEquals("Da Nang women", made.name);

        JSONObject saved = server.list("audiences").getJSONObject(server.list("audiences").length() - 1);
        assertEquals(made.customAudienceId, saved.getLong("CustomAudienceId"));
        // Type 1 for a province audience, Gender 2 for female, and Os keeps two entries once Web
        // is dropped.
        assertEquals(1, saved.getInt("Type"));
        JSONObject targeting = new JSONObject(saved.getString("Targeting"));
        assertEquals("48", targeting.getJSONObject("Location").getJSONArray("Cities").getJSONObject(0).getString("Id"));
        assertEquals(2, targeting.getInt("Gender"));
        assertEquals("[{\"From\":13,\"To\":35}]", targeting.getJSONArray("AgeRanges").toString());
        JSONArray os = targeting.getJSONArray("Os");
        assertEquals(2, os.length());
        assertTrue(os.toString(), !os.toString().contains("3"));

        // Hands the builder's result to the listing screen, which is expected to put the new
        // audience on top.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        final RecyclerView list = screen.findViewById(R.id.zad__amf_rv_campaign_list);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0
                && Drawer.rows(list).get(0).contains("Da Nang women"));
    }

    /**
     * Latitude moves by i/100 for each place, so the five places differ; each has radius 2.
     */
    private static AddressEntity place(int i) {
        AddressEntity place = new AddressEntity();
        place.name = "Place " + i;
        place.latitude = 10.77 + i / 100.0;
        place.longitude = 106.69;
        place.radius = 2;
        return place;
    }

    @Test
    public void builderNeedsANameKeepsAPlatformAndTakesAtMostFivePlaces() throws Exception {
        openBuilder(R.string.zad__tv_specific_location);
        // Done without a name is refused with the 1 to 255 length toast, and the screen stays
        // open.
        shadowOf(create).clickMenuItem(R.id.zad__mn_done);
        assertEquals(String.format(text(R.string.zad__mess_audience_group_name_info), 1, 255), ShadowToast.getTextOfLatestToast());
        assertTrue(!create.isFinishing());

        // Dropping Android, then iOS, each removes a third of 60,000,000; a click on Web, the last
        // one left, is ignored and it stays checked.
        platform("Android").performClick();
        estimateIs("40,000,000");
        platform("iOS").performClick();
        estimateIs("20,000,000");
        platform("Web").performClick();
        estimateIs("20,000,000");
        assertTrue(platform("Web").findViewById(R.id.zad__ci_iv_check).isSelected());

        // Each place adds the same amount, about 8,377.6 (41,888 / 5), so the shown counts rise in
        // equal steps.
        String[] estimates = {"8,378", "16,755", "25,133", "33,510", "41,888"};
        for (int i = 1; i <= 5; i++) {
            answerPicker(PickLocationScreen.class, "LOCATION_DATA", place(i));
            estimateIs(estimates[i - 1]);
        }
        // A sixth add is refused: no location picker starts and the toast names the limit of 5.
        create.findViewById(R.id.zad__etf_v_add_location).performClick();
        ShadowActivity.IntentForResult sixth = shadowOf(create).getNextStartedActivityForResult();
        assertTrue(sixth == null || !PickLocationScreen.class.getName().equals(sixth.intent.getComponent().getClassName()));
        assertEquals(String.format(text(R.string.zad__mess_location_limit_exceeds), 5), ShadowToast.getTextOfLatestToast());
    }
}
