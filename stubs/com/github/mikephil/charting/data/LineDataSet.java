// Stand-in for MPAndroidChart's LineDataSet (MPAndroidChart is not served by any registry here): keeps its
// entries, label and the styling the app sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final String label;
    private List<Entry> values;
    private int color = 0xFF8CEAFF;
    private float lineWidth = 2.5f;
    private int fillColor = 0xFF8CEAFF;
    private IFillFormatter fillFormatter;
    private boolean drawIcons = true;
    private boolean drawValues = true;
    private boolean drawCircles = true;
    private boolean drawFilled;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values != null ? values : new ArrayList<>();
        this.label = label;
    }

    public List<Entry> getValues() {
        return values;
    }

    /**
     * This only swaps the list, and notifyDataSetChanged below is empty. MPAndroidChart
     * recalculates the set's minimum and maximum when values change.
     */
    public void setValues(List<Entry> values) {
        this.values = values;
    }

    public void notifyDataSetChanged() {
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public IFillFormatter getFillFormatter() {
        return fillFormatter;
    }

    public void setFillFormatter(IFillFormatter formatter) {
        fillFormatter = formatter;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void disableDashedLine() {
    }

    public void disableDashedHighlightLine() {
    }
}
