// Stand-in for Google Maps' OnMapReadyCallback (Google Maps needs the Play services app and can't
// run here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
