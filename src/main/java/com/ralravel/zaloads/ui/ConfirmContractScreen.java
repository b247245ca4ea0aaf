/*
 * Shows a remote contract-confirmation page in an AdWebView and waits for that page to navigate to
 * a custom completion URL. onCreate attaches the layout, then calls initDialogs and then
 * setWebViewListener, because the listener is attached to the view that initDialogs finds. When
 * the completion URL is intercepted, the user is sent to CampaignListingScreen with the activities
 * above it cleared. The toolbar home button instead offers an exit dialog, and confirming it
 * broadcasts a forced logout.
 */
package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.AdWebView;
import com.ralravel.zaloads.util.Logger;

public class ConfirmContractScreen extends BaseActivity {

    private static final String TAG = ConfirmContractScreen.class.getSimpleName();

    // Views
    private AdWebView webView = null;

    private void initDialogs() {
        try {
            // Any exception while finding or configuring the view is swallowed, so the screen
            // still opens with whatever setup was reached.
            webView = (AdWebView) findViewById(R.id.zad__ccs_web_view);
            webView.setDisableTouch(false);
            // Interception is switched on here; navigations reach onUrlOverride below, which is
            // where the completion URL is detected.
            webView.setInterceptUrls(true);

            webView.loadUrl("https://ads.adplatform.example/AppRedirect/ContractConfirm");

            webView.initChromeClient();
        } catch (Exception e) {
        }
    }

    private void setWebViewListener() {
        webView.setOnWebViewLoadingListener(new AdWebView.WebViewLoadingListener() {
            @Override
            public void onLoadingProgress() {

            }

            @Override
            public void onReceivedError2(String desc) {

            }

            @Override
            public void onPageFinished2() {

            }

            @Override
            public void onUrlOverride(String url) {
                // Only an exact match of the completion URL ends the flow; any other intercepted
                // URL is ignored.
                if (url.equals("zads://submit_contract_done")) {
                    Intent intent = new Intent(ConfirmContractScreen.this, CampaignListingScreen.class);
                    // With CLEAR_TOP, if CampaignListingScreen is already in the task, everything
                    // above it is removed; finish() closes this screen in either case.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onConsoleMessage2(String desc) {
                Logger.log(TAG, desc);
            }
        });
    }

    private void showExitDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.zad__dl_info)
                .content(R.string.zad__dc_confirm_exit)
                .positiveText(R.string.zad__btn_exit)
                .negativeText(R.string.zad__btn_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog Dialog, DialogAction which) {
                        // Confirming exit broadcasts a forced logout through UserProfileManager
                        // before this screen closes.
                        UserProfileManager.getInstance().sendForceLogOutBroadcast();
                        finish();
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog Dialog, DialogAction which) {

            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.zad__pt_confirm_contract);

        addChildLayout(R.layout.zad__activity_confirm_contract);

        initActionBar();

        initDialogs();

        setWebViewListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The home arrow opens the exit dialog instead of navigating back; the method
                // returns false for every item.
                showExitDialog();
            }
        }
        return false;
    }
}
