// Stand-in for the Mapbox Android SDK's GeoJsonSource (the SDK renders natively and can't run
// here): keeps its features. A clustered source groups, at each whole zoom up to clusterMaxZoom,
// the points lying within clusterRadius dp of a group's first point (in a linear 512 dp x 2^zoom
// world); a group of two or more is drawn as one cluster feature at the group's centroid with
// "cluster" = true, "cluster_id", "point_count" and "point_count_abbreviated", and
// getClusterLeaves hands back the group's points.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {
    /** A cluster_id is zoom * ZOOM_FACTOR + the group's index at that zoom. */
    private static final int ZOOM_FACTOR = 100000;

    private final GeoJsonOptions options;
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        this(id, null, null);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        this(id, features, null);
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        super(id);
        this.options = options;
        setGeoJson(features);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection != null ? featureCollection.features() : null;
        features = list != null ? new ArrayList<>(list) : Collections.emptyList();
    }

    /** The source's features; the filter is not evaluated. */
    public List<Feature> querySourceFeatures(Expression filter) {
        return new ArrayList<>(features);
    }

    public FeatureCollection getClusterLeaves(Feature cluster, long limit, long offset) {
        List<Feature> leaves = new ArrayList<>();
        Number clusterId = cluster.getNumberProperty("cluster_id");
        if (clusterId != null && options != null) {
            List<List<Feature>> groups = groups(clusterId.intValue() / ZOOM_FACTOR);
            int index = clusterId.intValue() % ZOOM_FACTOR;
            if (index < groups.size()) {
                List<Feature> group = groups.get(index);
                leaves.addAll(group.subList((int) Math.min(offset, group.size()), (int) Math.min(offset + limit, group.size())));
            }
        }
        return FeatureCollection.fromFeatures(leaves);
    }

    /** Stand-in helper: the features as drawn at a zoom, clusters in place of grouped points. */
    public List<Feature> renderedFeatures(double zoom) {
        int level = (int) Math.floor(zoom);
        if (options == null || !options.cluster || level > options.clusterMaxZoom) {
            return new ArrayList<>(features);
        }
        List<Feature> rendered = new ArrayList<>();
        for (Feature feature : features) {
            if (!(feature.geometry() instanceof Point)) {
                rendered.add(feature);
            }
        }
        List<List<Feature>> groups = groups(level);
        for (int i = 0; i < groups.size(); i++) {
            List<Feature> group = groups.get(i);
            if (group.size() == 1) {
                rendered.add(group.get(0));
                continue;
            }
            double lat = 0, lon = 0;
            for (Feature leaf : group) {
                lat += ((Point) leaf.geometry()).latitude() / group.size();
                lon += ((Point) leaf.geometry()).longitude() / group.size();
            }
            Feature cluster = Feature.fromGeometry(Point.fromLngLat(lon, lat));
            cluster.addBooleanProperty("cluster", true);
            cluster.addNumberProperty("cluster_id", level * ZOOM_FACTOR + i);
            cluster.addNumberProperty("point_count", group.size());
            cluster.addStringProperty("point_count_abbreviated", group.size() >= 1000 ? (group.size() / 1000) + "k" : String.valueOf(group.size()));
            rendered.add(cluster);
        }
        return rendered;
    }

    private List<List<Feature>> groups(int level) {
        double perDegree = 512 * Math.pow(2, level) / 360;
        List<List<Feature>> groups = new ArrayList<>();
        List<Point> seeds = new ArrayList<>();
        for (Feature feature : features) {
            if (!(feature.geometry() instanceof Point)) {
                continue;
            }
            Point point = (Point) feature.geometry();
            int found = -1;
            for (int i = 0; i < seeds.size() && found < 0; i++) {
                if (Math.hypot(point.longitude() - seeds.get(i).longitude(), point.latitude() - seeds.get(i).latitude()) * perDegree <= options.clusterRadius) {
                    found = i;
                }
            }
            if (found < 0) {
                seeds.add(point);
                groups.add(new ArrayList<>());
                found = groups.size() - 1;
            }
            groups.get(found).add(feature);
        }
        return groups;
    }
}
