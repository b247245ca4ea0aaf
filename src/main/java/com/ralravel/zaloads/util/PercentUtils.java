/*
 * Computes ratios and percentages of two longs, rounded to two decimals, along with their display
 * strings. A zero denominator gives 0, "0" or "-". Exceptions are logged and the default is
 * returned.
 */
package com.ralravel.zaloads.util;

import java.util.Locale;

public class PercentUtils {
    private static final String TAG = "g";

    public static double roundTo2Decimals(double val) {
        double rslt = 0;
        if (val != 0) {
            try {
                // Rounds by formatting to two decimals in Locale.US, so the decimal separator is a
                // dot that Double.valueOf can parse, then parses it back: 33.3333 becomes "33.33"
                // and then 33.33.
                rslt = Double.valueOf(String.format(Locale.US, "%.2f", val));
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return rslt;
    }

    public static String formatPercent(long numerator, long denominator) {
        String rslt = "0.00";
        try {
            if (denominator != 0) {
                // A float prints as, e.g., "33.33" or "50.0". The dash is returned when the
                // denominator is 0; a computed zero prints as "0.0" and is returned as it is.
                rslt = String.valueOf(percentFloat(numerator, denominator));
            }
            // if maintain _ or - for UI
            if (rslt.equals("0.00")) {
                rslt = "-";
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return rslt;
    }

    // default return 0.00f
    public static float percentFloat(long numerator, long denominator) {
        float rslt = 0f;
        if (denominator != 0) {
            // Multiplying by 1.0 first forces floating-point division, e.g. 1 of 3 gives 33.333…
            // and rounds to 33.33.
            double percent = 1.0 * numerator / denominator * 100;
            try {
                rslt = (float) roundTo2Decimals(percent);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }

        return rslt;
    }

    public static String formatPercentFloat(long numerator, long denominator) {
        String rslt = "0.00";
        try {
            if (denominator != 0) {
                rslt = String.valueOf(ratioFloat(numerator, denominator));
            }
            // if maintain _ or - for UI
            if (rslt.equals("0.00")) {
                rslt = "-";
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return rslt;
    }

    // default return float "0" (numerator/denominator) - up to 2 decimals
    public static float ratioFloat(long numerator, long denominator) {
        float rslt = 0f;
        if (denominator != 0) {
            double ratio = 1.0 * numerator / denominator;
            try {
                rslt = (float) roundTo2Decimals(ratio);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return rslt;
    }

    // default return string "0"
    public static String formatRatio(long numerator, long denominator) {
        String rslt = "0";
        if (denominator != 0) {
            try {
                double ratio = 1.0 * numerator / denominator;
                // Math.round rounds halves up, e.g. 5/2 = 2.5 gives "3" and -5/2 = -2.5 gives
                // "-2".
                rslt = String.format(Locale.US, "%s", String.valueOf(Math.round(ratio)));
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return rslt;
    }
}
