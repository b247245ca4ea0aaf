/*
 * Covers the profile and settings screens that the campaign list's navigation drawer opens.
 * Profile tests use contract() to reach the first account's contract in the server's accounts
 * list, both to change it before the screen loads and to check what an update sent. Editing is a
 * fixed order of menu clicks: edit swaps the text views for edit fields, update validates the
 * fields and sends them, and the screen returns to text views once the save is done. Settings
 * tests toggle a switch, close the screen and open it again to check that the choice was kept.
 */
package com.ralravel.zaloads.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.SettingAppScreen;
import com.ralravel.zaloads.ui.UserProfileScreen;
import com.ralravel.zaloads.uicomponent.MySwitchCompat;
import com.ralravel.zaloads.uicomponent.ScreenStateView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndSettingsTest {

    /**
     * Set by openProfile on first use, or earlier by a test that must change the contract before
     * the profile screen loads.
     */
    private StandInServer server;

    /** Picks the drawer item as a user does and opens the screen it asks for. */
    private static Activity openFromDrawer(CampaignListingScreen home, int item) throws Exception {
        NavigationView navigation = home.findViewById(R.id.zad__nav_view);
        // performIdentifierAction runs the drawer item's handler as a tap would; the intent it
        // starts is then followed to its activity.
        navigation.getMenu().performIdentifierAction(item, 0);
        return AppHarness.follow(AppHarness.waitForNextStarted());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    private JSONObject contract() throws Exception {
        // Index 0 of accounts is account 1, the account openProfile signs in.
        return server.list("accounts").getJSONObject(0).getJSONObject("contract");
    }

    private UserProfileScreen openProfile() throws Exception {
        // Keeps a server the test already set, so contract changes made before this call are what
        // the screen loads.
        server = server == null ? AppHarness.server() : server;
        final UserProfileScreen profile = (UserProfileScreen) openFromDrawer(AppHarness.startSignedIn(1), R.id.zad__nav_profile);
        AppHarness.idleUntil(() -> ((ScreenStateView) profile.findViewById(R.id.zad__aup_v_state)).getCurrentState()
                == ScreenStateView.ScreenState.GET_FINISH);
        AppHarness.idleFor(100);
        return profile;
    }

    private static void startEditing(UserProfileScreen profile) throws Exception {
        shadowOf(profile).clickMenuItem(R.id.zad__mn_edit);
        AppHarness.idleFor(100);
    }

    private static String updateAndReadToast(UserProfileScreen profile) throws Exception {
        // Reset first so a toast from an earlier click cannot be read as this one; if the update
        // shows no toast the result is null.
        ShadowToast.reset();
        shadowOf(profile).clickMenuItem(R.id.zad__mn_update);
        AppHarness.idleFor(100);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void profileShowsAccountAndContractAndSavesAnEdit() throws Exception {
        final UserProfileScreen profile = openProfile();
        assertEquals("First Account", text(profile, R.id.zad__aup_tv_user_name));
        assertEquals("25,000,000 VND", text(profile, R.id.zad__aup_tv_balance));
        assertEquals("1", text(profile, R.id.zad__aup_tv_user_id));
        assertEquals("HD-0001", text(profile, R.id.zad__aup_tv_contract_id));
        assertEquals("First Trading Co.", text(profile, R.id.zad__aup_tv_company_name));
        assertEquals("0301234567", text(profile, R.id.zad__aup_tv_tax_code));

        startEditing(profile);
        // In edit mode the read-only company text is GONE and its edit field is filled with the
        // same value.
        assertEquals(View.GONE, profile.findViewById(R.id.zad__aup_tv_company_name).getVisibility());
        assertEquals("First Trading Co.", text(profile, R.id.zad__aup_et_company_name));
        type(profile, R.id.zad__aup_et_company_name, "First Holdings");
        type(profile, R.id.zad__aup_et_phone_number, "09876543210");
        shadowOf(profile).clickMenuItem(R.id.zad__mn_update);

        // The save completes later, so the test waits for both the new value and the return to
        // read-only mode.
        AppHarness.idleUntil(() -> "First Holdings".equals(text(profile, R.id.zad__aup_tv_company_name))
                && profile.findViewById(R.id.zad__aup_tv_company_name).getVisibility() == View.VISIBLE);
        assertEquals("09876543210", text(profile, R.id.zad__aup_tv_phone_number));
        assertEquals("First Holdings", contract().getString("company"));
        assertEquals("09876543210", contract().getString("phone"));
        // Fields the form did not touch, such as the contract code, keep their stored values.
        assertEquals("HD-0001", contract().getString("contractCode"));
    }

    @Test
    public void updateChecksTheFieldsInOrderAndSendsNothingUntilTheyPass() throws Exception {
        UserProfileScreen profile = openProfile();
        startEditing(profile);
        // Snapshot of the stored contract, compared after the failing updates to show that none of
        // them reached the server.
        String saved = contract().toString();
        // A single space still fails the short-name check, so blank-only input counts as empty.
        type(profile, R.id.zad__aup_et_short_name, " ");
        type(profile, R.id.zad__aup_et_company_name, "");
        type(profile, R.id.zad__aup_et_email, "");
        type(profile, R.id.zad__aup_et_phone_number, "");
        type(profile, R.id.zad__aup_et_address, "");
        type(profile, R.id.zad__aup_et_address_receive_bill, "");
        type(profile, R.id.zad__aup_et_tax_code, "");

        // Each update reports only the first failing field, in this order: short name, company,
        // email present, email format, phone present, phone format, address.
        assertEquals("Enter the short name.", updateAndReadToast(profile));
        type(profile, R.id.zad__aup_et_short_name, "First");
        assertEquals("Enter the company name.", updateAndReadToast(profile));
        type(profile, R.id.zad__aup_et_company_name, "First Trading Co.");
        assertEquals("Enter the email address.", updateAndReadToast(profile));
        type(profile, R.id.zad__aup_et_email, "first@example");
        assertEquals("The email address is not valid.", updateAndReadToast(profile));
        type(profile, R.id.zad__aup_et_email, "first@example.com");
        assertEquals("Enter the phone number.", updateAndReadToast(profile));
        // Each of these fails the phone rule: 901234567 lacks the leading 0, 090123456 has 9
        // digits and 090123456789 has 12; 0901234567, with 10 digits, passes.
        for (String phone : new String[] {"901234567", "090123456", "090123456789"}) {
            type(profile, R.id.zad__aup_et_phone_number, phone);
            // The phone string is the assertion message, so a failure names the case that broke.
            assertEquals(phone, "The phone number must start with 0 and have 10 or 11 digits.", updateAndReadToast(profile));
        }
        type(profile, R.id.zad__aup_et_phone_number, "0901234567");
        assertEquals("Enter the address.", updateAndReadToast(profile));
        assertEquals(saved, contract().toString());

        // The bill address and tax code are still empty, yet the update goes through, so both are
        // optional; the tax code is saved as an empty string and the bill address shows Not
        // available.
        type(profile, R.id.zad__aup_et_address, "9 New Street");
        shadowOf(profile).clickMenuItem(R.id.zad__mn_update);
        AppHarness.idleUntil(() -> "9 New Street".equals(contract().getString("address")));
        assertEquals("", contract().getString("taxCode"));
        AppHarness.idleUntil(() -> "Not available".equals(text(profile, R.id.zad__aup_tv_address_receive_bill)));
    }

    @Test
    public void blankContractFieldsShowNotAvailableAndHomeLeavesEditMode() throws Exception {
        server = AppHarness.server();
        // The blank fields are set before openProfile, which keeps this server, so they are
        // present on the first load.
        contract().put("taxCode", "").put("contractCode", "");
        UserProfileScreen profile = openProfile();
        assertEquals("Not available", text(profile, R.id.zad__aup_tv_tax_code));
        assertEquals("Not available", text(profile, R.id.zad__aup_tv_contract_id));

        startEditing(profile);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.zad__aup_et_tax_code).getVisibility());
        // Home while editing leaves edit mode instead of finishing the screen.
        shadowOf(profile).clickMenuItem(android.R.id.home);
        AppHarness.idleFor(100);
        assertFalse(profile.isFinishing());
        assertEquals(View.GONE, profile.findViewById(R.id.zad__aup_et_tax_code).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.zad__aup_tv_tax_code).getVisibility());
    }

    @Test
    public void savingAnEditKeepsABlankContractFieldBlank() throws Exception {
        server = AppHarness.server();
        contract().put("taxCode", "").put("contractCode", "");
        final UserProfileScreen profile = openProfile();
        assertEquals("1", text(profile, R.id.zad__aup_tv_user_id));

        startEditing(profile);
        type(profile, R.id.zad__aup_et_phone_number, "09876543210");
        shadowOf(profile).clickMenuItem(R.id.zad__mn_update);
        AppHarness.idleUntil(() -> "09876543210".equals(contract().getString("phone")));
        // A blank tax code goes back as an empty string, not as the Not available label shown on
        // screen.
        assertEquals("", contract().getString("taxCode"));
        assertEquals("Not available", text(profile, R.id.zad__aup_tv_tax_code));
    }

    @Test
    public void pullToRefreshReadsTheContractAgain() throws Exception {
        final UserProfileScreen profile = openProfile();
        contract().put("email", "billing@example.com");
        SwipeRefreshLayout swipe = profile.findViewById(R.id.zad__aup_swipe_refresh_layout);
        // The refresh listener is taken from SwipeRefreshLayout's private mListener field by
        // reflection and called directly, which runs the pull handler without simulating a
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        AppHarness.idleUntil(() -> "billing@example.com".equals(text(profile, R.id.zad__aup_tv_email)));
    }

    private static MySwitchCompat switchAt(SettingAppScreen settings, int position) {
        RecyclerView list = settings.findViewById(R.id.zad__as_rv_data_list);
        // A taller layout than the inbox's 800 is used, so rows up to position 5 are bound without
        // scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Throws a NullPointerException if no holder is bound at the position.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.zad__nsi_sc_status);
    }

    private static SettingAppScreen openSettings(CampaignListingScreen home) throws Exception {
        final SettingAppScreen settings = (SettingAppScreen) openFromDrawer(home, R.id.zad__nav_config);
        // Waits until the list has any rows, because the settings appear only after the screen has
        // started.
        AppHarness.idleUntil(() -> ((RecyclerView) settings.findViewById(R.id.zad__as_rv_data_list)).getAdapter().getItemCount() > 0);
        return settings;
    }

    @Test
    public void aSettingsSwitchIsKeptAndShownAgainWhenTheScreenReopens() throws Exception {
        AppHarness.server();
        CampaignListingScreen home = AppHarness.startSignedIn(1);
        final SettingAppScreen settings = openSettings(home);
        // Six rows; the test uses positions 1, 2, 4 and 5.
        assertEquals(6, ((RecyclerView) settings.findViewById(R.id.zad__as_rv_data_list)).getAdapter().getItemCount());
        assertEquals("Campaign approved or rejected", switchAt(settings, 1).getText().toString());
        assertEquals("Budget running low", switchAt(settings, 5).getText().toString());
        assertTrue(switchAt(settings, 2).isChecked());

        switchAt(settings, 2).performClick();
        // Waits until the switch shows unchecked before closing the screen.
        AppHarness.idleUntil(() -> !switchAt(settings, 2).isChecked());
        settings.finish();

        // Opening the screen again from the same campaign list builds a new activity, so switch 2
        // still unchecked shows the choice was kept, while switches 1 and 4 remain on.
        SettingAppScreen again = openSettings(home);
        assertEquals("Campaign ended", switchAt(again, 2).getText().toString());
        assertFalse(switchAt(again, 2).isChecked());
        assertTrue(switchAt(again, 1).isChecked());
        assertTrue(switchAt(again, 4).isChecked());
    }
}
