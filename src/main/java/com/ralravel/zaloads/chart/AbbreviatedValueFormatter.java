/*
 * Formats positive chart values as short text with a k, m, b or t suffix taken from an
 * engineering-notation rendering; zero and negative values become empty text.
 */
package com.ralravel.zaloads.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;
import java.util.Locale;

public class AbbreviatedValueFormatter extends ValueFormatter {

    private static String[] SUFFIXES = {"", "k", "m", "b", "t"};

    private String unit = "";
    private DecimalFormat format;

    public AbbreviatedValueFormatter() {
        this.format = new DecimalFormat("###E00");
    }

    private String abbreviate(double value) {
        String formatted = format.format(value);
        // the last two characters hold the engineering exponent
        int lastDigit = Character.getNumericValue(formatted.charAt(formatted.length() - 1));
        int secondLastDigit = Character.getNumericValue(formatted.charAt(formatted.length() - 2));
        String exponentText = "" + secondLastDigit + lastDigit;
        int exponent = Integer.valueOf(exponentText).intValue();
        // The exponent is a multiple of three, so dividing by 3 picks the suffix: exponent 06
        // gives index 2, "m".
        int suffixIndex = exponent / 3;

        // Values below 1, or below a thousand, keep two decimals in US format, e.g. 512 becomes
        // "512.00".
        if (suffixIndex == 0 || value < 1) {
            return String.format(Locale.US, "%.2f", value);
        }

        String str_result = formatted.replaceAll("E[0-9][0-9]", SUFFIXES[suffixIndex]);

        // drop the digit before the suffix until the text is short enough
        while (str_result.length() > 5 || str_result.matches("[0-9]+\\.[a-z]")) {
            str_result = str_result.substring(0, str_result.length() - 2) + str_result.substring(str_result.length() - 1);
        }
        return str_result;
    }

    @Override
    public String getFormattedValue(float value) {
        return value > 0 ? abbreviate(value) + unit : "";
    }
}
