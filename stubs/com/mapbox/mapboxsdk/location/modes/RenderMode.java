// Stand-in for the Mapbox Android SDK's RenderMode constants (the SDK renders natively and can't
// run here).
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    public static final int NORMAL = 18;
    public static final int COMPASS = 4;

    private RenderMode() {
    }
}
