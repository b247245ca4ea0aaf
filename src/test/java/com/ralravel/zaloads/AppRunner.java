package com.ralravel.zaloads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralravel.zaloads.ui.LoginScreen;
import com.ralravel.zaloads.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app from SplashScreen against the server stand-in,
 * follows the screens it opens until one waits for the user, and prints each screen's name and
 * the texts it shows. A waiting LoginScreen gets its sign-in button pressed, as a user would;
 * the system property zads.user picks the account the sign-in SDK stand-in signs in.
 * Not a test of its own: run it by name (-Dtest=AppRunner).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /** Real time a screen may stay without opening another before it counts as waiting. */
    private static final long QUIET_MS = 4000;

    @Test
    public void run() throws Exception {
        String user = System.getProperty("zads.user");
        AppHarness.server();
        if (user != null) {
            System.setProperty("zads.user", user);
        }
        AppHarness.touchPicasso();
        System.out.println("Server stand-in at " + System.getProperty("zads.server")
                + ", sign-in user " + (user == null ? "1 (zads.user unset)" : user));

        Activity screen = AppHarness.launch(SplashScreen.class, new Intent(AppHarness.app(), SplashScreen.class));
        boolean loginPressed = false;
        while (true) {
            Intent next = waitForNext(QUIET_MS);
            if (next == null && screen instanceof LoginScreen && !loginPressed) {
                print(screen, "waits; pressing its sign-in button");
                loginPressed = true;
                screen.findViewById(R.id.zad__lg_btn_login).performClick();
                next = waitForNext(QUIET_MS);
                if (next != null) {
                    screen = AppHarness.follow(next);
                    continue;
                }
            }
            if (next == null) {
                print(screen, "waits for the user");
                break;
            }
            print(screen, null);
            screen = AppHarness.follow(next);
        }
        System.out.println("== end");
    }

    private static Intent waitForNext(long quietMs) throws Exception {
        long end = System.currentTimeMillis() + quietMs;
        while (System.currentTimeMillis() < end) {
            AppHarness.idleFor(50);
            Intent next = AppHarness.nextStarted();
            if (next != null) {
                if (next.getComponent() == null) {
                    System.out.println("   (asks the system for " + next.getAction() + " " + next.getData() + ")");
                    continue;
                }
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static void print(Activity screen, String note) {
        StringBuilder out = new StringBuilder("== ").append(screen.getClass().getSimpleName());
        if (note != null) {
            out.append(" (").append(note).append(")");
        }
        if (screen.getTitle() != null && screen.getTitle().length() != 0) {
            out.append("\n   title: ").append(screen.getTitle());
        }
        texts(screen.getWindow().getDecorView(), out);
        Dialog dialog = AppHarness.dialogOf(screen);
        if (dialog != null) {
            out.append("\n   dialog:");
            texts(dialog.getWindow().getDecorView(), out);
        }
        System.out.println(out);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            out.append("\n   web page: ").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() != 0) {
                out.append("\n   ").append(text.toString().trim().replace("\n", " / "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
