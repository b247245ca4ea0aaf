package com.ralravel.zaloads.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adview.FileManagerFragment;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.SlideShowScreen;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.util.StorageManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/** The file manager of the drawer: list and pages, search, upload, rename, delete, open. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private StandInServer server;
    private CampaignListingScreen screen;
    private Fragment fragment;
    private RecyclerView list;

    @After
    public void detach() {
        // The default EventBus outlives a single test, so a fragment left registered would receive
        // events posted by later tests. The null check covers tests that fail before the fragment
        // opens.
        if (fragment != null && EventBus.getDefault().isRegistered(fragment)) {
            EventBus.getDefault().unregister(fragment);
        }
    }

    /**
     * Resolves a string resource, so assertions compare against the app's own texts.
     */
    private static String text(int id) {
        return AppHarness.app().getString(id);
    }

    /** Adds files of account 1 to the server's state, ids from the given one. */
    private void addFiles(int count, long firstId) throws Exception {
        // Each entry has id firstId + i, member "1", name extra_<id>.txt, creation time 1722400000
        // + id, and the Base64 of "x" as content. For example, addFiles(22, 10) adds ids 10 to 31,
        // the last one named extra_31.txt.
        for (int i = 0; i < count; i++) {
            long id = firstId + i;
            server.list("files").put(new JSONObject().put("Id", id).put("MemberId", "1").put("Name", "extra_" + id + ".txt")
                    .put("Url", "/files/" + id + "/extra_" + id + ".txt").put("Created", 1722400000 + id)
                    .put("Content", Base64.getEncoder().encodeToString("x".getBytes(StandardCharsets.UTF_8))));
        }
    }

    private void startOnFiles(int extraFiles, final int rows) throws Exception {
        server = AppHarness.server();
        // The extra files go in before the screen starts, so the first page request already
        // includes them.
        addFiles(extraFiles, 10);
        screen = AppHarness.startSignedIn(1);
        fragment = Drawer.open(screen, R.id.zad__nav_file_manager);
        assertTrue(fragment instanceof FileManagerFragment);
        list = screen.findViewById(R.id.zad__fmf_rv_campaign_list);
        // rows is the size of the first page. The 3 seed files plus 17 extras give 20 rows. With
        // 22 extras, the first page also holds 20 rows although the server has 25 files.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
    }

    private TextView info() {
        return screen.findViewById(R.id.zad__fmf_tv_upload_file_info);
    }

    @Test
    public void listShowsTheAccountsFilesNewestFirstWithBadgesAndThumbnails() throws Exception {
        startOnFiles(0, 3);
        List<String> rows = Drawer.rows(list);
        // Row texts start with the extension badge, then the name. Their order is the newest-first
        // order of the account's seed files.
        assertTrue(rows.toString(), rows.get(0).startsWith(".TXT | customers.txt"));
        assertTrue(rows.toString(), rows.get(1).startsWith(".PDF | price_list.pdf"));
        View image = Drawer.row(list, "shop_front.png").findViewById(R.id.zad__ufi_iv_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // With 3 files the hint keeps its normal text.
        assertEquals(text(R.string.zad__tv_upload_file_info), info().getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndUploadReopensBelowTheQuota() throws Exception {
        // 3 seed files plus 22 extras make 25 files. The first page holds 20, and scrolling to
        // position 19, the last loaded row, fetches the other 5.
        startOnFiles(22, 20);
        list.scrollToPosition(19);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 25);
        // At 25 files the hint turns to the out-of-quota text in chartRed and the upload view is
        // disabled.
        assertEquals(text(R.string.zad__tv_upload_file_out_of_quota), info().getText().toString());
        assertEquals(ContextCompat.getColor(screen, R.color.chartRed), info().getCurrentTextColor());
        final View upload = screen.findViewById(R.id.zad__fmf_tv_upload_file);
        assertFalse(upload.isEnabled());

        // Removing index 4 five times deletes the server's entries that were at positions 4 to 8,
        // without going through the app, so the screen still lists 25 rows.
        for (int i = 0; i < 5; i++) {
            server.list("files").remove(4);
        }
        // Scrolling back brings the extra_31.txt row among the laid-out children that Drawer.row
        // searches.
        list.scrollToPosition(0);
        AppHarness.idleFor(10);
        Drawer.row(list, "extra_31.txt").findViewById(R.id.zad__ufi_v_delete).performClick();
        Drawer.press(DialogAction.POSITIVE);
        // 25 files minus 5 removed directly and 1 deleted through the UI leaves 19 after the
        // reload. That is below the quota, so upload is enabled again.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 19 && list.getChildCount() > 0);
        assertTrue(upload.isEnabled());
        assertEquals(text(R.string.zad__tv_upload_file_info), info().getText().toString());
    }

    @Test
    public void anEmptyPageAfterAFullOneEndsLoadingAndKeepsTheRows() throws Exception {
        // 3 + 17 = 20 files fill the first page exactly. The request for the next page comes back
        // empty.
        startOnFiles(17, 20);
        list.scrollToPosition(19);
        // The idle gives the next-page request time to start. Without it, the isLoading wait could
        // pass before loading even begins.
        AppHarness.idleFor(100);
        AppHarness.idleUntil(() -> !((com.ralravel.zaloads.adapter.UploadedFileAdapter) list.getAdapter()).isLoading());
        // The empty page neither drops nor duplicates the 20 loaded rows.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zad__fmf_swipe_refresh_layout).getVisibility());
    }

    @Test
    public void searchMatchesFileNames() throws Exception {
        startOnFiles(0, 3);
        // The query "PRICE" in capitals finds price_list.pdf, so matching ignores case. submit is
        // false, so the search runs without a submit.
        screen.getSearchView().setQuery("PRICE", false);
        AppHarness.idleUntil(() -> list.getChildCount() == 1);
        assertTrue(Drawer.rows(list).get(0).contains("price_list.pdf"));
    }

    private File file(String name, byte[] content) throws Exception {
        File file = new File(AppHarness.app().getCacheDir(), name);
        // The file is written to the app's cache directory, replacing any earlier file of that
        // name.
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void uploadPreviewsThenStoresTheFileAtTheTopOfTheList() throws Exception {
        startOnFiles(0, 3);
        Drawer.pickFile(screen, R.id.zad__fmf_tv_upload_file, file("menu.docx", "menu of the week".getBytes(StandardCharsets.UTF_8)));
        MaterialDialog preview = Drawer.shownDialog();
        assertEquals(text(R.string.zad__dl_preview_file), preview.getTitleView().getText().toString());
        // The preview dialog shows the file's extension as a capitalised badge, here ".DOCX".
        assertTrue(Drawer.texts(preview.getCustomView()).contains(".DOCX"));
        preview.getActionButton(DialogAction.POSITIVE).performClick();

        // After the preview is confirmed, the list grows from 3 to 4 rows with the new file in the
        // top row.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 4 && Drawer.rows(list).get(0).contains("menu.docx"));
        // The server appends the upload to the end of its list. Decoding the stored Base64 content
        // gives back the bytes that were picked.
        JSONObject stored = server.list("files").getJSONObject(server.list("files").length() - 1);
        assertEquals("menu of the week", new String(Base64.getDecoder().decode(stored.getString("Content")), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadIsRefusedOverTheSizeLimitAndAtTwentyFiles() throws Exception {
        startOnFiles(0, 3);
        File big = new File(AppHarness.app().getCacheDir(), "big.pdf");
        RandomAccessFile sized = new RandomAccessFile(big, "rw");
        // setLength sizes the file to 5,120,001 bytes without writing any content.
        sized.setLength(5120001L);
        sized.close();
        Drawer.pickFile(screen, R.id.zad__fmf_tv_upload_file, big);
        assertEquals(text(R.string.zad__mess_file_size_limit_exceeds_1), ShadowToast.getTextOfLatestToast());
        // The server's list keeps its 4 entries, so the oversized file was never sent.
        assertEquals(4, server.list("files").length());

        // Consumes every intent started by the first screen before a second screen starts in the
        // same test.
        while (AppHarness.nextStarted() != null) {
            AppHarness.idleFor(10);
        }
        // 3 + 17 = 20 files. At that count, tapping upload requests no permission and the hint
        // shows the out-of-quota text.
        startOnFiles(17, 20);
        screen.findViewById(R.id.zad__fmf_tv_upload_file).performClick();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertEquals(text(R.string.zad__tv_upload_file_out_of_quota), info().getText().toString());
    }

    /**
     * Opens the rename dialog of the row, checks that the input is prefilled with the current
     * name, enters the new name and confirms. It returns the dialog so the caller can check
     * whether the dialog stayed open.
     */
    private MaterialDialog rename(String from, String to) throws Exception {
        Drawer.row(list, from).findViewById(R.id.zad__ufi_v_edit).performClick();
        MaterialDialog dialog = Drawer.shownDialog();
        ZadEditText input = dialog.getCustomView().findViewById(R.id.zad__dc_et_input);
        assertEquals(from, input.getText().toString());
        input.setText(to);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.idleFor(10);
        return dialog;
    }

    @Test
    public void renameNeedsThreeCharactersThenRenamesOnTheServer() throws Exception {
        startOnFiles(0, 3);
        // " ab " has 4 characters but only 2 once trimmed. It is refused with the invalid-name
        // toast, and the dialog stays open.
        MaterialDialog dialog = rename("price_list.pdf", " ab ");
        assertEquals(text(R.string.zad__mess_file_name_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // " abc " is accepted and stored as "abc", so the name is trimmed before it is checked and
        // sent.
        rename("price_list.pdf", " abc ");
        AppHarness.idleUntil(() -> Drawer.rows(list).toString().contains("| abc |"));
        assertEquals(text(R.string.zad__mess_update_file_success), ShadowToast.getTextOfLatestToast());
        // The server entry at index 1 is the one whose name changes from price_list.pdf.
        assertEquals("abc", server.list("files").getJSONObject(1).getString("Name"));
    }

    @Test
    public void deleteAfterConfirmationRemovesTheFile() throws Exception {
        startOnFiles(0, 3);
        Drawer.row(list, "customers.txt").findViewById(R.id.zad__ufi_v_delete).performClick();
        Drawer.press(DialogAction.POSITIVE);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(Drawer.rows(list).toString().contains("customers.txt"));
        assertEquals(text(R.string.zad__mess_delete_file_success), ShadowToast.getTextOfLatestToast());
        // The server's list drops from 4 entries to 3.
        assertEquals(3, server.list("files").length());
    }

    @Test
    public void imagesOpenInTheSlideShowOtherFilesDownloadAndOpen() throws Exception {
        startOnFiles(0, 3);
        // Tapping an image row starts SlideShowScreen, which shows the file's name.
        Drawer.row(list, "shop_front.png").performClick();
        Intent slides = AppHarness.nextStarted();
        assertEquals(SlideShowScreen.class.getName(), slides.getComponent().getClassName());
        SlideShowScreen show = (SlideShowScreen) AppHarness.follow(slides);
        AppHarness.idleFor(10);
        assertTrue(Drawer.texts(show.getWindow().getDecorView()).contains("shop_front.png"));

        Drawer.row(list, "price_list.pdf").performClick();
        MaterialDialog dialog = Drawer.shownDialog();
        // A PDF is not previewed. A dialog offers to download it, and the positive button does so.
        assertEquals(text(R.string.zad__dc_not_support_review_file), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The one-element array lets the lambda, which can capture only effectively final locals,
        // hand out the intent it found.
        final Intent[] view = new Intent[1];
        AppHarness.idleUntil(() -> (view[0] = AppHarness.nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // The ACTION_VIEW intent carries the PDF MIME type and a content URI under the app's
        // provider authority.
        assertEquals("com.ralravel.zaloads.provider", view[0].getData().getAuthority());
        File saved = new File(StorageManager.getInstance().getDownloadFolder() + "price_list.pdf");
        // The downloaded file holds exactly the server's seed bytes for price_list.pdf.
        assertEquals("%PDF-1.4\n% price list\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
