/*
 * Formats chart values as whole numbers with thousands grouping, adding the trimmed unit when it
 * is not blank; 1234.6 becomes "1,235" under a comma-grouping locale.
 */
package com.ralravel.zaloads.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public class UnitValueFormatter extends ValueFormatter {
    private String unit = "";
    private DecimalFormat format;

    public UnitValueFormatter() {
        this.format = new DecimalFormat("###,###,###,##0");
    }

    @Override
    public String getFormattedValue(float value) {
        return unit == null || unit.trim().length() == 0 ?
                format.format(value) : format.format(value) + unit.trim();
    }
}
