// Stand-in for fused location's LocationCallback (fused location needs the Play services app and
// can't run here).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
