/*
 * Follows the session from app start through seven tests: signing in from the login screen, a
 * refused sign-in, the contract confirmation page for account 2 and leaving it, drawer sign-out
 * with and without a network, and the profile refresh broadcast. setUp gets the server from
 * AppHarness and calls touchPicasso before any screen starts. Tests check the screens started, in
 * order, together with the session UserProfileManager holds, the signin_session preferences and
 * the server's account records.
 */
package com.ralravel.zaloads.start;

import static com.ralravel.zaloads.AppHarness.app;
import static com.ralravel.zaloads.AppHarness.idleUntil;
import static com.ralravel.zaloads.AppHarness.nextScreen;
import static com.ralravel.zaloads.AppHarness.nextStarted;
import static com.ralravel.zaloads.AppHarness.server;
import static com.ralravel.zaloads.AppHarness.signIn;
import static com.ralravel.zaloads.AppHarness.waitForNextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.ConfirmContractScreen;
import com.ralravel.zaloads.ui.LoadingScreen;
import com.ralravel.zaloads.ui.LoginScreen;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.BroadcastUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLog;

/** Sign-in, contract confirmation, sign-out and the background profile refresh, from the start. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Read through account to check device tokens and to rename the first account before a
     * refresh.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
        AppHarness.touchPicasso();
    }

    private static JSONObject account(StandInServer server, int index) throws Exception {
        // Index 0 of accounts is account 1, the account startSignedIn(1) uses.
        return server.list("accounts").getJSONObject(index);
    }

    @Test
    public void withoutSessionTheLoginButtonSignsInAndTheStartLandsOnCampaignList() throws Exception {
        Activity login = AppHarness.startFromSplash();
        assertTrue(login instanceof LoginScreen);

        // With no session the splash leads to login; tapping login opens the loading screen, which
        // then leads to the campaign list.
        login.findViewById(R.id.zad__lg_btn_login).performClick();
        Activity loading = nextScreen(login);
        assertTrue(loading instanceof LoadingScreen);
        // The access token is the account id as a string, and the session secret must equal the
        // oauth_code saved in the signin_session preferences.
        assertEquals("1", UserProfileManager.getInstance().getAccessToken());
        assertEquals(app().getSharedPreferences("signin_session", Context.MODE_PRIVATE).getString("oauth_code", null),
                UserProfileManager.getInstance().getSessionSecret());
        assertTrue(nextScreen(loading) instanceof CampaignListingScreen);
    }

    @Test
    public void refusedLoginStaysOnLoginScreenAndIsRecorded() throws Exception {
        // With zads.user set to none before the app starts, the sign-in is refused with error code
        // -1002, as the assertions below check.
        System.setProperty("zads.user", "none");
        final Activity login = AppHarness.startFromSplash();
        login.findViewById(R.id.zad__lg_btn_login).performClick();
        // The button is enabled again when the attempt ends, so its enabled state marks the moment
        // to assert.
        idleUntil(() -> login.findViewById(R.id.zad__lg_btn_login).isEnabled());

        assertEquals(app().getString(R.string.zad__mess_login_failed, -1002),
                ((TextView) login.findViewById(R.id.zad__lg_tv_message)).getText().toString());
        assertNull(nextStarted());
        boolean recorded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            // One log entry under the Answers tag must carry both the event name and
            // ERROR_CODE_-1002.
            recorded |= item.msg.contains("user_login_failed") && item.msg.contains("ERROR_CODE_-1002");
        }
        assertTrue(recorded);
    }

    @Test
    public void contractConfirmationLoadsPageWithSessionAndDoneOpensCampaignList() throws Exception {
        signIn(2);
        Activity contract = AppHarness.startFromSplash();
        // Account 2 is signed in but has a contract to confirm, so the splash opens the
        // confirmation screen instead of the campaign list.
        assertTrue(contract instanceof ConfirmContractScreen);

        WebView web = (WebView) contract.findViewById(R.id.zad__ccs_web_view);
        assertEquals("https://ads.adplatform.example/AppRedirect/ContractConfirm", shadowOf(web).getLastLoadedUrl());
        // The page request sends the session code in the oa header.
        assertEquals("code2", shadowOf(web).getLastAdditionalHttpHeaders().get("oa"));
        // Calls the web client directly with the done URL the page would load; the screen then
        // opens the campaign list and finishes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "zads://submit_contract_done");
        assertEquals(CampaignListingScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(contract.isFinishing());
    }

    @Test
    public void contractExitSignsOut() throws Exception {
        signIn(2);
        Activity contract = AppHarness.startFromSplash();
        // Home on the contract screen asks for confirmation; the positive button signs out,
        // leaving an empty access token and opening login.
        contract.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ((MaterialDialog) AppHarness.dialogOf(contract)).getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(contract.isFinishing());
        assertEquals(LoginScreen.class.getName(), waitForNextStarted().getComponent().getClassName());
        assertEquals("", UserProfileManager.getInstance().getAccessToken());
    }

    @Test
    public void drawerLogoutUnregistersPushTokenClearsSessionAndOpensLogin() throws Exception {
        CampaignListingScreen list = AppHarness.startSignedIn(1);
        assertEquals(1, account(server, 0).getJSONArray("deviceTokens").length());

        NavigationView drawer = (NavigationView) list.findViewById(R.id.zad__nav_view);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the confirmed logout only shows the no-connection toast: the
        // token stays and no screen starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.onNavigationItemSelected(drawer.getMenu().findItem(R.id.zad__nav_logout));
        ((MaterialDialog) AppHarness.dialogOf(list)).getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.idleFor(1000);
        assertEquals(app().getString(R.string.zad__mess_no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("1", UserProfileManager.getInstance().getAccessToken());
        assertNull(nextStarted());

        // Restoring the saved network info lets the second logout reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        list.onNavigationItemSelected(drawer.getMenu().findItem(R.id.zad__nav_logout));
        ((MaterialDialog) AppHarness.dialogOf(list)).getActionButton(DialogAction.POSITIVE).performClick();

        Intent login = waitForNextStarted();
        assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());
        // A completed logout drops the device's push token from 1 to 0 and clears the access
        // token, the stored user_id and the cached profile.
        assertEquals(0, account(server, 0).getJSONArray("deviceTokens").length());
        assertEquals("", UserProfileManager.getInstance().getAccessToken());
        assertEquals(0, app().getSharedPreferences("signin_session", Context.MODE_PRIVATE).getLong("user_id", 0));
        assertNull(UserProfileManager.getInstance().getCachedUserProfile());
    }

    @Test
    public void profileRefreshBroadcastUpdatesCachedProfileAndBell() throws Exception {
        final CampaignListingScreen list = AppHarness.startSignedIn(1);
        // The expected badge value is the cached unread count plus one, matching the single unread
        // record added for account 1 below.
        final int unread = UserProfileManager.getInstance().getCachedUserProfile().getCountUnreadNotification() + 1;
        account(server, 0).put("name", "Renamed Account");
        server.list("notifications").put(new JSONObject().put("AccountId", "1").put("MessageId", 999).put("Received", 0));

        // The one broadcast must update both the cached profile name and the bell; each is awaited
        // separately.
        BroadcastUtils.sendBroadcast2(app(), new Intent("com.ralravel.zaloads.FORCE_DOWNLOAD_PROFILE"));
        idleUntil(() -> "Renamed Account".equals(UserProfileManager.getInstance().getCachedUserProfile().getName()));
        idleUntil(() -> String.valueOf(unread).equals(((TextView) list.findViewById(R.id.zad__bni_tv_notify)).getText().toString()));
    }
}
