/*
 * Static helpers over one SharedPreferences file, "zadCacheFile", opened with mode 0.
 * ConfigManager keeps its saved config text, version marker and flags there, and this class also
 * keeps the per-group notification choices in it. Every method catches and logs its own
 * exceptions, so readers fall back to their defaults and the boolean writers report false instead
 * of throwing.
 */
package com.ralravel.zaloads.cache3;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.util.Logger;

public class PrefsCache {

    private static final String TAG = "c";

    public PrefsCache() {
    }

    public static String getCachedString(Context context, String key) {
        String value = null;
        try {
            SharedPreferences preference = context.getSharedPreferences("zadCacheFile", 0);
            // A missing key reads as "", while a failure before this line leaves null, so callers
            // have to check for both.
            value = preference.getString(key, "");
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return value;
    }

    public static void putCachedString(Context context, String key, String value) {
        try {
            SharedPreferences preference = context.getSharedPreferences("zadCacheFile", 0);
            SharedPreferences.Editor editor = preference.edit();
            editor.putString(key, value);
            // commit writes synchronously, but its result is dropped here, so callers cannot tell
            // whether the value was saved.
            editor.commit();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public static boolean getNotifySetting(int groupId) {
        boolean bValue = false;
        try {
            SharedPreferences preference = AppController.getInstance().getAppContext().getSharedPreferences("zadCacheFile", 0);
            // Groups default to enabled: true is returned until setNotifySetting stores false for
            // that group. Example: group 5 uses the key "NOTIFY_SETTING_CACHE_KEY_5".
            bValue = preference.getBoolean("NOTIFY_SETTING_CACHE_KEY_" + groupId, true);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return bValue;
    }

    public static boolean setNotifySetting(int groupId, boolean bValue) {
        boolean bResult = false;
        try {
            bResult = putCachedBoolean("NOTIFY_SETTING_CACHE_KEY_" + groupId, bValue);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return bResult;
    }

    /**
     * Removes every key in the file, not only the config entries, and returns the commit result.
     */
    public static boolean clearAll(Context context) {
        boolean bValue = false;
        try {
            SharedPreferences preference = context.getSharedPreferences("zadCacheFile", 0);
            SharedPreferences.Editor editor = preference.edit();
            editor.clear();
            bValue = editor.commit();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return bValue;
    }

    /**
     * Opens the file through the application context rather than a passed one, so it can be called
     * without a Context. Returns true only when the commit succeeds.
     */
    public static boolean putCachedBoolean(String cacheKey, boolean cacheData) {
        boolean bResult = false;
        try {
            SharedPreferences preference = AppController.getInstance().getAppContext().getSharedPreferences("zadCacheFile", 0);
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean(cacheKey, cacheData);
            bResult = editor.commit();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return bResult;
    }


    public static boolean getCachedBoolean(Context context, String key) {
        boolean bValue = false;
        try {
            SharedPreferences preference = context.getSharedPreferences("zadCacheFile", 0);
            bValue = preference.getBoolean(key, false);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return bValue;
    }
}
