// Stand-in for MPAndroidChart's IDataSet (no registry here serves MPAndroidChart).
package com.github.mikephil.charting.interfaces.datasets;

public interface IDataSet {

    void setDrawValues(boolean enabled);
}
