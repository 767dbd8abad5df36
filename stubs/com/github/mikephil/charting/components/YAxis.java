// Stand-in for MPAndroidChart's YAxis (MPAndroidChart is not served by any registry here): the stand-in
// doesn't scale its axes, so the minimum stays 0.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
    public float getAxisMinimum() {
        return 0f;
    }
}
