// Stand-in for MPAndroidChart's IFillFormatter (MPAndroidChart is not served by any registry here): where the
// fill under a line ends. The stand-in chart draws nothing, so nothing asks it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public interface IFillFormatter {
    float getFillLinePosition(ILineDataSet dataSet, LineChart chart);
}
