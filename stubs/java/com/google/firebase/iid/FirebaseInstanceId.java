// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid; no registry here serves it).
// A token is made once on this device and kept until d() deletes it; nothing here throws.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    /** Used when no application context can be found: the token then lives for the process. */
    private String memoryToken;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Same as getInstance(). */
    public static FirebaseInstanceId a() {
        return getInstance();
    }

    public synchronized String getToken() {
        try {
            SharedPreferences prefs = prefs();
            String token = prefs != null ? prefs.getString(KEY_TOKEN, null) : memoryToken;
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                if (prefs != null) {
                    prefs.edit().putString(KEY_TOKEN, token).commit();
                } else {
                    memoryToken = token;
                }
            }
            return token;
        } catch (Exception e) {
            Log.w(TAG, "getToken", e);
            return memoryToken;
        }
    }

    /** Same as getToken(). */
    public String e() {
        return getToken();
    }

    /** Deletes the token; the next getToken() makes a new one. */
    public synchronized void d() {
        try {
            memoryToken = null;
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                prefs.edit().remove(KEY_TOKEN).commit();
            }
        } catch (Exception e) {
            Log.w(TAG, "deleteInstanceId", e);
        }
    }

    private static SharedPreferences prefs() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
