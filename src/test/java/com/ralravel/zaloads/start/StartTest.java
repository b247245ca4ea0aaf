/*
 * Drives the app's start under Robolectric. Each test launches SplashScreen or LoadingScreen
 * through AppHarness and advances the main looper with idleFor or idleUntil. It then checks which
 * screen comes next, what LoadingScreen shows, and what the StandInServer and the app's singletons
 * hold afterwards. The update tests first run a full signed-in start so that a config bundle and
 * app.json exist, then edit both on disk and start a new process with restart, so the order
 * startSignedIn, restartWithUpdate, restart matters.
 */
package com.ralravel.zaloads.start;

import static com.ralravel.zaloads.AppHarness.app;
import static com.ralravel.zaloads.AppHarness.idleFor;
import static com.ralravel.zaloads.AppHarness.idleUntil;
import static com.ralravel.zaloads.AppHarness.launch;
import static com.ralravel.zaloads.AppHarness.nextScreen;
import static com.ralravel.zaloads.AppHarness.nextStarted;
import static com.ralravel.zaloads.AppHarness.server;
import static com.ralravel.zaloads.AppHarness.signIn;
import static com.ralravel.zaloads.AppHarness.waitForNextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.cache.config.AdCacheManager;
import com.ralravel.zaloads.cache.config.ConfigCache;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.entity.TemplateBundle;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.ui.CampaignDetailScreen;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.LoadingScreen;
import com.ralravel.zaloads.ui.LoginScreen;
import com.ralravel.zaloads.ui.SplashScreen;
import com.ralravel.zaloads.ui.TopAdListingScreen;
import com.ralravel.zaloads.ui.WapActivity;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.StorageManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The start: SplashScreen, the startup gate in LoadingScreen, and the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Handle to the shared server from AppHarness.server(); tests read its stored lists, such as
     * accounts, to check what the start sent.
     */
    private StandInServer server;

    /**
     * Runs before each test, so every test has the server handle and has called
     * AppHarness.touchPicasso before any screen is launched.
     */
    @Before
    public void setUp() throws Exception {
        server = server();
        AppHarness.touchPicasso();
    }

    /**
     * Reads a TextView's text by id; an id missing from the screen gives a NullPointerException,
     * and a view of another type gives a ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Class name of the component an intent targets, used to tell which screen was started; an
     * intent with no explicit component throws here.
     */
    private static String screenOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void splashShowsVersionIgnoresBackAndOpensLoadingAfterOneAndAHalfSeconds() throws Exception {
        SplashScreen splash = launch(SplashScreen.class, new Intent(app(), SplashScreen.class));
        assertEquals("Version 1.0.0", text(splash, R.id.zad__ac_tv_version));

        // Back on the splash must not finish it, and its timer keeps running.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        // Idling 1400 ms and then 150 ms pins the delay: nothing is started at 1400 ms,
        // LoadingScreen is started by 1550 ms, and the splash is finishing by then.
        idleFor(1400);
        assertNull(nextStarted());
        idleFor(150);
        assertEquals(LoadingScreen.class.getName(), screenOf(nextStarted()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInStartLoadsProfileConfigAndPushTokenThenOpensCampaignList() throws Exception {
        // Runs the whole start as account 1. The checks below read what it left behind: the cached
        // profile, app.json under the storage root, the support contact, the product config, and
        // the device token the server stored for the first account, which must equal the Firebase
        // token.
        AppHarness.startSignedIn(1);

        assertEquals("First Account", UserProfileManager.getInstance().getCachedUserProfile().getName());
        assertTrue(new File(StorageManager.getInstance().getRootPath(), "app.json").isFile());
        assertNotNull(ConfigManager.getInstance().getSupportContact());
        assertNotNull(AdDataManager.getInstance().getProductConfig());
        JSONArray tokens = server.list("accounts").getJSONObject(0).getJSONArray("deviceTokens");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), tokens.getJSONObject(0).getString("token"));
    }

    @Test
    public void failedPushTokenRegistrationIsTriedThreeTimesAndDoesNotStopTheStart() throws Exception {
        // A private server instance lets the AddDeviceToken route be overridden without touching
        // the shared one; the route counts each call and answers every one with code -500.
        StandInServer own = new StandInServer().start();
        final AtomicInteger tries = new AtomicInteger();
        own.route("/zaapi/AddDeviceToken", request -> {
            tries.incrementAndGet();
            return StandInServer.envelope(-500, null);
        });
        // Points the app at the private server through the zads.server system property before
        // signing in and starting.
        System.setProperty("zads.server", own.url());
        try {
            signIn(1);
            assertTrue(AppHarness.startFromSplash() instanceof CampaignListingScreen);
            // Exactly three tries: registration is retried a fixed number of times, and the start
            // still reaches the campaign list.
            assertEquals(3, tries.get());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            own.stop();
        }
    }

    @Test
    public void noNetworkShowsNoConnectionAndRetryGoesOnOnceOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored later to simulate coming back
        // online.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is what makes the start see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        signIn(1);
        Activity loading = nextScreen(launch(SplashScreen.class, new Intent(app(), SplashScreen.class)));

        assertEquals(app().getString(R.string.zad__mess_no_connection), text(loading, R.id.zad__ls_tv_status));
        assertTrue(shown(loading, R.id.zad__ls_btn_retry));
        // With no connection the screen offers retry only, not log out, unlike the refused-profile
        // case below.
        assertFalse(shown(loading, R.id.zad__ls_btn_log_out));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Retry reruns the gate with the network restored and reaches the campaign list.
        loading.findViewById(R.id.zad__ls_btn_retry).performClick();
        assertEquals(CampaignListingScreen.class.getName(), screenOf(waitForNextStarted()));
    }

    @Test
    public void profileTheServerRefusesShowsNoDataAndLogoutSignsOut() throws Exception {
        // The server refuses account 9's profile, so the gate stops with the unknown-error status.
        signIn(9);
        final Activity loading = nextScreen(launch(SplashScreen.class, new Intent(app(), SplashScreen.class)));
        // Waits for the log-out button, which the refused case shows along with retry.
        idleUntil(() -> shown(loading, R.id.zad__ls_btn_log_out));

        assertEquals(app().getString(R.string.zad__mess_unknown_error), text(loading, R.id.zad__ls_tv_status));
        assertTrue(shown(loading, R.id.zad__ls_btn_retry));
        // No screen is started while the gate is stuck.
        assertNull(nextStarted());

        loading.findViewById(R.id.zad__ls_btn_log_out).performClick();
        assertEquals(LoginScreen.class.getName(), screenOf(waitForNextStarted()));
        // Logging out leaves an empty access token, not null.
        assertEquals("", UserProfileManager.getInstance().getAccessToken());
    }

    /** LoadingScreen opened as a push notification would open it; the screen it asks for. */
    private static Intent openFromNotification(long adId, long campaignId) throws Exception {
        // AD_ID is added only when adId is not -1, so -1 stands for a campaign-only notification;
        // CAMPAIGN_ID always goes in as a long.
        Intent intent = new Intent(app(), LoadingScreen.class);
        if (adId != -1) {
            intent.putExtra("AD_ID", adId);
        }
        intent.putExtra("CAMPAIGN_ID", campaignId);
        launch(LoadingScreen.class, intent);
        // Every route out of a notification start must carry START_FROM_NOTIFICATION true, and
        // this is checked here once for all callers.
        Intent next = waitForNextStarted();
        assertTrue(next.getBooleanExtra("START_FROM_NOTIFICATION", false));
        return next;
    }

    @Test
    public void notificationExtrasOpenTheCampaignByItsTypeOrTheAdPage() throws Exception {
        signIn(1);
        // Campaign 102 opens the detail screen with AD_TYPE OFFER; its id comes back as the string
        // "102" although it went in as a long.
        Intent offer = openFromNotification(-1, 102);
        assertEquals(CampaignDetailScreen.class.getName(), screenOf(offer));
        assertEquals(AdConstants.AdType.OFFER, offer.getSerializableExtra("AD_TYPE"));
        assertEquals("102", offer.getStringExtra("CAMPAIGN_ID"));

        // Campaign 103 opens TopAdListingScreen; following it and waiting for two list items
        // checks that the screen loads that campaign's slots.
        Intent topCategory = openFromNotification(-1, 103);
        assertEquals(TopAdListingScreen.class.getName(), screenOf(topCategory));
        assertEquals("103", topCategory.getStringExtra("CAMPAIGN_ID"));
        Activity top = AppHarness.follow(topCategory);
        idleUntil(() -> ((android.support.v7.widget.RecyclerView) top.findViewById(R.id.zad__tads_rv_campaign_list)).getAdapter().getItemCount() == 2);
        assertEquals("Top slot", text(top, R.id.zad__tads_tv_campaign_name));

        // When an ad id is present, the ad page wins over the campaign type: ad 1001 with campaign
        // 101 opens WapActivity on that ad's in-app details page.
        Intent ad = openFromNotification(1001, 101);
        assertEquals(WapActivity.class.getName(), screenOf(ad));
        assertEquals("https://ads.example/WebClient/Ad/Details/1001#inapp", ad.getStringExtra("SOURCE_NAME"));
    }

    /**
     * Runs the start again with a later config bundle installed (kept, not replaced by the
     * default one) whose app.json names the given update.
     */
    private MaterialDialog restartWithUpdate(String nextVersion, boolean force) throws Exception {
        // Works on the bundle installed by an earlier start, so callers must run a full start
        // first; with no current bundle, version++ throws.
        TemplateBundle installed = AdCacheManager.getInstance().getCurrentBundle();
        installed.version++;
        ConfigCache.getInstance(app()).saveConfig(installed);
        File appJson = new File(StorageManager.getInstance().getRootPath(), "app.json");
        // app.json is read and rewritten as UTF-8. Only next_version and force inside
        // android_update change, and that object must already exist or getJSONObject throws.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(appJson.toPath()), StandardCharsets.UTF_8));
        config.getJSONObject("android_update").put("next_version", nextVersion).put("force", force);
        Files.write(appJson.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        return restart();
    }

    /** A new process: SplashScreen, LoadingScreen, and the update dialog it shows. */
    private MaterialDialog restart() throws Exception {
        // The process is reset first, and only then is the user signed in again and the splash
        // launched.
        AppHarness.freshProcess();
        signIn(1);
        final Activity loading = nextScreen(launch(SplashScreen.class, new Intent(app(), SplashScreen.class)));
        // A one-element array lets the lambda record the started intent, since locals captured by
        // a lambda must be effectively final.
        final Intent[] started = new Intent[1];
        // Stops at whichever comes first, a dialog on LoadingScreen or a started screen. Because
        // of the short-circuit, nextStarted is not polled once a dialog exists.
        idleUntil(() -> AppHarness.dialogOf(loading) != null || (started[0] = nextStarted()) != null);
        // Returns the dialog, or null when the start went straight on to another screen without
        // asking.
        return started[0] == null ? (MaterialDialog) AppHarness.dialogOf(loading) : null;
    }

    @Test
    public void newerVersionOffersUpdateThenSkipIsRemembered() throws Exception {
        AppHarness.startSignedIn(1);

        // 1.2.0 is newer than the running 1.0.0 and not forced, so the negative button reads Skip.
        MaterialDialog dialog = restartWithUpdate("1.2.0", false);
        assertEquals("Skip", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        Activity loading = AppHarness.ownerOf(dialog);
        // Update starts the store intent for the app's package and finishes LoadingScreen. It
        // records nothing, so the next restart asks again.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = nextStarted();
        assertEquals("market://details?id=com.ralravel.zaloads", store.getDataString());
        assertTrue(loading.isFinishing());

        dialog = restart();
        // Skip goes on to the campaign list and sets the cache flag keyed by the skipped version
        // string.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(CampaignListingScreen.class.getName(), screenOf(nextStarted()));
        assertTrue(ConfigManager.getInstance().isCacheFlagSet(app(), "1.2.0"));

        // With the flag set, a third start shows no dialog and restart returns null.
        assertNull(restart());
    }

    @Test
    public void forcedUpdateOffersExitInsteadOfSkip() throws Exception {
        AppHarness.startSignedIn(1);

        MaterialDialog dialog = restartWithUpdate("2.0.0", true);
        // A forced update replaces Skip with Exit.
        assertEquals("Exit", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        Activity loading = AppHarness.ownerOf(dialog);
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // Exit finishes LoadingScreen without starting any screen and, unlike Skip, sets no flag
        // for 2.0.0, so the prompt would appear again.
        assertTrue(loading.isFinishing());
        assertNull(nextStarted());
        assertFalse(ConfigManager.getInstance().isCacheFlagSet(app(), "2.0.0"));
    }
}
