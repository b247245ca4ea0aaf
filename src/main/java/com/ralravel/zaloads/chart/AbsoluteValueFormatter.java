/*
 * Formats chart values as their magnitude with thousands grouping and up to two decimals, so
 * -1234.5 shows as "1,234.5" under a comma-grouping locale.
 */
package com.ralravel.zaloads.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public class AbsoluteValueFormatter extends ValueFormatter {

    private DecimalFormat format;

    public AbsoluteValueFormatter() {
        this.format = new DecimalFormat("###,###,###,###.##");
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(Math.abs(value));
    }
}
