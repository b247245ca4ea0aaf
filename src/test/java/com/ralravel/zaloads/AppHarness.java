package com.ralravel.zaloads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralravel.zaloads.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Runs the app in Robolectric against the server stand-in: one server per test JVM, its state
 * reset for each test, the app pointed at it through the zads.server setting.
 */
public final class AppHarness {
    private static StandInServer server;

    private AppHarness() {
    }

    /** Starts the server once, resets its state, and points the app at it. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer().start();
        }
        server.reset();
        System.setProperty("zads.server", server.url());
        return server;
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
