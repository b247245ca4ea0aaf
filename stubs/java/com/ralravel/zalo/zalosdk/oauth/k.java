// Stand-in for the sign-in SDK's session manager (names as the app calls them). The session (user
// id + oauth code) is kept in SharedPreferences; login signs in the user id given by the system
// property zads.user (1 when unset; "none" fails).
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class k {
    private static final String TAG = "SignInSdk";
    private static final String PREFS = "signin_session";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_OAUTH_CODE = "oauth_code";

    private static final int ERROR_NO_SESSION = -1001;
    private static final int ERROR_LOGIN_REFUSED = -1002;

    /** Set by ZaloSDKApplication.onCreate. */
    public static k b;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    k(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Session check: answers on the main thread from the stored session.
     */
    public void a(final i callback) {
        SharedPreferences prefs = prefs();
        final long userId = prefs.getLong(KEY_USER_ID, 0);
        final String oauthCode = prefs.getString(KEY_OAUTH_CODE, null);
        final boolean valid = userId != 0 && oauthCode != null && oauthCode.length() != 0;
        deliver(callback, valid, valid ? 0 : ERROR_NO_SESSION, valid ? userId : 0, valid ? oauthCode : null);
    }

    /**
     * Signs in the user id of the system property zads.user (1 when unset), keeps the session and
     * answers on the main thread. The value "none", or one that is no user id, answers
     * ERROR_LOGIN_REFUSED and keeps no session.
     */
    public void login(Activity activity, final i callback) {
        String value = System.getProperty("zads.user");
        long userId = 0;
        if (value == null || value.trim().length() == 0) {
            userId = 1;
        } else if (!"none".equals(value.trim())) {
            try {
                userId = Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                userId = 0;
            }
        }
        if (userId <= 0) {
            Log.i(TAG, "login refused for zads.user=" + value);
            deliver(callback, false, ERROR_LOGIN_REFUSED, 0, null);
            return;
        }
        String oauthCode = UUID.randomUUID().toString().replace("-", "");
        prefs().edit().putLong(KEY_USER_ID, userId).putString(KEY_OAUTH_CODE, oauthCode).commit();
        Log.i(TAG, "login user " + userId);
        deliver(callback, true, 0, userId, oauthCode);
    }

    /**
     * Activity results of the SDK's own login screens. The stand-in's login opens none, so a
     * result is only logged.
     */
    public void a(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "activity result " + requestCode + "/" + resultCode + " is not the SDK's");
    }

    /**
     * Logout: clears the session.
     */
    public void b() {
        prefs().edit().clear().commit();
        Log.i(TAG, "logout");
    }

    private void deliver(final i callback, final boolean validated, final int errorCode, final long userId, final String oauthCode) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.a(validated, errorCode, userId, oauthCode);
            }
        });
    }
}
