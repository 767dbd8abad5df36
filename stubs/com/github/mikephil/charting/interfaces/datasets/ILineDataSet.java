// Stand-in for MPAndroidChart's ILineDataSet (MPAndroidChart is not served by any registry here).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
