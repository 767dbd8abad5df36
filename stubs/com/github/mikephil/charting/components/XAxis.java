// Stand-in for MPAndroidChart's XAxis (MPAndroidChart is not served by any registry here): keeps its
// position and grid colour; the stand-in draws no dashed lines.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
    private XAxisPosition position = XAxisPosition.TOP;
    private int gridColor;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void disableAxisLineDashedLine() {
    }

    public void disableGridDashedLine() {
    }

    public enum XAxisPosition {
        TOP, BOTTOM
    }
}
