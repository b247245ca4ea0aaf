/*
 * Helpers that work the app's screens the way a user would and read back what they show, shared by
 * the create-ad tests. signedIn must run first, because it stores the campaign list activity that
 * openFromSelector starts from. Text checks rely on texts, which flattens a view tree into
 * bracketed strings, and on layout, which forces lists to bind their rows. Clicks that start
 * screens are mostly preceded by drainStarted, so the next started intent read belongs to that
 * click.
 */
package com.ralravel.zaloads.create;

import static com.ralravel.zaloads.AppHarness.app;
import static com.ralravel.zaloads.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.isseiaoki.simplecropview.CropImageView;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.ui.CreateAdsScreen;
import com.ralravel.zaloads.ui.CropImageScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Drives the ad wizards the way a user does, for the create-ad tests. */
final class Wizard {
    /**
     * Counter for generated image URIs; it grows across calls, so each picked image gets its own
     * content URI.
     */
    private static int images = 0;

    private Wizard() {
    }

    /**
     * Set by signedIn and used as the starting screen of every openFromSelector call.
     */
    private static Activity campaignList;

    /** The app started signed in, up to the campaign list, as the tests' starting point. */
    static StandInServer signedIn() throws Exception {
        StandInServer server = AppHarness.server();
        campaignList = AppHarness.startSignedIn(1);
        // Granted once here, so the flows that pick images already hold storage access.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return server;
    }

    /** From the campaign list's add button to the campaign selector, then taps the named campaign type. */
    static Activity openFromSelector(String name) throws Exception {
        // Clears earlier starts; the add button's start is then found by class name, and the
        // tapped row's start is taken as the very next one.
        drainStarted();
        campaignList.findViewById(R.id.zad__ic_add_ads).performClick();
        Activity selector = AppHarness.follow(started("CampaignSelectorScreen"));
        final RecyclerView list = selector.findViewById(R.id.zad__ca_rv_data_list);
        // Waits for the selector's types to load, since laying out an empty adapter would bind no
        // rows.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("[" + name + "]")) {
                drainStarted();
                list.getChildAt(i).performClick();
                return AppHarness.follow(AppHarness.nextStarted());
            }
        }
        // No visible row matched; the message lists everything the selector shows.
        throw new AssertionError("no campaign type " + name + " in " + texts(list));
    }

    /**
     * Measures and lays out at exactly 1080 by 20000 pixels, so a list binds far more rows than a
     * screen would and tests can find rows by text. It must be called again after the data
     * changes, as the product test does inside its wait.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    /** Every text the view shows, each in brackets. */
    static String texts(View view) {
        // Walks depth-first in child order; a view that is not VISIBLE is skipped along with all
        // its children. For a row holding TextViews "A" and "B" the result is "[A][B]", so a
        // bracketed search matches a whole text rather than part of one.
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static String text(Activity screen, int id) {
        // The cast means the id must name a TextView or a subclass such as EditText.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly with no key events; listeners added through addTextChangedListener
     * still fire, since setText notifies them.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void menu(Activity screen, int itemId) {
        // Robolectric runs the screen's options-item handling for this item id.
        shadowOf(screen).clickMenuItem(itemId);
    }

    static int step(Activity screen) {
        return ((ViewPager) screen.findViewById(R.id.zad__ca_view_pager)).getCurrentItem();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void drainStarted() {
        // Reads and drops pending started intents until the harness returns null, leaving the
        // queue empty.
        while (AppHarness.nextStarted() != null) {
        }
    }

    /** Taps a pick-image view, answers the picker with a generated image, crops it, returns the crop. */
    static void pickAndCrop(Activity host, int viewId, int width, int height) throws Exception {
        // Clears older starts so the picker intent read next belongs to this tap.
        drainStarted();
        host.findViewById(viewId).performClick();
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        // The picked image is generated, not read from disk: a solid bitmap of the requested size,
        // PNG-encoded and registered under a fresh content URI so the app can open it through its
        // content resolver.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2e7d32);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://com.example.gallery/images/" + (++images));
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Answers the picker with the URI, after which the host starts the crop screen for a
        // result.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        final CropImageScreen cropper = (CropImageScreen) AppHarness.follow(crop.intent);
        final CropImageView view = cropper.findViewById(R.id.zad__aci_civ_image);
        // The crop button is pressed only once the image has loaded into the cropper view.
        waitFor(() -> view.getDrawable() != null);
        cropper.findViewById(R.id.zad__aci_mn_crop).performClick();
        waitFor(cropper::isFinishing);
        // Hands the crop screen's result back to the host under the crop request.
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** Waits for a dialog whose texts contain the given text, and returns it. */
    static MaterialDialog dialog(final String text) throws Exception {
        // Only the latest dialog is examined, and it must be showing; a match in an earlier dialog
        // does not count. The cast after the wait throws if the latest dialog is not a
        // MaterialDialog.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
    }

    /** Waits for the screen the app opens next with the given class name, skipping pickers. */
    static Intent started(final String screenName) throws Exception {
        // One-element array so the lambda can store what it finds. Each poll consumes one started
        // intent and drops it if its class name does not end with screenName, so skipped intents
        // are gone for later calls.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent = AppHarness.nextStarted();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().endsWith(screenName)) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The stored ad with this id, from the campaigns state. */
    static JSONObject storedAd(StandInServer server, long adId) throws Exception {
        // Ads sit inside each campaign's "ads" array, and campaigns without one are skipped.
        // Returns the first match, or null when no ad has this id; optLong gives 0 for a missing
        // AdId, so an id of 0 would match such an ad.
        JSONArray campaigns = server.list("campaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            JSONArray ads = campaigns.getJSONObject(i).optJSONArray("ads");
            for (int j = 0; ads != null && j < ads.length(); j++) {
                if (ads.getJSONObject(j).optLong("AdId") == adId) {
                    return ads.getJSONObject(j);
                }
            }
        }
        return null;
    }

    static CreateAdsScreen wizard(Activity screen) {
        return (CreateAdsScreen) screen;
    }
}
