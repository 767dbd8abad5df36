// Stand-in for the Mapbox Android SDK's layer Property constants (the SDK renders natively and
// can't run here).
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
    public static final String VISIBLE = "visible";
    public static final String NONE = "none";
    public static final String LINE_CAP_SQUARE = "square";
    public static final String LINE_JOIN_BEVEL = "bevel";

    private Property() {
    }
}
