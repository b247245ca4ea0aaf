/*
 * Drives three ad wizards end to end under Robolectric against the server object that setUp signs
 * in to, then checks both what the screens show and what the server ends up storing. The product
 * test walks all four steps, builds a new custom audience in a side screen and submits. The edit
 * test opens an existing ad from its detail screen, changes step four and saves without
 * submitting. The top-category test checks prices, dates and the HTML preview. Screens opened for
 * a result are followed by hand and their results fed back to the caller, so each hop happens in
 * the order written.
 */
package com.ralravel.zaloads.create;

import static com.ralravel.zaloads.create.Wizard.dialog;
import static com.ralravel.zaloads.create.Wizard.press;
import static com.ralravel.zaloads.create.Wizard.text;
import static com.ralravel.zaloads.create.Wizard.texts;
import static com.ralravel.zaloads.create.Wizard.type;
import static com.ralravel.zaloads.AppHarness.nextStep;
import static com.ralravel.zaloads.AppHarness.waitFor;
import static com.ralravel.zaloads.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.afollestad.materialdialogs.DialogAction;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.ui.CreateAdsScreen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.ui.AdDetailScreen;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.net.URL;

/** The ad-creation jobs, each through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class CreateAdTest {
    /**
     * Handle on the server state, read after each flow to check what the app sent and stored.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Starts the app signed in on the campaign list with storage permissions granted, so every
        // test begins from the same screen.
        server = Wizard.signedIn();
    }

    @Test
    public void productAdIsCreatedThroughTheFourStepsAndSubmitted() throws Exception {
        final Activity create = Wizard.openFromSelector("Product ads");
        // The product name appearing in the pager shows that step one has loaded its data, which
        // the page and name checks below need.
        waitFor(() -> texts(create.findViewById(R.id.zad__ca_view_pager)).contains("[Jasmine tea 500 g]"));
        String step0 = texts(create.findViewById(R.id.zad__ccf_ddv_owned_pages));
        assertTrue(step0, step0.contains("[Green Leaf Shop]"));
        // The ad name is prefilled from the ad type and the chosen product.
        assertEquals("Product ad - Jasmine tea 500 g", text(create, R.id.zad__ccf_et_ad_name));

        // After this move the screen has an adId, and the server already holds the ad with its
        // product and page ids.
        nextStep(create, 1);
        long adId = Long.parseLong(((CreateAdsScreen) create).adId);
        JSONObject created = Wizard.storedAd(server, adId);
        assertEquals(7001, created.getLong("ZaloProductId"));
        assertEquals(501, created.getLong("ZaloPageId"));
        // The first estimate is awaited as any positive number and kept, so the later wait can
        // tell when the new audience has replaced it.
        waitFor(() -> text(create, R.id.zad__tuf_tv_info).matches("Estimated audience: [1-9][0-9,]*"));
        final String wholeCountry = text(create, R.id.zad__tuf_tv_info);
        RecyclerView audiences = create.findViewById(R.id.zad__tuf_rv_data_list);
        Wizard.layout(audiences);
        // Empties the started-activity queue so the started-for-result intent read below is the
        // one this click opens.
        Wizard.drainStarted();
        audiences.getChildAt(rowOf(audiences, "[Create a new audience]")).performClick();
        RecyclerView targets = ShadowDialog.getLatestDialog().findViewById(R.id.zad__csv_rv_data_list);
        Wizard.layout(targets);
        targets.getChildAt(rowOf(targets, "[Province]")).performClick();
        // The Province choice opens the audience builder for a result; the intent is kept so its
        // result can be delivered back to the create screen later.
        ShadowActivity.IntentForResult build = shadowOf(create).getNextStartedActivityForResult();
        final Activity audience = AppHarness.follow(build.intent);
        type(audience, R.id.zad__cau_et_audience_name, "Da Nang tea lovers");
        audience.findViewById(R.id.zad__etf_v_add_location).performClick();
        ShadowActivity.IntentForResult province = shadowOf(audience).getNextStartedActivityForResult();
        // The province picker is not run; its result is handed in directly with the Id 48 that the
        // stored ad's Cities list is checked for at the end.
        shadowOf(audience).receiveResult(province.intent, Activity.RESULT_OK,
                new Intent().putExtra("PROVINCE_DATA", "{\"Id\":\"48\",\"Name\":\"Da Nang\"}"));
        Wizard.menu(audience, R.id.zad__mn_done);
        // The done menu finishes the builder, so its result code and intent are read only once it
        // is finishing.
        waitFor(audience::isFinishing);
        shadowOf(create).receiveResult(build.intent, shadowOf(audience).getResultCode(), shadowOf(audience).getResultIntent());
        // The new audience is taken as the last row of the server's audience list, and the stored
        // ad's CustomAudienceId must equal it.
        final long audienceId = server.list("audiences").getJSONObject(server.list("audiences").length() - 1).getLong("CustomAudienceId");
        waitFor(() -> {
            Wizard.layout(audiences);
            return texts(audiences).contains("[Da Nang tea lovers]");
        });
        // Both conditions are needed: the loading view gone alone could still leave the
        // whole-country figure, and a changed text alone could be read mid-load.
        waitFor(() -> create.findViewById(R.id.zad__tuf_v_loading).getVisibility() == View.GONE
                && !text(create, R.id.zad__tuf_tv_info).equals(wholeCountry));
        assertEquals("Estimated audience: 1,700,000", text(create, R.id.zad__tuf_tv_info));

        nextStep(create, 2);
        // 900 is also the Bid the stored ad must carry at the end.
        waitFor(() -> text(create, R.id.zad__etf_tv_min_price).equals("Suggested minimum bid: 900 VND"));
        type(create, R.id.zad__etf_et_number, "2000");
        // Typing 2000 as the limit updates the estimate text at once, with no wait.
        assertEquals("Estimated cost: 1,800,000 VND", text(create, R.id.zad__etf_tv_estimate_price));

        nextStep(create, 3);
        type(create, R.id.zad__avf_et_note, "Fresh every morning");
        type(create, R.id.zad__avf_et_desc, "Hand picked jasmine tea from the hills");
        // Generates and crops a 1600 by 900 cover and a 300 by 300 logo; the stored images are
        // checked below at 480 by 250 and 150 wide.
        Wizard.pickAndCrop(create, R.id.zad__avf_v_upload_image, 1600, 900);
        Wizard.pickAndCrop(create, R.id.zad__avf_v_upload_logo, 300, 300);
        Wizard.menu(create, R.id.zad__mn_create_ad);
        // POSITIVE leads on to the summary dialog and a stored Status of 3; the edit test's
        // NEGATIVE skips the summary and stores Status 1.
        press(dialog("Save the ad, or save it and submit it for approval?"), DialogAction.POSITIVE);
        com.afollestad.materialdialogs.MaterialDialog approve = dialog("Ad summary");
        // The summary row joins the typed limit, its label and the bid taken from the suggested
        // minimum.
        assertTrue(texts(approve.getCustomView()), texts(approve.getCustomView()).contains("[2,000 Per click / Total budget][Bid:][900 VND]"));
        press(approve, DialogAction.POSITIVE);

        // After submitting, the app opens the web detail page, passing as SOURCE_NAME a URL that
        // carries the ad id and the #inapp fragment.
        Intent page = Wizard.started("WapActivity");
        assertEquals("https://ads.example/WebClient/Ad/Details/" + adId + "#inapp", page.getStringExtra("SOURCE_NAME"));
        JSONObject ad = Wizard.storedAd(server, adId);
        assertEquals(3, ad.getInt("Status"));
        // The stored estimate is the narrowed audience figure shown on step two, not the
        // whole-country one.
        assertEquals(1700000, ad.getLong("Estimate"));
        assertEquals(audienceId, ad.getJSONObject("Settings").getJSONObject("Targeting").getLong("CustomAudienceId"));
        assertEquals("48", ad.getJSONObject("Settings").getJSONObject("Targeting").getJSONObject("Location")
                .getJSONArray("Cities").getJSONObject(0).getString("Id"));
        JSONObject settings = ad.getJSONObject("Settings");
        assertEquals(900, settings.getJSONObject("Price").getLong("Bid"));
        assertEquals(2000, settings.getJSONObject("Price").getLong("Limit"));
        assertEquals("Fresh every morning", settings.getJSONObject("AdInfo").getString("Caption"));
        Bitmap cover = download(settings.getJSONObject("Image").getString("LandscapeCoverUrl"));
        assertEquals(480, cover.getWidth());
        assertEquals(250, cover.getHeight());
        assertEquals(150, download(settings.getJSONObject("Image").getString("LogoUrl")).getWidth());
    }

    @Test
    public void adEditedFromItsDetailScreenKeepsStepOneLockedAndSaves() throws Exception {
        // Opens the detail screen straight for ad 1001, which the server already holds, with the
        // STANDARD ad type.
        Intent detail = new Intent(app(), AdDetailScreen.class).putExtra("AD_ID", 1001L)
                .putExtra("AD_TYPE", com.ralravel.zaloads.constants.AdConstants.AdType.STANDARD);
        final AdDetailScreen adScreen;
        synchronized (server) {
            adScreen = AppHarness.launch(AdDetailScreen.class, detail);
            AppHarness.idleFor(100);
        }
        // Item 10001 shows only once the detail has loaded, so the test waits for the menu to
        // exist and that item to be visible before clicking it.
        waitFor(() -> shadowOf(adScreen).getOptionsMenu() != null
                && shadowOf(adScreen).getOptionsMenu().findItem(10001).isVisible());
        Wizard.menu(adScreen, 10001);
        final RecyclerView actions = ShadowDialog.getLatestDialog().findViewById(R.id.zad__csv_rv_action_list);
        Wizard.layout(actions);
        Wizard.drainStarted();
        actions.getChildAt(rowOf(actions, "[Edit ad]")).performClick();
        // Edit ad starts the create screen again, this time in edit mode for the existing ad.
        final Activity edit = AppHarness.follow(Wizard.started("CreateAdsScreen"));

        // The stored name filling in shows that the ad has been loaded into the wizard.
        waitFor(() -> "Spring banner".equals(text(edit, R.id.zad__ccf_et_ad_name)));
        assertEquals("Edit ad", ((CreateAdsScreen) edit).getSupportActionBar().getTitle().toString());
        // In edit mode step one is still shown, but its name and page fields are disabled.
        assertFalse(edit.findViewById(R.id.zad__ccf_et_ad_name).isEnabled());
        assertFalse(edit.findViewById(R.id.zad__ccf_ddv_owned_pages).isEnabled());
        nextStep(edit, 1);
        nextStep(edit, 2);
        // The stored limit comes back formatted with a thousands separator.
        assertEquals("5,000", text(edit, R.id.zad__etf_et_number));
        nextStep(edit, 3);
        assertEquals("Spring banner", text(edit, R.id.zad__avf_et_ad_name));
        type(edit, R.id.zad__avf_et_desc, "Spring prices on every banner item");
        type(edit, R.id.zad__avf_et_note, "Spring sale");
        Wizard.drainStarted();
        edit.findViewById(R.id.zad__avf_v_more_info_nav).performClick();
        ShadowActivity.IntentForResult more = shadowOf(edit).getNextStartedActivityForResult();
        // 1006 is the request code the edit screen uses for the more-info screen; the result is
        // delivered back under this same intent.
        assertEquals(1006, more.requestCode);
        final Activity moreInfo = AppHarness.follow(more.intent);
        final RecyclerView categories = moreInfo.findViewById(R.id.zad__mis_rv_categories);
        // Waits for the three categories to load before laying out and tapping one.
        waitFor(() -> categories.getAdapter().getItemCount() == 3);
        Wizard.layout(categories);
        categories.getChildAt(rowOf(categories, "[Travel]")).performClick();
        final RecyclerView files = moreInfo.findViewById(R.id.zad__mis_rv_files);
        // Waits until the file list holds more than one row, since the row tapped below is found
        // by its file name.
        waitFor(() -> files.getAdapter().getItemCount() > 1);
        Wizard.layout(files);
        // The row view is kept so the same view can be tapped again after row 0; the stored FileId
        // checked at the end is the outcome of this tap sequence.
        View shopFront = files.getChildAt(rowOf(files, "[shop_front.png]"));
        shopFront.performClick();
        files.getChildAt(0).performClick();
        shopFront.performClick();
        Wizard.menu(moreInfo, R.id.zad__mn_done);
        shadowOf(edit).receiveResult(more.intent, shadowOf(moreInfo).getResultCode(), shadowOf(moreInfo).getResultIntent());
        Wizard.menu(edit, R.id.zad__mn_create_ad);
        // NEGATIVE saves without the summary dialog; the ad ends with Status 1 and still opens its
        // web detail page.
        press(dialog("Save the ad, or save it and submit it for approval?"), DialogAction.NEGATIVE);

        assertEquals("https://ads.example/WebClient/Ad/Details/1001#inapp", Wizard.started("WapActivity").getStringExtra("SOURCE_NAME"));
        JSONObject ad = Wizard.storedAd(server, 1001);
        assertEquals(1, ad.getInt("Status"));
        assertEquals("Spring prices on every banner item", ad.getJSONObject("Settings").getJSONObject("AdInfo").getString("Description"));
        // Categories are stored as a JSON array of ids, here holding the one entry from the single
        // pick.
        assertEquals("[13]", ad.getJSONObject("Settings").getJSONObject("AdInfo").getJSONArray("ZaloAdCategories").toString());
        assertEquals("1", ad.getJSONObject("Settings").getJSONObject("AdInfo").getString("FileId"));
    }

    /**
     * Returns the index of the first laid-out child whose bracketed texts contain the given text,
     * so the list must be laid out first because unbound rows are not children. Returns -1 when no
     * row matches; getChildAt(-1) then gives null, and the caller's click fails with a
     * NullPointerException.
     */
    private static int rowOf(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void topCategoryAdShowsPricesDatesEstimateBudgetNoticeAndPreview() throws Exception {
        final Activity topCate = Wizard.openFromSelector("Top category ads");
        // Before any row is tapped, the estimate and preview checked next belong to Top slot 1.
        final RecyclerView positions = topCate.findViewById(R.id.zad__cta_rv_data_list);
        Wizard.layout(positions);
        String rows = texts(positions);
        assertTrue(rows, rows.contains("[Top slot 1]") && rows.contains("[Top slot 2]"));
        // Today is taken in the Asia/Ho_Chi_Minh zone, and the default period puts the end date
        // seven days later.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        assertTrue(texts(topCate.findViewById(R.id.zad__cta_pdv_start_date)).contains("[" + date(day) + "]"));
        day.add(Calendar.DAY_OF_YEAR, 7);
        assertTrue(texts(topCate.findViewById(R.id.zad__cta_pdv_end_date)).contains("[" + date(day) + "]"));
        assertEquals("Estimated cost: 5,000,000 VND", text(topCate, R.id.zad__cta_tv_estimate_price));
        // The extra price note is hidden for this slot and shown for the premium one below.
        assertEquals(View.GONE, topCate.findViewById(R.id.zad__cta_tv_estimate_price_info).getVisibility());
        // The preview HTML is read from the last loadDataWithBaseURL call, and the zaloads-end
        // marker is checked along with the slot name.
        String preview = shadowOf((WebView) topCate.findViewById(R.id.zad__cta_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(preview, preview.contains("Top slot 1") && preview.contains("zaloads-end"));

        topCate.findViewById(R.id.zad__cta_pdv_select_time).performClick();
        RecyclerView rounds = ShadowDialog.getLatestDialog().findViewById(R.id.zad__csv_rv_round_list);
        Wizard.layout(rounds);
        // Two weeks doubles the one-week estimate, from 5,000,000 to 10,000,000 VND, and moves the
        // end date seven more days, fourteen from today.
        rounds.getChildAt(rowOf(rounds, "[2 weeks]")).performClick();
        assertEquals("10,000,000 VND", text(topCate, R.id.zad__cta_tv_estimate_price));
        day.add(Calendar.DAY_OF_YEAR, 7);
        assertTrue(texts(topCate.findViewById(R.id.zad__cta_pdv_end_date)).contains("[" + date(day) + "]"));

        // The premium row is found among the rows laid out at the start; its estimate over the
        // chosen two weeks is 30,000,000 VND.
        positions.getChildAt(rowOf(positions, "[Top banner premium]")).performClick();
        assertEquals("Estimated cost: 30,000,000 VND", text(topCate, R.id.zad__cta_tv_estimate_price));
        assertEquals(View.VISIBLE, topCate.findViewById(R.id.zad__cta_tv_estimate_price_info).getVisibility());
        preview = shadowOf((WebView) topCate.findViewById(R.id.zad__cta_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(preview, preview.contains("Top banner premium"));

        Wizard.menu(topCate, R.id.zad__mn_done);
        // Done is checked only by the toast it shows.
        assertEquals("Hello create", Wizard.toast());
    }

    /**
     * Builds day/month/year with no leading zeros; Calendar months count from zero, hence the +1.
     */
    private static String date(Calendar day) {
        return day.get(Calendar.DAY_OF_MONTH) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.YEAR);
    }

    /**
     * Fetches an uploaded image from the test server. The stored URL must start with the public
     * media prefix, and only its path is kept and appended to server.url(). Fails if the prefix
     * differs or the bytes do not decode to a bitmap.
     */
    private Bitmap download(String url) throws Exception {
        assertTrue(url, url.startsWith("https://ads.example/media/image/"));
        try (InputStream in = new URL(server.url() + new URL(url).getPath()).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertNotNull(bitmap);
            return bitmap;
        }
    }
}
