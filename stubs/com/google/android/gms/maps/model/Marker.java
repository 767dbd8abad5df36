// Stand-in for Google Maps' Marker (Google Maps needs the Play services app and can't run here): a
// marker added to the stand-in GoogleMap, with its snippet.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private String snippet;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
