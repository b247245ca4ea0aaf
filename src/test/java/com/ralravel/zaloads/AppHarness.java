package com.ralravel.zaloads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.SplashScreen;
import com.ralravel.zaloads.userprofile.UserProfileManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/**
 * Runs the app in Robolectric against the server stand-in: one server per test JVM, its state
 * reset for each test, the app pointed at it through the zads.server setting.
 */
public final class AppHarness {
    private static StandInServer server;

    /**
     * The app's process-wide singletons and caches. Robolectric gives each test a fresh
     * Application but keeps static fields, so they are dropped as a fresh process would have none.
     */
    private static final String[] SINGLETONS = {
            "ad.data.AdCache", "ad.data.AdRepository", "ads.cache.AdConfigStore", "ads.cache.AdDataManager",
            "analytics.AnalyticsTracker", "api.ApiManager", "cache.config.AdCacheManager", "cache.config.ConfigCache",
            "cache.memory.CacheManager", "cache.memory.MemoryCache", "cache2.AdTemplateRenderer", "cache2.SdkVersionCache",
            "cache3.AdConfigCache", "cache3.ConfigManager", "campaign.CampaignManager", "campaign.CampaignReportCache",
            "data.DataCache", "data.FileRepository", "devicetoken.DeviceTokenManager", "location.LocationTypeProvider",
            "notification.NotificationCache", "notification.NotificationRepository", "places.PlaceSearcher",
            "province.ProvinceCache", "province.ProvinceManager", "setup.AppSetup", "userprofile.UserProfileCache",
            "userprofile.UserProfileManager", "util.PreferenceStore", "util.StorageManager"};

    private AppHarness() {
    }

    /**
     * Starts the server once, resets its state, and points the app at it. Also drops the app's
     * singletons kept from an earlier test, so call it first in each test.
     */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer().start();
        }
        server.reset();
        System.setProperty("zads.server", server.url());
        System.clearProperty("zads.user");
        freshProcess();
        return server;
    }

    /**
     * Drops the app's static singletons and caches (AppController's are set by the new app),
     * FileProvider's paths, which would still name an earlier test's data folder, and the default
     * EventBus, which would still hold an earlier test's screens.
     */
    public static void freshProcess() throws Exception {
        Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        synchronized (paths.get(null)) {
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        }
        Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName("com.ralravel.zaloads." + name);
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                        && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Signs in the seed account as LoginScreen leaves it: SDK session, access token, secret. */
    public static void signIn(long accountId) {
        sdkSession(accountId);
        UserProfileManager.getInstance().saveAccessToken(String.valueOf(accountId));
        UserProfileManager.getInstance().saveSessionSecret("code" + accountId);
    }

    /**
     * Signs in the account and runs the real start: SplashScreen, after 1.5 s LoadingScreen, then
     * the screen it opens, which must be the campaign list. Calls server() if no test did yet.
     */
    public static CampaignListingScreen startSignedIn(long accountId) throws Exception {
        if (server == null) {
            server();
        }
        touchPicasso();
        signIn(accountId);
        Activity screen = startFromSplash();
        if (!(screen instanceof CampaignListingScreen)) {
            throw new AssertionError("start ended on " + screen.getClass().getSimpleName());
        }
        return (CampaignListingScreen) screen;
    }

    /** SplashScreen, LoadingScreen, and the screen LoadingScreen opens (started and returned). */
    public static Activity startFromSplash() throws Exception {
        Activity splash = launch(SplashScreen.class, new Intent(app(), SplashScreen.class));
        Activity loading = nextScreen(splash);
        return nextScreen(loading);
    }

    /** Runs the app (its clock going on) until it asks for another screen, and opens that screen. */
    public static Activity nextScreen(Activity from) throws Exception {
        return follow(waitForNextStarted());
    }

    /** Runs the app, its clock going on, until it asks for a screen (within 15 s); the request. */
    public static Intent waitForNextStarted() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idleFor(50);
            Intent next = nextStarted();
            if (next != null) {
                return next;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no screen opened in 15 s");
            }
            Thread.sleep(10);
        }
    }

    /** The screen a dialog was built on (dialogs wrap its context), or null. */
    public static Activity ownerOf(android.app.Dialog dialog) {
        Context context = dialog == null ? null : dialog.getContext();
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The shown dialog most lately built on the screen, or null. */
    public static android.app.Dialog dialogOf(Activity screen) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && ownerOf(dialog) == screen ? dialog : null;
    }

    /** Creates the Picasso provider, as the system does for the manifest's providers. */
    public static void touchPicasso() {
        android.content.ContentProviderClient client =
                app().getContentResolver().acquireContentProviderClient("com.ralravel.zaloads.com.squareup.picasso");
        if (client != null) {
            client.close();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Keeps a sign-in SDK session for the user id, as the SDK's login leaves it. */
    public static void sdkSession(long userId) {
        app().getSharedPreferences("signin_session", Context.MODE_PRIVATE).edit()
                .putLong("user_id", userId).putString("oauth_code", "code" + userId).commit();
    }

    /** Runs the main looper (and lets background work finish) until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 15 s");
            }
            Thread.sleep(20);
        }
    }

    /** Like idleUntil, with the app's clock running so delayed messages arrive (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 30 s");
            }
            idleFor(100);
            Thread.sleep(10);
        }
    }

    /**
     * Taps a wizard's Next and waits until it shows the given step; taps again while it says an
     * estimate runs, as a user would.
     */
    public static void nextStep(final Activity wizard, final int step) throws Exception {
        final String estimating = app().getString(R.string.zad__mess_estimating_price);
        final ViewPager pager = wizard.findViewById(R.id.zad__ca_view_pager);
        ShadowToast.reset();
        shadowOf(wizard).clickMenuItem(R.id.zad__mn_next_step);
        try {
            waitFor(() -> {
                if (estimating.equals(ShadowToast.getTextOfLatestToast())) {
                    ShadowToast.reset();
                    shadowOf(wizard).clickMenuItem(R.id.zad__mn_next_step);
                }
                return pager.getCurrentItem() == step;
            });
        } catch (AssertionError e) {
            throw new AssertionError("step " + pager.getCurrentItem() + " kept, toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Runs the main looper for the given time of the app's clock, with background work. */
    public static void idleFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen the app asked to open, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the screen the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(screen, intent);
    }
}
