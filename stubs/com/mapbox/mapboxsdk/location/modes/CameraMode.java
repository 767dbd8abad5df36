// Stand-in for the Mapbox Android SDK's CameraMode constants (the SDK renders natively and can't
// run here).
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    public static final int NONE = 8;

    private CameraMode() {
    }
}
