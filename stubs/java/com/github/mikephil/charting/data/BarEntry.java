// Stand-in for MPAndroidChart's BarEntry (no registry here serves MPAndroidChart): one bar, plain or
// stacked.
package com.github.mikephil.charting.data;

public class BarEntry {
    private final float x;
    private final float y;
    private final float[] yVals;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
        this.yVals = null;
    }

    /** A stacked bar; its y is the sum of the values. */
    public BarEntry(float x, float[] vals) {
        this.x = x;
        this.yVals = vals;
        float sum = 0f;
        if (vals != null) {
            for (float value : vals) {
                sum += value;
            }
        }
        this.y = sum;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** The stack values, null for a plain bar. */
    public float[] getYVals() {
        return yVals;
    }
}
