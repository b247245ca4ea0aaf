package com.ralravel.zaloads.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ralravel.zaloads.app.AppController;

public class SignatureUtil {
    private static final String TAG = "SignatureUtil";

    /**
     * The request signature for a session secret: the MD5 hex of it, "" for a blank secret.
     */
    public static String sign(String sessionSecret) {
        if (sessionSecret == null || sessionSecret.trim().length() == 0) {
            return "";
        }
        String sig = StorageUtils.md5(sessionSecret);
        return sig == null ? "" : sig;
    }

    /**
     * True when the installed package carries at least one signing certificate.
     */
    public static boolean isValid() {
        try {
            Context context = AppController.getInstance().getAppContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return info.signatures != null && info.signatures.length > 0;
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return false;
    }
}
