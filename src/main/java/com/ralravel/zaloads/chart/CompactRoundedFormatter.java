/*
 * Formats positive chart values, rounded to whole numbers, as abbreviated text with a k, m, b or t
 * suffix and a comma as the decimal mark; zero and negative values become empty text.
 */
package com.ralravel.zaloads.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public class CompactRoundedFormatter extends ValueFormatter {

    private static String[] SUFFIXES = {"", "k", "m", "b", "t"};

    private String unit = "";
    private DecimalFormat format;

    public CompactRoundedFormatter() {
        this.format = new DecimalFormat("###E00");
    }

    private String abbreviate(double value) {
        String formatted = format.format(Math.round(value));
        // the last two characters hold the engineering exponent
        int lastDigit = Character.getNumericValue(formatted.charAt(formatted.length() - 1));
        int secondLastDigit = Character.getNumericValue(formatted.charAt(formatted.length() - 2));
        String exponentText = "" + secondLastDigit + lastDigit;
        int exponent = Integer.valueOf(exponentText).intValue();
        // Exponents are multiples of three, so exponent 09 picks index 3, "b".
        int suffixIndex = exponent / 3;

        String compactedValue = formatted.replaceAll("E[0-9][0-9]", SUFFIXES[suffixIndex]).replace(".", ",");

        String[] pieces = compactedValue.split(",");
        if (pieces != null && pieces.length == 2) {
            String decimal = pieces[1];
            // The decimal piece still ends with the suffix letter, so keeping its first two
            // characters and its last turns "1,2345k" into "1,23k".
            if (decimal.length() > 3) {
                decimal = decimal.substring(0, 2) + decimal.substring(decimal.length() - 1);
            }
            compactedValue = pieces[0] + "," + decimal;
        }

        return compactedValue;
    }

    @Override
    public String getFormattedValue(float value) {
        return value > 0 ? abbreviate(value) + unit : "";
    }
}
