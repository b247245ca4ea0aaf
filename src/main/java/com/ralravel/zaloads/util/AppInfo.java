/*
 * Reads this app's version from the package manager and opens a package's store page.
 */
package com.ralravel.zaloads.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.ralravel.zaloads.app.AppController;

public class AppInfo {
    private static final String TAG = "AppInfo";

    /**
     * Flags 0 fetches only the basic package record; any failure is thrown on to the two getters.
     */
    private static PackageInfo getPackageInfo() throws Exception {
        Context context = AppController.getInstance().getAppContext();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getVersionName() {
        try {
            return getPackageInfo().versionName;
        } catch (Exception e) {
            // Failures are logged and give "" here and 0 in getVersionCode.
            Logger.error(TAG, e);
        }
        return "";
    }

    public static int getVersionCode() {
        try {
            return getPackageInfo().versionCode;
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return 0;
    }

    public static void openStore(Activity activity, String packageName) {
        try {
            // The market scheme goes to an installed store app. When nothing handles it, the web
            // page opens instead, and a failure of that second launch reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
