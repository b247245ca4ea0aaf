/*
 * Keeps the access token, session secret and profile JSON in one private SharedPreferences file,
 * each under its own key.
 */
package com.ralravel.zaloads.util;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageHelper {
    private static final String PREFS_NAME = "zaloads_user_storage";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_SESSION_SECRET = "session_secret";
    private static final String KEY_PROFILE_JSON = "profile_json";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveAccessToken(Context context, String value) {
        // apply updates memory at once and writes to disk in the background. Saving null removes
        // the key, so the getter then returns "".
        getPrefs(context).edit().putString(KEY_ACCESS_TOKEN, value).apply();
    }

    public static String getAccessToken(Context context) {
        // An absent key reads as "", never null.
        return getPrefs(context).getString(KEY_ACCESS_TOKEN, "");
    }

    public static void saveSessionSecret(Context context, String value) {
        getPrefs(context).edit().putString(KEY_SESSION_SECRET, value).apply();
    }

    public static String getSessionSecret(Context context) {
        return getPrefs(context).getString(KEY_SESSION_SECRET, "");
    }

    public static void saveProfileJson(Context context, String value) {
        getPrefs(context).edit().putString(KEY_PROFILE_JSON, value).apply();
    }

    public static String getProfileJson(Context context) {
        return getPrefs(context).getString(KEY_PROFILE_JSON, "");
    }

    public static boolean clearAll(Context context) {
        // Unlike the savers, this uses commit: it writes synchronously and returns whether the
        // write succeeded.
        return getPrefs(context).edit().clear().commit();
    }
}
