/*
 * Gives the screen width from the system display metrics and converts dp to pixels without
 * rounding, so 16 dp at density 2.0 is 32.0.
 */
package com.ralravel.zaloads.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class DimensionUtil {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
