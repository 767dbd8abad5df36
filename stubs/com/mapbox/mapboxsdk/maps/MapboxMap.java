// Stand-in for the Mapbox Android SDK's MapboxMap (the SDK renders natively and can't run here):
// keeps the camera, style, listeners and location component the app sets. setStyle loads the style
// (its JSON read on a worker thread) and then reports it on the main looper, as the real map does
// asynchronously. queryRenderedFeatures returns the point features of the named (visible) layers'
// GeoJSON sources drawn within 20 dp of the point, nearest first, clustered sources giving their
// clusters at the current zoom; layer filters are not evaluated.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    private static final double MAX_ZOOM = 25.5;
    private static final float QUERY_RADIUS_DP = 20;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMoveListener> moveListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> styleCallbacks = new ArrayList<>();
    /**
     * One empty detector is handed to every move callback, whereas the SDK's detector carries the
     * gesture's focal point and moved distances.
     */
    private final MoveGestureDetector moveGestureDetector = new MoveGestureDetector();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private double minZoom;
    private Style style;
    private boolean styleLoaded;

    MapboxMap(MapView view) {
        this.view = view;
        this.projection = new Projection(this, view);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        moveTo(cameraPosition);
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.getCameraPosition(this));
    }

    /** Moves at once; there is no animation to wait for. */
    public void animateCamera(CameraUpdate update) {
        moveTo(update.getCameraPosition(this));
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style newStyle = new Style(builder);
        style = newStyle;
        styleLoaded = false;
        new Thread(() -> {
            newStyle.load();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (style != newStyle) {
                    return;
                }
                styleLoaded = true;
                callback.onStyleLoaded(newStyle);
                List<Style.OnStyleLoaded> waiting = new ArrayList<>(styleCallbacks);
                styleCallbacks.clear();
                for (Style.OnStyleLoaded waiter : waiting) {
                    waiter.onStyleLoaded(newStyle);
                }
            });
        }).start();
    }

    /** The style once it has loaded, else null. */
    public Style getStyle() {
        return styleLoaded ? style : null;
    }

    public void getStyle(Style.OnStyleLoaded callback) {
        if (styleLoaded) {
            callback.onStyleLoaded(style);
        } else {
            styleCallbacks.add(callback);
        }
    }

    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        List<Float> distances = new ArrayList<>();
        Style current = getStyle();
        if (current == null) {
            return found;
        }
        float radius = QUERY_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        // With no layer ids nothing is searched and the list comes back empty; the Mapbox SDK
        // queries every layer when none are named.
        for (String layerId : layerIds) {
            Layer layer = current.getLayer(layerId);
            if (layer == null || Property.NONE.equals(layer.getVisibility().value)) {
                continue;
            }
            Source source = current.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).renderedFeatures(cameraPosition.zoom)) {
                if (!(feature.geometry() instanceof Point)) {
                    continue;
                }
                Point point = (Point) feature.geometry();
                PointF screen = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                float distance = (float) Math.hypot(screen.x - coordinates.x, screen.y - coordinates.y);
                if (distance <= radius) {
                    int index = 0;
                    while (index < distances.size() && distances.get(index) <= distance) {
                        index++;
                    }
                    found.add(index, feature);
                    distances.add(index, distance);
                }
            }
        }
        return found;
    }

    private void moveTo(CameraPosition position) {
        // Clamps only the zoom and keeps the target as given, whereas the Mapbox map limits the
        // camera's latitude to its Mercator range.
        cameraPosition = new CameraPosition(position.target, Math.max(minZoom, Math.min(MAX_ZOOM, position.zoom)));
    }

    /** A tap on the MapView: the click listeners in turn until one consumes it. */
    boolean onTap(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(point)) {
                return true;
            }
        }
        return false;
    }

    /** A drag on the MapView: 0 begins, 1 moves the camera by dx, dy pixels, 2 ends. */
    void onDrag(int phase, float dx, float dy) {
        if (phase == 1) {
            double perDegree = projection.pixelsPerDegree(cameraPosition.zoom);
            moveTo(new CameraPosition(new LatLng(cameraPosition.target.getLatitude() + dy / perDegree,
                    cameraPosition.target.getLongitude() - dx / perDegree), cameraPosition.zoom));
        }
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            if (phase == 0) {
                listener.onMoveBegin(moveGestureDetector);
            } else if (phase == 1) {
                listener.onMove(moveGestureDetector);
            } else {
                listener.onMoveEnd(moveGestureDetector);
            }
        }
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }
}
