// Stand-in for the sign-in SDK's screen helper (no registry here serves the SDK).
package com.ralravel.zalo.zalosdk.common.utils;

import android.content.Context;

public class ScreenUtils {

    /** A tablet is a screen whose smallest width is at least 600dp. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
