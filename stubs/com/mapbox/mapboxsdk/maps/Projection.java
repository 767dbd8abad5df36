// Stand-in for the Mapbox Android SDK's Projection (the SDK renders natively and can't run here):
// a plain linear mapping between LatLng and screen pixels around the camera's target, at
// 512 dp x 2^zoom for 360 degrees on both axes, centred in the MapView (or the screen while the
// view has no size yet).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {
    private final MapboxMap map;
    private final MapView view;

    Projection(MapboxMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double perDegree = pixelsPerDegree(camera.zoom);
        return new PointF((float) (getWidth() / 2.0 + (latLng.getLongitude() - camera.target.getLongitude()) * perDegree),
                (float) (getHeight() / 2.0 - (latLng.getLatitude() - camera.target.getLatitude()) * perDegree));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double perDegree = pixelsPerDegree(camera.zoom);
        return new LatLng(camera.target.getLatitude() - (point.y - getHeight() / 2.0) / perDegree,
                camera.target.getLongitude() + (point.x - getWidth() / 2.0) / perDegree);
    }

    /** Stand-in helper: screen pixels per degree at a zoom. */
    public double pixelsPerDegree(double zoom) {
        return 512 * Math.pow(2, zoom) / 360 * view.getResources().getDisplayMetrics().density;
    }

    /** Stand-in helper: the map's width in pixels. */
    public int getWidth() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    /** Stand-in helper: the map's height in pixels. */
    public int getHeight() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }
}
