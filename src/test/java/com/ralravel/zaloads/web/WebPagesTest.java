/*
 * Robolectric tests for the app's web and drawer screens. WapActivity loads a page with session
 * headers, steps back through its history and closes from its menu. It shows a state view for a
 * blank address, a failed main-frame load or no network, and a tap on that view retries. The
 * support contact, help, new-feature dialog and file-list slide show are each reached as a user
 * would, mostly from the CampaignListingScreen drawer. Helpers find the web view, the state view
 * and its message, collect texts depth first and pick out new-feature dialogs from those
 * Robolectric recorded as shown.
 */
package com.ralravel.zaloads.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.UserFileEntity;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.HelpActivity;
import com.ralravel.zaloads.ui.SlideShowScreen;
import com.ralravel.zaloads.ui.SupportContactScreen;
import com.ralravel.zaloads.ui.WapActivity;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.util.SignatureUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private static void pickFromDrawer(CampaignListingScreen home, int item) {
        NavigationView navigation = home.findViewById(R.id.zad__nav_view);
        // performIdentifierAction runs the navigation listener as a tap on that item would, with
        // no flags.
        navigation.getMenu().performIdentifierAction(item, 0);
    }

    private static Activity openFromDrawer(CampaignListingScreen home, int item) throws Exception {
        pickFromDrawer(home, item);
        // The drawer item starts another activity; its intent is awaited and that activity
        // launched.
        return AppHarness.follow(AppHarness.waitForNextStarted());
    }

    private static WebView webViewOf(Activity page) {
        return page.findViewById(R.id.zad__wv_ad_packages_view);
    }

    private static ScreenStateView stateOf(Activity page) {
        return page.findViewById(R.id.zad__wv_state_view);
    }

    private static String message(Activity page) {
        return ((TextView) stateOf(page).findViewById(R.id.zad__base_tv_message)).getText().toString();
    }

    /**
     * SOURCE_NAME is the address the page loads, and PAGE_TITLE its toolbar title.
     */
    private static WapActivity wap(String url) {
        Intent intent = new Intent(AppHarness.app(), WapActivity.class);
        intent.putExtra("PAGE_TITLE", "Page");
        intent.putExtra("SOURCE_NAME", url);
        return AppHarness.launch(WapActivity.class, intent);
    }

    /**
     * Passing null leaves no active network, so the app sees itself as offline.
     */
    private static void setOnline(NetworkInfo network) {
        shadowOf((ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    @Test
    public void bidPageFromTheDrawerLoadsWithTheSessionHeadersAndStepsBackThroughItsHistory() throws Exception {
        AppHarness.server();
        WapActivity page = (WapActivity) openFromDrawer(AppHarness.startSignedIn(1), R.id.zad__nav_auction);
        WebView web = webViewOf(page);
        ShadowWebView shadow = shadowOf(web);

        assertEquals("Bid packages", ((Toolbar) page.findViewById(R.id.zad__base_toolbar)).getTitle().toString());
        // The bid packages address is loaded with an "#inapp" fragment.
        assertEquals("https://portal.example/WebClient/BidsPackage#inapp", shadow.getLastLoadedUrl());
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        // The "oa" header carries "code1", "sig" must equal SignatureUtil.sign of that same value,
        // and "tk" is empty.
        assertEquals("code1", headers.get("oa"));
        assertEquals(SignatureUtil.sign("code1"), headers.get("sig"));
        assertEquals("", headers.get("tk"));
        // The class name is compared by prefix, so AdWebView's own nested or anonymous classes
        // also pass.
        assertTrue(shadow.getWebViewClient().getClass().getName().startsWith("com.ralravel.zaloads.uicomponent.AdWebView"));
        // After 1100 ms of idling, the web view is visible.
        AppHarness.idleFor(1100);
        assertEquals(View.VISIBLE, web.getVisibility());

        // With two history entries and progress at 100, the toolbar's close item is shown.
        shadow.pushEntryToHistory("https://portal.example/WebClient/BidsPackage#inapp");
        shadow.pushEntryToHistory("https://portal.example/WebClient/BidsPackage/Detail/7#inapp");
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        AppHarness.idleFor(100);
        Toolbar toolbar = page.findViewById(R.id.zad__base_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.zad__mn_close).isVisible());

        // With history to go back through, back calls goBack once and keeps the page open; the
        // close item finishes it anyway.
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(page).clickMenuItem(R.id.zad__mn_close);
        assertTrue(page.isFinishing());
    }

    @Test
    public void wapPageStatesForABlankAddressAFailedPageAndNoNetwork() throws Exception {
        AppHarness.server();
        // A blank address loads nothing and shows the state view with "No data.".
        WapActivity blank = wap(" ");
        AppHarness.idleFor(1100);
        assertEquals(View.VISIBLE, stateOf(blank).getVisibility());
        assertEquals("No data.", message(blank));

        WapActivity failing = wap("https://ads.example/WebClient/Ad/Details/1001#inapp");
        WebView web = webViewOf(failing);
        AppHarness.idleFor(1100);
        // A host-lookup error on the main frame hides the web view and shows "No data.". Tapping
        // the empty layout loads again, and the page is visible after idling.
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("https://ads.example/WebClient/Ad/Details/1001#inapp");
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        }, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("No data.", message(failing));
        stateOf(failing).findViewById(R.id.zad__base_empty_layout).performClick();
        AppHarness.idleFor(1100);
        assertEquals(View.VISIBLE, web.getVisibility());

        // The current network is kept so it can be restored after the offline case.
        ConnectivityManager connectivity = (ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        setOnline(null);
        // Without a network at launch, the state view shows NO_CONNECTION and no URL is loaded.
        WapActivity offline = wap("https://ads.example/WebClient/Ad/Details/1001#inapp");
        assertEquals(ScreenStateView.ScreenState.NO_CONNECTION, stateOf(offline).getCurrentState());
        assertNull(shadowOf(webViewOf(offline)).getLastLoadedUrl());

        setOnline(network);
        // Once the network is back, a tap on the empty layout loads the address at once, before
        // any idling.
        stateOf(offline).findViewById(R.id.zad__base_empty_layout).performClick();
        assertEquals("https://ads.example/WebClient/Ad/Details/1001#inapp", shadowOf(webViewOf(offline)).getLastLoadedUrl());
        AppHarness.idleFor(1100);
        assertEquals(View.VISIBLE, webViewOf(offline).getVisibility());
    }

    @Test
    public void supportContactFromTheDrawerShowsTheConfiguredPhoneAndEmail() throws Exception {
        AppHarness.server();
        final SupportContactScreen contact = (SupportContactScreen) openFromDrawer(AppHarness.startSignedIn(1), R.id.zad__nav_contact);
        // The content layout shows only once the contact data has arrived.
        AppHarness.idleUntil(() -> contact.findViewById(R.id.zad__sc_content_layout).getVisibility() == View.VISIBLE);
        TextView phone = contact.findViewById(R.id.zad__sc_tv_phone);
        // Phone and email come from the configured data.
        assertEquals("1900 0000", phone.getText().toString());
        assertEquals("support@ads.example", ((TextView) contact.findViewById(R.id.zad__sc_tv_email)).getText().toString());

        // Tapping the phone starts ACTION_DIAL with a tel: uri that keeps the space in the number.
        phone.performClick();
        Intent dial = AppHarness.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1900 0000", dial.getData().toString());
    }

    @Test
    public void helpShowsItsStaticPage() {
        HelpActivity help = AppHarness.launch(HelpActivity.class, new Intent(AppHarness.app(), HelpActivity.class));
        assertEquals("Help", ((Toolbar) help.findViewById(R.id.zad__base_toolbar)).getTitle().toString());
        // texts collects in depth-first order, so get(0) is the first text of the help container.
        assertTrue(texts(help.findViewById(R.id.zad__base_container)).get(0).startsWith("Create campaigns from the list screen"));
    }

    /**
     * Returns the text of every TextView under view, in depth-first order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<MaterialDialog> newFeatureDialogs() {
        List<MaterialDialog> found = new ArrayList<>();
        // Keeps only MaterialDialogs whose custom view holds the new-feature web view, among all
        // dialogs Robolectric recorded as shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getCustomView() != null
                    && ((MaterialDialog) dialog).getCustomView().findViewById(R.id.zad__wv_new_feature) != null) {
                found.add((MaterialDialog) dialog);
            }
        }
        return found;
    }

    @Test
    public void newFeaturePageShowsOnceAfterAnUpdateAndFromTheDrawer() throws Exception {
        AppHarness.server();
        CampaignListingScreen first = AppHarness.startSignedIn(1);
        // The first sign-in shows one new-feature dialog, which loads the bundled asset page.
        assertEquals(1, newFeatureDialogs().size());
        MaterialDialog dialog = newFeatureDialogs().get(0);
        assertEquals("What's new", dialog.getTitleView().getText().toString());
        assertEquals("file:///android_asset/newfeature/new_feature.html",
                shadowOf((WebView) dialog.getCustomView().findViewById(R.id.zad__wv_new_feature)).getLastLoadedUrl());
        dialog.dismiss();
        first.finish();

        // Clearing Robolectric's record of shown dialogs makes the next count cover only the
        // second sign-in, which shows none.
        ShadowDialog.reset();
        CampaignListingScreen again = AppHarness.startSignedIn(1);
        assertEquals(0, newFeatureDialogs().size());

        // The drawer item opens the dialog again, whether or not it was already seen.
        pickFromDrawer(again, R.id.zad__nav_new_feature);
        AppHarness.idleFor(600);
        assertEquals(1, newFeatureDialogs().size());
        assertTrue(newFeatureDialogs().get(0).isShowing());
    }

    @Test
    public void anImageFromTheFileListOpensInTheSlideShowAndCloses() throws Exception {
        AppHarness.server();
        final CampaignListingScreen home = AppHarness.startSignedIn(1);
        // The file list opens in the home screen itself, so the wait checks for its RecyclerView
        // there and for rows in its adapter.
        pickFromDrawer(home, R.id.zad__nav_file_manager);
        AppHarness.idleFor(800);
        AppHarness.idleUntil(() -> home.findViewById(R.id.zad__fmf_rv_campaign_list) != null
                && ((RecyclerView) home.findViewById(R.id.zad__fmf_rv_campaign_list)).getAdapter().getItemCount() > 0);
        RecyclerView files = home.findViewById(R.id.zad__fmf_rv_campaign_list);
        // Measuring and laying out at 480 by 1600 pixels makes the rows children; each row whose
        // texts include the file name is clicked.
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 1600);
        for (int i = 0; i < files.getChildCount(); i++) {
            if (texts(files.getChildAt(i)).contains("shop_front.png")) {
                files.getChildAt(i).performClick();
            }
        }
        Intent opened = AppHarness.waitForNextStarted();
        // The slide show intent carries a UserFileEntity whose fileUrl is the server url plus the
        // file's path.
        assertEquals(AppHarness.server().url() + "/files/1/shop_front.png",
                ((UserFileEntity) opened.getParcelableExtra("SLIDE_SHOW_DATA")).fileUrl);
        final SlideShowScreen show = (SlideShowScreen) AppHarness.follow(opened);

        ViewPager pager = show.findViewById(R.id.zad__ss_vp_pager);
        assertEquals(1, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        assertEquals("shop_front.png", ((TextView) page.findViewById(R.id.zad__ss_tv_title)).getText().toString());
        final ImageView image = page.findViewById(R.id.zad__ss_iv_image);
        // The image loads in the background. For up to 30 seconds of wall time the loop idles the
        // main looper and sleeps, so that work can post its drawable.
        for (long end = System.currentTimeMillis() + 30000; image.getDrawable() == null && System.currentTimeMillis() < end; ) {
            AppHarness.idleFor(100);
            Thread.sleep(10);
        }
        assertNotNull(image.getDrawable());

        // The toolbar's home item finishes the slide show.
        shadowOf(show).clickMenuItem(android.R.id.home);
        assertTrue(show.isFinishing());
    }
}
