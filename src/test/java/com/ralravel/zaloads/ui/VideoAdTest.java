/*
 * Robolectric tests that drive the ad composer through a video ad, from the campaign list or from
 * an edit intent, and then check what the server holds. openComposer and toVideoStep walk the
 * screens. They type into fields, press each step's menu item and wait for data to load. Picked
 * files come back as activity results: PickedFiles, registered per test under the
 * "picked.documents" authority, serves files that writeFile put in the cache dir, and pickedImage
 * serves PNG streams. Crops are finished in CropImageScreen and their result goes back to the
 * composer. savedAd and served then read the stored ad and its uploaded bytes from the server
 * created in setUp.
 */
package com.ralravel.zaloads.ui;

import static com.ralravel.zaloads.AppHarness.app;
import static com.ralravel.zaloads.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.uicomponent.ZadPickDataView;
import com.ralravel.zaloads.uicomponent.scalablevideoview.TextureVideoView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    /**
     * Set in setUp from AppHarness; savedAd lists its stored campaigns and served fetches uploaded
     * files from its url.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.server();
        // Nulling EventBus's static default instance makes the next EventBus.getDefault() build a
        // new bus, so subscribers left registered by an earlier test's screens get none of this
        // test's events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * Collects the text of every TextView under v, depth first, each in square brackets; a row
     * with a title and a subtitle gives "[Title][Subtitle]", so a search for "[text]" only matches
     * a TextView whose whole text equals text.
     */
    static String dump(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append("[").append(((TextView) v).getText()).append("]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                sb.append(dump(g.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static View rowWith(RecyclerView list, String text) {
        // A RecyclerView has no child rows until it is measured and laid out; a fixed 1080 by
        // 20000 pixel size lays out all rows of a short list, so getChildCount covers them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (dump(list.getChildAt(i)).contains("[" + text + "]")) {
                return list.getChildAt(i);
            }
        }
        // On a miss, the assertion message lists each row's dump, one per line, to show which
        // texts were there.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(dump(list.getChildAt(i))).append('\n');
        }
        throw new AssertionError("no row " + text + " in\n" + rows);
    }

    private ComposeAdsScreen openComposer() throws Exception {
        // The campaign list's add button opens the selector, and its "Video ads" row opens the
        // composer.
        Activity campaigns = AppHarness.startSignedIn(1);
        campaigns.findViewById(R.id.zad__ic_add_ads).performClick();
        Activity selector = AppHarness.nextScreen(campaigns);
        final RecyclerView list = selector.findViewById(R.id.zad__ca_rv_data_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        rowWith(list, "Video ads").performClick();
        final ComposeAdsScreen composer = (ComposeAdsScreen) AppHarness.nextScreen(selector);
        final ZadPickDataView pages = composer.findViewById(R.id.zad__ccf_ddv_owned_pages);
        // The owned-pages field gets text only once the composer has loaded its data; returning
        // earlier would let the steps run against empty fields.
        waitFor(() -> !pages.getText().isEmpty());
        return composer;
    }

    /** Stands in for the document picker's provider: a picked file by its name, and its path as _data. */
    public static class PickedFiles extends ContentProvider {
        /**
         * The uri carries only the file name, and file(uri) resolves it again in the cache dir. A
         * file given here must therefore lie directly in the cache dir, as writeFile puts it.
         */
        static Uri add(File file) {
            return Uri.parse("content://picked.documents/" + file.getName());
        }

        private static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode asked for is ignored: the file is always opened read only.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored. Each query returns one row whose _data
            // column holds the cached file's absolute path, so code that reads a path from _data
            // gets the real file.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{file(uri).getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the name alone: ".mp4" gives video/mp4, anything else
            // image/jpeg.
            return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static File writeFile(String name, int size) throws Exception {
        File file = new File(app().getCacheDir(), name);
        // The bytes are random, but the seed is the size, so a given size always gives the same
        // content. The content is not a real video: its duration comes from the ShadowMediaPlayer
        // info that pickVideo registers. The size sets what the app's size check sees, for example
        // 4096 or 500 bytes.
        byte[] bytes = new byte[size];
        new java.util.Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A picked gallery image: a content uri whose stream is a PNG of the given size. */
    static Uri pickedImage(String name, int width, int height) {
        // One solid colour at the requested size. PNG is lossless, so the quality argument of 100
        // has no effect on it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(60, 160, 90));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://gallery.example/images/" + name);
        // Registering the stream with the shadow content resolver makes openInputStream on this
        // uri return the PNG. A ByteArrayInputStream reads through only once, so each uri serves a
        // single read.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        return picked;
    }

    /** The app asks for a picker (request code given); the picked uri comes back as the system would. */
    private static void answerPicker(Activity screen, int requestCode, Uri picked) {
        // Takes the next intent started for result and checks its request code, so a different
        // picker opened by the app fails here. It then delivers RESULT_OK with the picked uri as
        // data to the screen's onActivityResult.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The app opens CropImageScreen; it crops and its result goes back to the composer. */
    private static void cropAndReturn(Activity composer, int requestCode) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // follow starts CropImageScreen from the composer's intent. The crop button is pressed
        // only once the image view has a drawable; before that there is nothing to crop.
        final Activity crop = AppHarness.follow(request.intent);
        waitFor(() -> ((ImageView) crop.findViewById(R.id.zad__aci_civ_image)).getDrawable() != null);
        crop.findViewById(R.id.zad__aci_mn_crop).performClick();
        waitFor(() -> crop.isFinishing());
        // The crop screen's own result code and data are handed back under the original request,
        // so the composer gets exactly what the crop screen set when it finished.
        shadowOf(composer).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private static void next(ComposeAdsScreen composer, final int step) throws Exception {
        if (step == 3) {
            // The price step's bid comes with the server's suggested price: wait for it, as a user would.
            final EditText price = composer.findViewById(R.id.zad__etf_et_price_per_click);
            // If the step moves on before the suggested price arrives, the price field is empty
            // when the next step's input is read.
            waitFor(() -> price.getText().length() > 0);
        }
        AppHarness.nextStep(composer, step);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** From the campaign list to the video step: link and name, the default audience, the quantity. */
    private ComposeAdsScreen toVideoStep(String quantity) throws Exception {
        final ComposeAdsScreen composer = openComposer();
        // Typing the link fills the ad name by itself, as "Video ad - " followed by the link, as
        // the assertion below checks.
        type(composer, R.id.zad__ccf_et_website_link, "https://greenleaf.example/spring");
        assertEquals("Video ad - https://greenleaf.example/spring",
                ((EditText) composer.findViewById(R.id.zad__ccf_et_ad_name)).getText().toString());
        next(composer, 1);
        // After step 1 the composer holds an ad id and isPaid is set.
        assertTrue(composer.adId != null && composer.isPaid);
        // updateTime becomes positive once the composer has it. The creation test later expects
        // this same value as the saved ad's "Estimate".
        waitFor(() -> composer.updateTime > 0);
        next(composer, 2);
        type(composer, R.id.zad__etf_et_number, quantity);
        // Step 3 ends on the video step. Robolectric never creates a surface for the
        // TextureVideoView, so onSurfaceTextureAvailable is called by hand at 640 by 360 pixels,
        // as a device would after layout.
        next(composer, 3);
        ((TextureVideoView) composer.findViewById(R.id.zad__avf_vv_video)).onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        return composer;
    }

    private static void pickVideo(ComposeAdsScreen composer, File video, int seconds) {
        // ShadowMediaPlayer only prepares a data source whose info is registered. The duration is
        // given in milliseconds, so 15 seconds becomes 15000; the 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        composer.findViewById(R.id.zad__avf_v_upload_video).performClick();
        // Request code 1011 is the video picker. Its answer is the PickedFiles uri of the same
        // file, so the app reads the file registered above.
        answerPicker(composer, 1011, PickedFiles.add(video));
    }

    @Test
    public void quantityAndVideoAreCheckedBeforeTheAdIsSent() throws Exception {
        // The storage permission is granted, and PickedFiles is registered under the authority its
        // uris use.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(PickedFiles.class, "picked.documents");
        final ComposeAdsScreen composer = openComposer();
        type(composer, R.id.zad__ccf_et_website_link, "https://greenleaf.example/spring");
        next(composer, 1);
        waitFor(() -> composer.updateTime > 0);
        next(composer, 2);
        // A quantity of 99 is one below the smallest one accepted. The toast formats the bounds
        // 100 and 100000000, and the pager stays on index 2.
        type(composer, R.id.zad__etf_et_number, "99");
        shadowOf(composer).clickMenuItem(R.id.zad__mn_next_step);
        AppHarness.idleFor(200);
        assertEquals(String.format(app().getString(R.string.zad__mess_ad_quantity_invalid), 100L, 100000000L),
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ViewPager) composer.findViewById(R.id.zad__ca_view_pager)).getCurrentItem());
        // With 100, the lower bound itself, the step goes through.
        type(composer, R.id.zad__etf_et_number, "100");
        next(composer, 3);
        ((TextureVideoView) composer.findViewById(R.id.zad__avf_vv_video)).onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);

        // Creating before any video is picked only gives the select-video toast.
        shadowOf(composer).clickMenuItem(R.id.zad__mn_create_ad);
        AppHarness.idleFor(200);
        assertEquals(app().getString(R.string.zad__mess_select_video), ShadowToast.getTextOfLatestToast());

        // A 61-second video is one second over the limit of 60 that the toast formats.
        pickVideo(composer, writeFile("long.mp4", 4096), 61);
        AppHarness.idleFor(200);
        assertEquals(String.format(app().getString(R.string.zad__mess_video_validation_3), 60), ShadowToast.getTextOfLatestToast());
        // A 10-second video of only 500 bytes is rejected with the message formatted with "1" and
        // "50".
        pickVideo(composer, writeFile("tiny.mp4", 500), 10);
        AppHarness.idleFor(200);
        assertEquals(String.format(app().getString(R.string.zad__mess_video_validation_1), "1", "50"), ShadowToast.getTextOfLatestToast());
        // Neither rejected pick counts as a chosen video: create still asks for one, and the
        // screen stays open.
        shadowOf(composer).clickMenuItem(R.id.zad__mn_create_ad);
        AppHarness.idleFor(200);
        assertEquals(app().getString(R.string.zad__mess_select_video), ShadowToast.getTextOfLatestToast());
        assertFalse(composer.isFinishing());
    }

    @Test
    public void videoAdCreatedFromTheCampaignListIsSavedWithItsUploads() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(PickedFiles.class, "picked.documents");
        // writeFile's 4096 bytes are what the upload must reproduce byte for byte, as checked
        // against the served copy below.
        File video = writeFile("clip.mp4", 4096);

        final ComposeAdsScreen composer = toVideoStep("2000");
        pickVideo(composer, video, 15);
        AppHarness.idleFor(100);

        composer.findViewById(R.id.zad__avf_v_upload_image).performClick();
        // The cover (960 by 500) goes through picker 1004 and crop 1005, and the logo (300 by 300)
        // through picker 1007 and crop 1008.
        answerPicker(composer, 1004, pickedImage("cover", 960, 500));
        cropAndReturn(composer, 1005);
        composer.findViewById(R.id.zad__avf_v_upload_logo).performClick();
        answerPicker(composer, 1007, pickedImage("logo", 300, 300));
        cropAndReturn(composer, 1008);

        type(composer, R.id.zad__avf_et_desc, "Fresh greens delivered every spring morning");
        shadowOf(composer).clickMenuItem(R.id.zad__mn_create_ad);
        final String saveQuestion = app().getString(R.string.zad__mess_update_ad_info);
        // The create action first asks the save question. Its NEGATIVE button is pressed next, and
        // the ad is still created and the composer closed, as the checks below show.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dump(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(saveQuestion));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor(composer::isFinishing);
        assertEquals(app().getString(R.string.zad__mess_create_ad_success), ShadowToast.getTextOfLatestToast());
        // After creation, WapActivity is started on the new ad's details page: its SOURCE_NAME
        // holds "/Ad/Details/" followed by the ad id.
        Intent page = AppHarness.nextStarted();
        assertEquals(WapActivity.class.getName(), page.getComponent().getClassName());
        long adId = composer.adDetail.ad.adId;
        assertTrue(page.getStringExtra("SOURCE_NAME").contains("/Ad/Details/" + adId));

        // The stored record must hold the auto-filled name and the 15-second duration. The video
        // served at the stored VideoUrl must match the picked file exactly, and the cover and logo
        // must be non-empty uploads. Price.Limit must be the typed quantity, 2000, and Estimate
        // must equal the composer's updateTime.
        JSONObject saved = savedAd(adId);
        assertEquals("Video ad - https://greenleaf.example/spring", saved.getString("AdName"));
        JSONObject image = saved.getJSONObject("Settings").getJSONObject("Image");
        assertEquals(15, image.getInt("VideoDuration"));
        assertTrue(Arrays.equals(Files.readAllBytes(video.toPath()), served(image.getString("VideoUrl"))));
        assertTrue(served(image.getString("LandscapeCoverUrl")).length > 0);
        assertTrue(served(image.getString("LogoUrl")).length > 0);
        assertEquals(2000, saved.getJSONObject("Settings").getJSONObject("Price").getLong("Limit"));
        assertEquals(composer.updateTime, saved.getLong("Estimate"));
    }

    @Test
    public void videoAdEditedAsItsDetailScreenOpensItIsSubmittedWithTheNewName() throws Exception {
        AppHarness.startSignedIn(1);
        // Every data source is reported as 20 seconds, so the ad's existing video can be prepared
        // without any per-file registration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        CampaignSelectorEntity video = null;
        // Takes the campaign selector tagged "zads_video"; if several match, the last one is kept.
        for (CampaignSelectorEntity selector : AdDataManager.getInstance().getCampaignSelectors()) {
            if ("zads_video".equals(selector.tag)) {
                video = selector;
            }
        }
        Intent edit = new Intent(app(), ComposeAdsScreen.class);
        edit.putExtra("AD_TYPE", AdConstants.AdType.STANDARD);
        // AD_ID goes as a string, and IS_EDIT_MODE makes the composer load the existing ad 1004.
        edit.putExtra("AD_ID", "1004");
        edit.putExtra("IS_EDIT_MODE", true);
        edit.putExtra("CAMPAIGN_SELECTOR_ITEM", video);
        final ComposeAdsScreen composer = AppHarness.launch(ComposeAdsScreen.class, edit);
        // Edit mode is ready once the ad detail is loaded, its video url points at the seeded
        // clip, and the ad name field on the first step is disabled.
        waitFor(() -> composer.adDetail != null && composer.videoUrl.endsWith("seed_1004.mp4")
                && !composer.findViewById(R.id.zad__ccf_et_ad_name).isEnabled());
        next(composer, 1);
        next(composer, 2);
        type(composer, R.id.zad__etf_et_number, "3000");
        next(composer, 3);
        ((TextureVideoView) composer.findViewById(R.id.zad__avf_vv_video)).onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        AppHarness.idleFor(200);
        // The video step's name field holds the stored ad's name, and it can still be changed.
        assertEquals("Spring video", ((EditText) composer.findViewById(R.id.zad__avf_et_ad_name)).getText().toString());
        type(composer, R.id.zad__avf_et_ad_name, "Spring video, longer cut");

        shadowOf(composer).clickMenuItem(R.id.zad__mn_create_ad);
        final String saveQuestion = app().getString(R.string.zad__mess_update_ad_info);
        // Unlike in the creation test, the save question is answered POSITIVE. That leads to an
        // approval dialog, which shows the quantity with thousands grouping as "3,000" before it
        // is confirmed too.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dump(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(saveQuestion));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        final String approve = app().getString(R.string.zad__dl_approve_ad_info);
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && dump(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(approve));
        assertTrue(dump(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("3,000"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(composer::isFinishing);
        assertEquals(app().getString(R.string.zad__mess_create_ad_success_1), ShadowToast.getTextOfLatestToast());
        // The server keeps the new name, the limit of 3000 and a Status of 3. VideoUrl is
        // unchanged because no new video was picked.
        JSONObject saved = savedAd(1004);
        assertEquals("Spring video, longer cut", saved.getString("AdName"));
        assertEquals(3000, saved.getJSONObject("Settings").getJSONObject("Price").getLong("Limit"));
        assertEquals(3, saved.getInt("Status"));
        assertEquals("https://ads.example/media/video/seed_1004.mp4", saved.getJSONObject("Settings").getJSONObject("Image").getString("VideoUrl"));
    }

    private JSONObject savedAd(long adId) throws Exception {
        // Searches every campaign's "ads" array and returns the first ad whose AdId matches;
        // campaigns without an "ads" array are skipped.
        JSONArray campaigns = server.list("campaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            JSONArray ads = campaigns.getJSONObject(i).optJSONArray("ads");
            for (int j = 0; ads != null && j < ads.length(); j++) {
                if (ads.getJSONObject(j).optLong("AdId") == adId) {
                    return ads.getJSONObject(j);
                }
            }
        }
        throw new AssertionError("ad " + adId + " not on the server");
    }

    /** The bytes the server stand-in serves at the path of the given URL. */
    private byte[] served(String url) throws Exception {
        // Only the path of the stored URL is kept and requested from server.url(), so the host
        // written in the record does not matter. The body is read in 4096-byte chunks until end of
        // stream, and try-with-resources closes the stream.
        java.net.URL file = new java.net.URL(server.url() + new java.net.URL(url).getPath());
        try (java.io.InputStream in = file.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
