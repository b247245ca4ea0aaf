// Stand-in for MPAndroidChart's IBarDataSet (no registry here serves MPAndroidChart).
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet extends IDataSet {
}
