// Stand-in for the crash-reporting custom events logger (Answers), named as the app calls it. It
// records each event in the log and never throws.
package com.crashlytics.android.a;

import android.util.Log;

public class b_2 {
    private static final String TAG = "Answers";

    private static b_2 instance;

    public static synchronized b_2 c() {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    public void a(m event) {
        try {
            Log.i(TAG, "event " + event);
        } catch (Exception e) {
            Log.w(TAG, "logCustom", e);
        }
    }
}
