/*
 * Helpers that drive a CampaignListingScreen in Robolectric the way a user would: open drawer
 * items, pick a file through the permission and chooser steps, press dialog buttons, and switch
 * the emulated network on or off. texts walks a view tree depth-first and keeps only visible,
 * non-empty texts. rows and row build on texts to describe or find the RecyclerView rows that are
 * laid out. Each step that sets off UI work is followed by AppHarness.idleFor or idleUntil, so
 * queued work has run before the caller checks the result.
 */
package com.ralravel.zaloads.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ui.CampaignListingScreen;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Drawer, list, dialog and network steps shared by the audience and file tests. */
final class Drawer {
    /**
     * Only static helpers; never instantiated.
     */
    private Drawer() {
    }

    /** Taps the upload view, grants the storage permission the app asks for, and picks the file. */
    static void pickFile(CampaignListingScreen screen, int uploadView, File file) throws Exception {
        screen.findViewById(uploadView).performClick();
        // The tap must have requested a permission with code 5002. The same code is handed back
        // below, so a screen that used another code would not recognise the result.
        assertEquals(5002, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Granting the permission in the shadow does not notify the screen, so the result callback
        // is called directly with the grant, as the system would deliver it.
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(5002, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHarness.idleFor(10);
        // The chooser is looked up by this fragment tag. If the screen shows it under another tag,
        // the lookup returns null and the assertion fails.
        FileChooserDialog chooser = (FileChooserDialog) screen.getSupportFragmentManager().findFragmentByTag("optional-identifier");
        assertNotNull(chooser);
        // The file is delivered through the screen's selection callback instead of the chooser's
        // own UI. The chooser is then dismissed so it does not stay on top.
        screen.onFileSelection(chooser, file);
        chooser.dismiss();
        AppHarness.idleFor(10);
    }

    /** Picks the drawer item as a user does and waits for the fragment it shows. */
    static Fragment open(CampaignListingScreen screen, int item) throws Exception {
        NavigationView navigation = screen.findViewById(R.id.zad__nav_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        // The idle lets the fragment transaction finish before the container is queried. If no
        // fragment is there yet, the result is null.
        AppHarness.idleFor(800);
        return screen.getSupportFragmentManager().findFragmentById(R.id.zad__mainContainer);
    }

    /** The texts shown inside a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with its whole subtree, so its children are left out
        // even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are dropped, so an index in the result counts only labels that show
        // something.
        if (view instanceof TextView && ((TextView) view).getText().length() != 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts of each shown row. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // getChildCount covers only the rows that are laid out, not every adapter item, so rows
        // that are scrolled away are missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row with texts ".TXT" and "customers.txt" becomes ".TXT | customers.txt", the form
            // the tests match with startsWith and contains.
            rows.add(String.join(" | ", texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** The shown row whose texts contain the text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching runs on the list's toString, so a text can match part of a label, and the
            // first matching child wins.
            if (texts(list.getChildAt(i)).toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + rows(list));
    }

    /** The dialog shown last, once it shows. */
    static MaterialDialog shownDialog() throws Exception {
        // Waits until the latest dialog is both a MaterialDialog and showing. A plain Dialog that
        // appears later keeps the wait going.
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog shown last. */
    static void press(DialogAction action) throws Exception {
        shownDialog().getActionButton(action).performClick();
        AppHarness.idleFor(10);
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static void online() {
        ConnectivityManager cm = (ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network with subtype 0 that is available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
