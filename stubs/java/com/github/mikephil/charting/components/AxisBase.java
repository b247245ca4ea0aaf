// Stand-in for MPAndroidChart's AxisBase (no registry here serves MPAndroidChart): the settings the
// chart reads to place and label an axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

public abstract class AxisBase {
    private static final ValueFormatter PLAIN = new ValueFormatter() {
    };

    private boolean enabled = true;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private float textSize = 10f;
    private boolean customMinimum;
    private boolean customMaximum;
    private float axisMinimum;
    private float axisMaximum;
    private float granularity;
    private int labelCount = 6;
    private boolean forceLabels;
    private boolean centerAxisLabels;
    private ValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    /** In dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setAxisMinimum(float min) {
        this.customMinimum = true;
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.customMaximum = true;
        this.axisMaximum = max;
    }

    /** The smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /** force: exactly count labels, evenly from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = count;
        this.forceLabels = force;
    }

    /** Labels in the middle of the steps instead of on them. */
    public void setCenterAxisLabels(boolean enabled) {
        this.centerAxisLabels = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public float getTextSize() {
        return textSize;
    }

    /** The set minimum, else the data's. */
    public float resolveMinimum(float dataMinimum) {
        return customMinimum ? axisMinimum : dataMinimum;
    }

    /** The set maximum, else the data's. */
    public float resolveMaximum(float dataMaximum) {
        return customMaximum ? axisMaximum : dataMaximum;
    }

    public String getFormattedLabel(float value) {
        return (valueFormatter != null ? valueFormatter : PLAIN).getFormattedValue(value);
    }

    /**
     * Label values in [min, max]: about labelCount of them on round steps (1, 2 or 5 times a power
     * of ten, at least the granularity and a multiple of it when one is set).
     */
    public float[] labelPositions(float min, float max) {
        float range = max - min;
        if (labelCount <= 0 || range <= 0f) {
            return new float[0];
        }
        if (forceLabels) {
            float[] positions = new float[labelCount];
            float step = labelCount > 1 ? range / (labelCount - 1) : 0f;
            for (int n = 0; n < labelCount; n++) {
                positions[n] = min + n * step;
            }
            return positions;
        }
        double raw = range / labelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double residual = raw / magnitude;
        double step = (residual <= 1 ? 1 : residual <= 2 ? 2 : residual <= 5 ? 5 : 10) * magnitude;
        if (granularity > 0f) {
            step = Math.max(granularity, Math.ceil(step / granularity) * granularity);
        }
        double value = Math.ceil(min / step) * step + (centerAxisLabels ? step / 2 : 0);
        ArrayList<Float> list = new ArrayList<>();
        while (value <= max + step * 1e-6) {
            list.add((float) value + 0f);
            value += step;
        }
        float[] positions = new float[list.size()];
        for (int n = 0; n < positions.length; n++) {
            positions[n] = list.get(n);
        }
        return positions;
    }
}
