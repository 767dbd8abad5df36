// Stand-in for the Mapbox Android SDK's GeoJsonOptions (the SDK renders natively and can't run
// here): the clustering options of a GeoJsonSource (real defaults: radius 50, max zoom 14).
package com.mapbox.mapboxsdk.style.sources;

public class GeoJsonOptions {
    boolean cluster;
    int clusterMaxZoom = 14;
    int clusterRadius = 50;

    public GeoJsonOptions withCluster(boolean cluster) {
        this.cluster = cluster;
        return this;
    }

    public GeoJsonOptions withClusterMaxZoom(int clusterMaxZoom) {
        this.clusterMaxZoom = clusterMaxZoom;
        return this;
    }

    public GeoJsonOptions withClusterRadius(int clusterRadius) {
        this.clusterRadius = clusterRadius;
        return this;
    }
}
