/*
 * Reports whether the active network may be used. Wi-Fi counts when it is connected, and mobile
 * data counts only when it is connected and not roaming. No active network, or any other network
 * type, gives false.
 */
package com.ralravel.zaloads.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {
    public static boolean isNetworkAvailable(Context mContext) {

        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager cmMobile = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return false;
        }

        int networkType = activeNetwork.getType();
        int networkSubtype = activeNetwork.getSubtype();

        // WIFI
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return activeNetwork.isConnected();
        }
        // Mobile network, not counted while roaming
        else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            // Roaming is read from TelephonyManager, so a roaming mobile connection reports false
            // even while connected.
            if (!cmMobile.isNetworkRoaming()) {
                return activeNetwork.isConnected();
            } else {
                return false;
            }
        }
        return false;
    }
}
