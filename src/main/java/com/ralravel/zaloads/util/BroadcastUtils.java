package com.ralravel.zaloads.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.ralravel.zaloads.app.AppController;

import java.util.List;

public class BroadcastUtils {
    private static final String TAG = "c";

    /**
     * Below O the intent is sent as is. From O on it is copied once per matching receiver and
     * addressed to it explicitly, because these versions do not deliver implicit broadcasts to
     * most manifest-declared receivers. Receivers registered at runtime are not returned by the
     * query, so when no manifest receiver matches, the intent is sent as is for them. Exceptions
     * are logged and swallowed.
     */
    public static void sendBroadcast2(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.sendBroadcast(intent);
            } else {
                List<ResolveInfo> infos = context.getPackageManager().queryBroadcastReceivers(intent, 0);
                for (ResolveInfo info : infos) {
                    Intent explicitIntent = new Intent(intent);
                    explicitIntent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
                    context.sendBroadcast(explicitIntent);
                }
                if (infos.isEmpty()) {
                    context.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.toString());
        }
    }

    /**
     * Same delivery rules as sendBroadcast2, using the application context.
     */
    public static void sendBroadcastFromApp(Intent intent) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                AppController.getInstance().getAppContext().sendBroadcast(intent);
            } else{
                List<ResolveInfo> infos = AppController.getInstance().getAppContext().getPackageManager().queryBroadcastReceivers(intent, 0);
                for (ResolveInfo info : infos) {
                    Intent explicitIntent = new Intent(intent);
                    explicitIntent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
                    AppController.getInstance().getAppContext().sendBroadcast(explicitIntent);
                }
                if (infos.isEmpty()) {
                    AppController.getInstance().getAppContext().sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.toString());
        }
    }
}
