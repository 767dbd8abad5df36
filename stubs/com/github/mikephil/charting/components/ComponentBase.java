// Stand-in for MPAndroidChart's ComponentBase (MPAndroidChart is not served by any registry here): the
// on/off switch shared by the chart's parts.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
