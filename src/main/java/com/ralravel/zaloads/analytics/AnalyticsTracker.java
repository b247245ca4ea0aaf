/*
 * Sends app usage events to Firebase Analytics. Each event name is a fixed prefix plus the
 * caller's arguments, and each event gets an empty Bundle of parameters. Login failures go instead
 * through the `m` and `b_2` classes. getInstance keeps one shared instance in a static field, but
 * the public constructor can still build extra instances that are not stored there. Every Firebase
 * call first checks that firebaseAnalytics is not null.
 */
package com.ralravel.zaloads.analytics;

import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.a.b_2;
import com.crashlytics.android.a.m;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    private Context context = null;
    private FirebaseAnalytics firebaseAnalytics = null;
    /**
     * Set only by the first getInstance call; calling the constructor directly leaves it
     * untouched.
     */
    private static AnalyticsTracker instance;

    public AnalyticsTracker(Context context) {
        this.context = context;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
    }

    /**
     * The context is used only on the first call; later calls return the stored instance and
     * ignore their argument.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }

        return instance;
    }

    public void logLoginError(int error) {
        m event = new m("user_login_failed");
        // The key carries the code as well as the value, e.g. error 3 gives key "ERROR_CODE_3"
        // with value 3.
        event.a("ERROR_CODE_" + error, error);
        b_2.c().a(event);
    }

    public void logEvent(String eventName) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, new Bundle());
        }
    }

    public void logCreateEvent(String objectType, String objectId) {
        if (firebaseAnalytics != null) {
            // Arguments are joined with underscores, e.g. ("campaign", "42") logs
            // "create_campaign_42".
            firebaseAnalytics.logEvent("create_" + objectType + "_" + objectId, new Bundle());
        }
    }

    public void logCampaignState(boolean isPause) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(isPause ? "pause_campaign" : "resume_campaign" , new Bundle());
        }
    }

    public void setUserId(String userId) { 
        // Null, empty or whitespace-only ids are ignored, so any user id set earlier stays in
        // place.
        if (firebaseAnalytics != null && userId != null && userId.trim().length() != 0) {
            firebaseAnalytics.setUserId(userId);
        }
    }

    public void logModifyEvent(String objectType, String objectId) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("modify_" + objectType + "_" + objectId, new Bundle());
        }
    }

    public void logClickEvent(String objectType, String buttonId) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("click_" + objectType + "_" + buttonId, new Bundle());
        }
    }

}
