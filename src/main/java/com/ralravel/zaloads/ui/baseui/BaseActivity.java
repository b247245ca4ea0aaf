/*
 * Base for screens that put their layout under a shared toolbar and show a modal loading dialog.
 * onCreate registers a receiver for the cancel-loading broadcast, and onDestroy unregisters it and
 * dismisses the dialog, so subclasses must call super in both to keep that pairing. A title can be
 * set before or after setContentLayout, because it is kept in toolbarTitle and applied when
 * addChildLayout creates the toolbar. The loading dialog is built once and then reused; only its
 * message changes between shows.
 */
package com.ralravel.zaloads.ui.baseui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.Logger;

/**
 * Screens with the app's toolbar above a child layout, a loading dialog, and a receiver for
 * CANCEL_LOADING_DIALOG that closes that dialog.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    protected Toolbar toolbar;

    private CharSequence toolbarTitle;
    private MaterialDialog loadingDialog;

    /**
     * Each screen registered with this receiver hides its own loading dialog when the broadcast
     * arrives.
     */
    private final BroadcastReceiver cancelLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver also stays active while
        // the screen is in the background.
        registerReceiver(cancelLoadingReceiver, new IntentFilter("com.ralravel.zaloads.CANCEL_LOADING_DIALOG"));
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it means the failure is only logged and the rest of the teardown
        // still runs.
        try {
            unregisterReceiver(cancelLoadingReceiver);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        // Dismissing the dialog before super.onDestroy keeps a shown dialog from staying attached
        // to the window of the screen being destroyed.
        hideLoadingDialog();
        super.onDestroy();
    }

    /**
     * Puts the layout under the toolbar, which becomes the action bar with home as up.
     */
    public void addChildLayout(int layoutRes) {
        // setContentView replaces any earlier content, so a second call rebuilds the toolbar and
        // drops the first child layout.
        setContentView(R.layout.zad__activity_base);
        ViewGroup container = (ViewGroup) findViewById(R.id.zad__base_container);
        LayoutInflater.from(this).inflate(layoutRes, container, true);
        toolbar = (Toolbar) findViewById(R.id.zad__base_toolbar);
        // A title stored by setActionBarTitle before the toolbar existed is applied here; with a
        // null title the toolbar keeps its default.
        if (toolbarTitle != null) {
            toolbar.setTitle(toolbarTitle);
        }
        // The toolbar must be made the support action bar first, because initActionBar reads it
        // back through getSupportActionBar.
        setSupportActionBar(toolbar);
        initActionBar();
    }

    public void setContentLayout(int layoutRes) {
        addChildLayout(layoutRes);
    }

    public void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * May be called before the layout is added; the title is then applied when it is.
     */
    public void setToolbarTitle(int titleRes) {
        setActionBarTitle(getString(titleRes));
    }

    public void setActionBarTitle(int titleRes) {
        setActionBarTitle(getString(titleRes));
    }

    public void setActionBarTitle(String title) {
        // The stored title lets addChildLayout apply it later when the toolbar does not exist yet;
        // setTitle also sets the activity's own title.
        toolbarTitle = title;
        setTitle(title);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow that initActionBar enables goes through onBackPressed, so a subclass that
        // overrides Back handles the arrow the same way.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks before leaving the screen; OK finishes it.
     */
    public void showConfirmDialog(String message) {
        new MaterialDialog.Builder(this)
                .content(message)
                .positiveText(R.string.zad__btn_ok)
                .negativeText(R.string.zad__btn_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    public void showLoadingDialog() {
        showLoadingDialog(getString(R.string.zad__mess_loading));
    }

    public void showLoadingDialog(String message) {
        try {
            // Showing a dialog on a screen that is closing is skipped, and any other failure is
            // only logged.
            if (isFinishing()) {
                return;
            }
            // The first call builds a non-cancelable indeterminate progress dialog; later calls
            // reuse it and only replace the message.
            if (loadingDialog == null) {
                loadingDialog = new MaterialDialog.Builder(this)
                        .content(message)
                        .progress(true, 0)
                        .cancelable(false)
                        .build();
            } else {
                loadingDialog.setContent(message);
            }
            loadingDialog.show();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void hideLoadingDialog() {
        try {
            // Does nothing when no dialog has been built yet or it is already hidden.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void dismissLoadingDialog() {
        hideLoadingDialog();
    }
}
