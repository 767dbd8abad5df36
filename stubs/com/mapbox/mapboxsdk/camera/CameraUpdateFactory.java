// Stand-in for the Mapbox Android SDK's CameraUpdateFactory (the SDK renders natively and can't run
// here): moves to a point and zoom, or fits bounds inside the padded map through the stand-in's
// plain linear projection (Projection.pixelsPerDegree).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Projection;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return map -> new CameraPosition(latLng, zoom);
    }

    /** Moves the centre to latLng at the current zoom; the padding is not modelled. */
    public static CameraUpdate newLatLngPadding(LatLng latLng, double left, double top, double right, double bottom) {
        return map -> new CameraPosition(latLng, map.getCameraPosition().zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, padding, padding, padding, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        return map -> {
            Projection projection = map.getProjection();
            double width = Math.max(1, projection.getWidth() - paddingLeft - paddingRight);
            double height = Math.max(1, projection.getHeight() - paddingTop - paddingBottom);
            double spanLon = bounds.getLonEast() - bounds.getLonWest();
            double spanLat = bounds.getLatNorth() - bounds.getLatSouth();
            double zoom = map.getCameraPosition().zoom;
            if (spanLon > 0 || spanLat > 0) {
                double perDegree = Math.min(spanLon > 0 ? width / spanLon : Double.MAX_VALUE,
                        spanLat > 0 ? height / spanLat : Double.MAX_VALUE);
                zoom = Math.log(perDegree / projection.pixelsPerDegree(0)) / Math.log(2);
            }
            // The bounds' centre sits in the middle of the padded area, off the map's centre.
            double perDegree = projection.pixelsPerDegree(zoom);
            LatLng center = bounds.getCenter();
            return new CameraPosition(new LatLng(center.getLatitude() + (paddingTop - paddingBottom) / 2.0 / perDegree,
                    center.getLongitude() - (paddingLeft - paddingRight) / 2.0 / perDegree), zoom);
        };
    }
}
