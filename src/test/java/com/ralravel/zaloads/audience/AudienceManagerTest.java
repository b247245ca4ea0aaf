/*
 * Drives the audience manager fragment inside a signed-in CampaignListingScreen against the server
 * that AppHarness starts. The server holds four audiences, three of which (ids 101 to 103) list
 * for account 1. Each test opens the fragment through the Drawer helper and waits with idleUntil
 * for rows to bind. It then acts on views and checks rows, toasts, dialogs and the JSON the server
 * stored. Some tests rewrite server.state before the fragment loads to stage empty or extra data.
 * The fragment may stay registered on the default EventBus, so detach unregisters it after each
 * test to keep it from receiving later tests' events.
 */
package com.ralravel.zaloads.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.Circle;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adview.AudienceManagerFragment;
import com.ralravel.zaloads.adview.AudiencePreviewDialog;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.SortHeaderView;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.util.StorageManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The audience manager of the drawer: list, states, search, sort, phone lists, delete, preview. */
@RunWith(RobolectricTestRunner.class)
public class AudienceManagerTest {
    /**
     * Set by start; server.list returns a stored list by name, and server.state can be written to
     * replace a whole list.
     */
    private StandInServer server;
    private CampaignListingScreen screen;
    /**
     * Kept so detach can unregister it; it stays null when a test fails before the drawer opens.
     */
    private Fragment fragment;


    @After
    public void detach() {
        if (fragment != null && EventBus.getDefault().isRegistered(fragment)) {
            EventBus.getDefault().unregister(fragment);
        }
    }

    /**
     * Starts the server, then the listing screen signed in as account 1.
     */
    private void start() throws Exception {
        server = AppHarness.server();
        screen = AppHarness.startSignedIn(1);
    }

    /**
     * Waits on both the adapter count and at least three bound children, because the row helpers
     * read laid-out children; with four audiences only the first three need be laid out, hence >=
     * 3 and not == rows.
     */
    private RecyclerView openAudiences(final int rows) throws Exception {
        fragment = Drawer.open(screen, R.id.zad__nav_audiences_manager);
        assertTrue(fragment instanceof AudienceManagerFragment);
        final RecyclerView list = screen.findViewById(R.id.zad__amf_rv_campaign_list);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() >= 3);
        return list;
    }

    /**
     * Default layout: the three audiences seeded for account 1.
     */
    private RecyclerView startOnAudiences() throws Exception {
        start();
        return openAudiences(3);
    }

    private static String text(int id) {
        return AppHarness.app().getString(id);
    }

    @Test
    public void listShowsTheSignedInAccountsAudiencesNewestFirst() throws Exception {
        start();
        // Adds a fourth audience for member 1 before the fragment loads; its id 99 is below the
        // seeded ones, and its row is expected last.
        server.list("audiences").put(new JSONObject().put("CustomAudienceId", 99).put("MemberId", "1")
                .put("Name", "Of a newer kind").put("Created", 1700000000).put("Type", 2).put("Targeting", "{}"));
        RecyclerView list = openAudiences(4);
        List<String> rows = Drawer.rows(list);
        assertTrue(rows.toString(), rows.get(0).startsWith("103 | VIP customers"));
        assertTrue(rows.toString(), rows.get(1).startsWith("102 | Around the markets"));
        assertTrue(rows.toString(), rows.get(2).startsWith("101 | Women in the two cities"));
        // VIP customers, a phone-list audience, uses the row with the apt remove view (which later
        // asks to download the list); targeting audiences use the row with the alt select and edit
        // views.
        assertNotNull(list.getChildAt(0).findViewById(R.id.zad__apt_v_remove));
        assertNotNull(list.getChildAt(1).findViewById(R.id.zad__alt_v_select));
        // Only the first rows are laid out, so the list is scrolled to bind the fourth before it
        // is searched for.
        list.scrollToPosition(3);
        AppHarness.idleFor(10);
        assertNotNull(Drawer.row(list, "Of a newer kind").findViewById(R.id.zad__alt_v_select));
    }

    @Test
    public void offlineAndEmptyListsShowTheirStateAndTheStateViewRetries() throws Exception {
        start();
        // Kept so the seeded list can be put back later in the test.
        JSONArray seeded = server.list("audiences");
        server.state.put("audiences", new JSONArray());
        // Going offline first makes the first load show NO_CONNECTION; tapping the empty layout
        // then retries.
        Drawer.offline();
        fragment = Drawer.open(screen, R.id.zad__nav_audiences_manager);
        ScreenStateView state = screen.findViewById(R.id.zad__amf_v_state_view);
        assertEquals(ScreenStateView.ScreenState.NO_CONNECTION, state.getCurrentState());

        Drawer.online();
        // The retry now reaches the server but the list is empty, so the state becomes NO_DATA
        // with the no-campaign message.
        state.findViewById(R.id.zad__base_empty_layout).performClick();
        AppHarness.idleUntil(() -> state.getCurrentState() == ScreenStateView.ScreenState.NO_DATA);
        assertTrue(Drawer.texts(state).contains(text(R.string.zad__mess_no_campaign)));

        // With the seeded array back, one more retry fills the list and hides the state view.
        server.state.put("audiences", seeded);
        state.findViewById(R.id.zad__base_empty_layout).performClick();
        final RecyclerView list = screen.findViewById(R.id.zad__amf_rv_campaign_list);
        AppHarness.idleUntil(() -> list.getChildCount() == 3);
        assertEquals(View.GONE, state.getVisibility());
    }

    @Test
    public void searchMatchesNamesIgnoringCase() throws Exception {
        final RecyclerView list = startOnAudiences();
        // An uppercase query still finds the lowercase name; clearing it brings back all three
        // rows.
        screen.getSearchView().setQuery("MARKET", false);
        AppHarness.idleUntil(() -> list.getChildCount() == 1);
        assertTrue(Drawer.rows(list).get(0).contains("Around the markets"));
        screen.getSearchView().setQuery("", false);
        AppHarness.idleUntil(() -> list.getChildCount() == 3);
    }

    /**
     * Identifies the arrow by the drawable resource Robolectric records it was created from.
     */
    private static int arrow(SortHeaderView header) {
        ImageView icon = header.findViewById(R.id.zad__shv_iv_state);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Each click toggles the header; waiting for the expected first row means the new order is
     * bound before anything is asserted.
     */
    private static void sortBy(SortHeaderView header, final RecyclerView list, final String first) throws Exception {
        header.performClick();
        AppHarness.idleUntil(() -> list.getChildCount() == 3 && Drawer.rows(list).get(0).contains(first));
    }

    /**
     * The first click on a header sorts ascending, the second descending, and choosing the other
     * header puts the first back to the neutral arrow.
     */
    @Test
    public void headersSortByIdAndByNameBothWaysOneArrowAtATime() throws Exception {
        RecyclerView list = startOnAudiences();
        SortHeaderView byId = screen.findViewById(R.id.zad__amf_shv_audience_id);
        SortHeaderView byName = screen.findViewById(R.id.zad__amf_shv_audience_name);
        assertEquals(2, byId.getChildCount());

        sortBy(byId, list, "101 |");
        assertTrue(Drawer.rows(list).get(2).startsWith("103 |"));
        assertEquals(R.drawable.zad__ic_arrow_ascending, arrow(byId));
        sortBy(byId, list, "103 |");
        assertEquals(R.drawable.zad__ic_arrow_descending, arrow(byId));

        sortBy(byName, list, "Around the markets");
        assertTrue(Drawer.rows(list).get(2).contains("Women in the two cities"));
        assertEquals(R.drawable.zad__ic_arrow_ascending, arrow(byName));
        assertEquals(R.drawable.zad__ic_arrow_sort_normal, arrow(byId));
        sortBy(byName, list, "Women in the two cities");
        assertTrue(Drawer.rows(list).get(2).contains("Around the markets"));
    }

    /**
     * Writes the lines to a file in the app's cache dir for Drawer.pickFile to hand to the screen.
     */
    private File phoneFile(String name, String lines) throws Exception {
        File file = new File(AppHarness.app().getCacheDir(), name);
        Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Waits until the shown dialog has the audience-name field in its custom view, so no other
     * dialog is taken for the upload dialog.
     */
    private static MaterialDialog uploadDialog() throws Exception {
        AppHarness.idleUntil(() -> Drawer.shownDialog().getCustomView() != null
                && Drawer.shownDialog().getCustomView().findViewById(R.id.zad__pfd_et_audience_name) != null);
        return Drawer.shownDialog();
    }

    @Test
    public void phoneListUploadSavesAnAudienceTheListThenShows() throws Exception {
        final RecyclerView list = startOnAudiences();
        // Four valid lines; the upload dialog is expected to show the count 4.
        Drawer.pickFile(screen, R.id.zad__amf_tv_upload_file, phoneFile("loyal.txt", "0901111111\n0902222222\n0903333333\n0904444444\n"));
        MaterialDialog dialog = uploadDialog();
        assertTrue(Drawer.texts(dialog.getCustomView()).toString(), Drawer.texts(dialog.getCustomView()).contains("4"));
        ((ZadEditText) dialog.getCustomView().findViewById(R.id.zad__pfd_et_audience_name)).setText("Loyal buyers");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 4);
        assertTrue(Drawer.rows(list).toString(), Drawer.rows(list).get(0).contains("Loyal buyers"));
        assertEquals(text(R.string.zad__mess_create_audience_group_success), ShadowToast.getTextOfLatestToast());
        // The new audience is appended last on the server with Type 3 and a Targeting JSON holding
        // the line Total and the file Name.
        JSONObject saved = server.list("audiences").getJSONObject(server.list("audiences").length() - 1);
        assertEquals(3, saved.getInt("Type"));
        assertEquals(4, new JSONObject(saved.getString("Targeting")).getInt("Total"));
        assertEquals("loyal.txt", new JSONObject(saved.getString("Targeting")).getString("Name"));
    }

    @Test
    public void phoneListWithABadLineOrABlankNameIsRefused() throws Exception {
        final RecyclerView list = startOnAudiences();
        // The second line lacks the leading 0, so the whole file is refused with the invalid-list
        // toast and no upload dialog.
        Drawer.pickFile(screen, R.id.zad__amf_tv_upload_file, phoneFile("bad.txt", "0901111111\n901111111\n"));
        AppHarness.idleUntil(() -> text(R.string.zad__mess_phone_list_invalid).equals(ShadowToast.getTextOfLatestToast()));

        Drawer.pickFile(screen, R.id.zad__amf_tv_upload_file, phoneFile("good.txt", "0901111111\n"));
        MaterialDialog dialog = uploadDialog();
        ((ZadEditText) dialog.getCustomView().findViewById(R.id.zad__pfd_et_audience_name)).setText("   ");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.idleFor(100);
        assertEquals(text(R.string.zad__mess_audience_name_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(4, server.list("audiences").length());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void phoneListDownloadsAndOpensThroughTheFileProvider() throws Exception {
        RecyclerView list = startOnAudiences();
        // On a phone-list row the remove view leads to a download confirmation.
        Drawer.row(list, "VIP customers").findViewById(R.id.zad__apt_v_remove).performClick();
        MaterialDialog dialog = Drawer.shownDialog();
        assertEquals(text(R.string.zad__dc_download_phone_list), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        final Intent[] view = new Intent[1];
        // The next started intent is captured inside the wait, as the view intent only starts
        // after the download.
        AppHarness.idleUntil(() -> (view[0] = AppHarness.nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The file goes out as a content URI from the app's provider authority, with read
        // permission granted to the viewer.
        assertEquals("com.ralravel.zaloads.provider", view[0].getData().getAuthority());
        assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The saved name follows the audience name: VIP customers becomes vip_customers.txt in the
        // download folder.
        File saved = new File(StorageManager.getInstance().getDownloadFolder() + "vip_customers.txt");
        assertEquals("0901234567\n0912345678\n0987654321\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void deleteAfterConfirmationRemovesTheAudience() throws Exception {
        final RecyclerView list = startOnAudiences();
        // On a targeting row the edit view opens the delete confirmation that the positive button
        // accepts.
        Drawer.row(list, "Around the markets").findViewById(R.id.zad__alt_v_edit).performClick();
        Drawer.press(DialogAction.POSITIVE);
        AppHarness.idleUntil(() -> list.getChildCount() == 2);
        assertFalse(Drawer.rows(list).toString().contains("Around the markets"));
        assertEquals(text(R.string.zad__mess_delete_audience_success), ShadowToast.getTextOfLatestToast());
        // The delete reaches the server too: id 102 is gone from the stored list, not just from
        // the rows.
        assertFalse(server.list("audiences").toString().contains("\"CustomAudienceId\":102"));
    }

    private AudiencePreviewDialog preview(RecyclerView list, String name, String count) throws Exception {
        // The text the dialog must show once loaded, e.g. the estimate hint with 266,038 filled
        // in.
        final String estimate = String.format(text(R.string.zad__hint_estimate_targeting_audience), count);
        Drawer.row(list, name).findViewById(R.id.zad__alt_v_select).performClick();
        AppHarness.idleFor(10);
        // The preview is a child DialogFragment tagged df; idleFor lets its transaction commit
        // before the lookup.
        final AudiencePreviewDialog dialog = (AudiencePreviewDialog) fragment.getChildFragmentManager().findFragmentByTag("df");
        AppHarness.idleUntil(() -> dialog.getDialog() != null && dialog.getDialog().isShowing()
                && Drawer.texts(dialog.getDialog().getWindow().getDecorView()).toString().contains(estimate));
        return dialog;
    }

    @Test
    public void previewShowsTheTargetingTheEstimateAndTheCircle() throws Exception {
        RecyclerView list = startOnAudiences();
        AudiencePreviewDialog dialog = preview(list, "Women in the two cities", "266,038");
        String shown = Drawer.texts(dialog.getDialog().getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("Women in the two cities"));
        assertTrue(shown, shown.contains("Ha Noi") && shown.contains("Ho Chi Minh"));
        assertTrue(shown, shown.contains("Female"));
        assertTrue(shown, shown.contains("Android, iOS"));
        assertTrue(shown, shown.contains("18 - 35"));
        dialog.dismiss();
        AppHarness.idleFor(10);
        // the row buttons ignore a tap within 2 s of the one before
        Thread.sleep(2100);

        // A location audience: the dialog lists the place and, once the map is ready, draws a
        // circle.
        final AudiencePreviewDialog located = preview(list, "Around the markets", "70,686");
        shown = Drawer.texts(located.getDialog().getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("Ben Thanh Market"));
        // circle is private and set after the map loads, so the wait polls it through reflection.
        final Field circle = AudiencePreviewDialog.class.getDeclaredField("circle");
        circle.setAccessible(true);
        AppHarness.idleUntil(() -> circle.get(located) != null);
        // Circle radius is in metres; a tolerance of 0.0 demands exactly 1500.
        assertEquals(1500.0, ((Circle) circle.get(located)).getRadius(), 0.0);
    }
}
