// Stand-in for MPAndroidChart's HorizontalBarChart (no registry here serves MPAndroidChart): the
// BarChart stand-in with sideways bars (x runs down, values run right).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    boolean isHorizontal() {
        return true;
    }
}
