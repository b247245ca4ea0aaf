// Stand-in for MPAndroidChart's BarDataSet (no registry here serves MPAndroidChart): bars with their
// colours and value labels.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {
    private static final ValueFormatter PLAIN = new ValueFormatter() {
    };

    private List<BarEntry> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private ValueFormatter valueFormatter;
    /**
     * Starts at 9 here; MPAndroidChart's BaseDataSet starts its value text size at 17.
     */
    private float valueTextSize = 9f;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private boolean drawValues = true;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<BarEntry>();
        this.label = label;
    }

    public void setValues(List<BarEntry> entries) {
        this.entries = entries != null ? entries : new ArrayList<BarEntry>();
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    /** A plain bar takes the colour of its index, a stacked one per stack index (both cycling). */
    public void setColors(int... colors) {
        if (colors != null && colors.length > 0) {
            this.colors = colors;
        }
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        // Without a set formatter, this returns one that prints String.valueOf(value);
        // MPAndroidChart falls back to its DefaultValueFormatter instead.
        return valueFormatter != null ? valueFormatter : PLAIN;
    }

    /** In dp. */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        this.axisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    @Override
    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
