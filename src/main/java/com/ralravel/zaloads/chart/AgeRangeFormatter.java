/*
 * Maps a chart value to an age-range label by its tens digit: 25 gives index 2, "25-35"; 70 and
 * above, or -10 and below, give empty text.
 */
package com.ralravel.zaloads.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.ralravel.zaloads.util.Logger;

public class AgeRangeFormatter extends ValueFormatter {

    private static final String TAG = "f";

    private static final String[] AGE_RANGES = {"0-18", "18-25", "25-35", "35-45", "45-55", "55-65", "65+"};

    @Override
    public String getFormattedValue(float value) {
        String result = "";
        int index = (int) value;

        try {
            // Integer division truncates toward zero, so every value from -9 up to 9 lands on
            // "0-18".
            index = index / 10;
            if (index >= 0 && index < AGE_RANGES.length) {
                result = AGE_RANGES[index];
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return result;
    }
}
