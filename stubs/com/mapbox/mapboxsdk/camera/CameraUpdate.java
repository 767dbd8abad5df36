// Stand-in for the Mapbox Android SDK's CameraUpdate (the SDK renders natively and can't run here):
// the camera position a move leads to on a given map.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
