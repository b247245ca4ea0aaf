/*
 * Shows short toasts on the application context. Every alias ends in showToast(String), which
 * skips blank text and logs any failure.
 */
package com.ralravel.zaloads.util;

import android.content.Context;
import android.widget.Toast;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.app.AppController;

public class ToastUtils {
    private static final String TAG = "ToastUtils";

    public static void showToast(String message) {
        try {
            // Null or whitespace-only text shows nothing.
            if (message == null || message.trim().length() == 0) {
                return;
            }
            Context context = AppController.getInstance().getAppContext();
            // Failures, such as a call from a thread without a Looper, are logged rather than
            // thrown.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public static void showToast(int resId) {
        try {
            // An unknown resource id throws inside getString and is logged here.
            showToast(AppController.getInstance().getAppContext().getString(resId));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public static void show(String message) { showToast(message); }
    public static void show(int resId) { showToast(resId); }
    public static void showText(String message) { showToast(message); }
    public static void showToastText(String message) { showToast(message); }
    public static void showMessage(int resId) { showToast(resId); }
    public static void showRes(int resId) { showToast(resId); }

    /**
     * Called without arguments, showMessage shows the no-connection message, unlike
     * showMessage(int).
     */
    public static void showMessage() { showNoConnectionToast(); }

    public static void showNoConnectionToast() {
        showToast(R.string.zad__mess_no_connection);
    }
}
