/*
 * Base fragment that owns a non-cancelable, indeterminate loading dialog, built when the fragment
 * attaches and rebuilt from the same builder each time it is shown.
 */
package com.ralravel.zaloads.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;

public abstract class LoadingFragment extends Fragment {

    protected View contentView = null;

    private MaterialDialog loadingDialog = null;
    private MaterialDialog.Builder dialogBuilder = null;

    /**
     * Needs getActivity, so it runs from onAttach. Before attach both fields stay null and the
     * show methods do nothing.
     */
    private void buildLoadingDialog() {
        dialogBuilder = new MaterialDialog.Builder(getActivity())
                .content(R.string.zad__mess_loading_data)
                .progress(true, 0);

        dialogBuilder.cancelable(false);
        loadingDialog = dialogBuilder.build();
    }

    protected void showLoadingDialog(String msg) {
        if (loadingDialog != null && dialogBuilder != null && !loadingDialog.isShowing()) {
            // Blank or null text keeps whatever content the builder already holds, which may be an
            // earlier custom message rather than the default string.
            if (msg != null && msg.trim().length() != 0) {
                dialogBuilder.content(msg);
            }

            // The dialog is rebuilt so a new content string takes effect, and the old dialog
            // instance is replaced.
            loadingDialog = dialogBuilder.build();
            loadingDialog.show();
        }
    }

    protected void reshowDialog() {
        if (loadingDialog != null && dialogBuilder != null && !loadingDialog.isShowing()) {
            loadingDialog = dialogBuilder.build();
            loadingDialog.show();
        }
    }

    protected void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        buildLoadingDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
