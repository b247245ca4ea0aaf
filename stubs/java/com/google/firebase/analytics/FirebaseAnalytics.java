// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics; no registry here serves
// it). It logs what it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + (params != null && !params.isEmpty() ? " " + params : ""));
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id " + id);
    }
}
