// Stand-in for MPAndroidChart's BarData (no registry here serves MPAndroidChart): the data sets of a
// bar chart, their bar width and their value range (recomputed by notifyDataChanged).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<IBarDataSet> dataSets;
    private float barWidth = 0.85f;
    private boolean highlightEnabled = true;
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    public BarData(IBarDataSet... dataSets) {
        this(new ArrayList<IBarDataSet>(Arrays.asList(dataSets)));
    }

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<IBarDataSet>();
        calcMinMax();
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public IBarDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** In x units. */
    public void setBarWidth(float width) {
        this.barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (IBarDataSet set : dataSets) {
            if (set instanceof BarDataSet) {
                ((BarDataSet) set).setValueFormatter(formatter);
            }
        }
    }

    public void setValueTextSize(float size) {
        for (IBarDataSet set : dataSets) {
            if (set instanceof BarDataSet) {
                ((BarDataSet) set).setValueTextSize(size);
            }
        }
    }

    public void setDrawValues(boolean enabled) {
        for (IBarDataSet set : dataSets) {
            set.setDrawValues(enabled);
        }
    }

    /**
     * Only stored here and never read; MPAndroidChart's ChartData passes this flag on to each of
     * its data sets instead.
     */
    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    /** Recomputes the value range after the sets' entries changed. */
    public void notifyDataChanged() {
        calcMinMax();
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    /** The lowest bar end (a stack's negative values summed); 0 without entries. */
    public float getYMin() {
        return yMin;
    }

    /** The highest bar end (a stack's positive values summed); 0 without entries. */
    public float getYMax() {
        return yMax;
    }

    /**
     * Empty data, or data with no BarDataSet, gives 0 for all four bounds here, while
     * MPAndroidChart leaves its minimum at Float.MAX_VALUE and its maximum at -Float.MAX_VALUE;
     * sets that are not BarDataSet are skipped.
     */
    private void calcMinMax() {
        boolean any = false;
        xMin = xMax = yMin = yMax = 0f;
        for (IBarDataSet set : dataSets) {
            if (!(set instanceof BarDataSet)) {
                continue;
            }
            for (BarEntry entry : ((BarDataSet) set).getEntries()) {
                float low;
                float high;
                float[] vals = entry.getYVals();
                if (vals == null) {
                    low = high = entry.getY();
                } else {
                    low = 0f;
                    high = 0f;
                    for (float value : vals) {
                        if (value < 0f) {
                            low += value;
                        } else {
                            high += value;
                        }
                    }
                }
                if (!any) {
                    xMin = xMax = entry.getX();
                    yMin = low;
                    yMax = high;
                    any = true;
                } else {
                    xMin = Math.min(xMin, entry.getX());
                    xMax = Math.max(xMax, entry.getX());
                    yMin = Math.min(yMin, low);
                    yMax = Math.max(yMax, high);
                }
            }
        }
    }
}
