// Stand-in for fused location's FusedLocationProviderClient (fused location needs the Play services
// app and can't run here): requestLocationUpdates reports, on the given looper, Android
// LocationManager's last known location (GPS, then network, then passive provider) as a
// LocationResult, then the location's availability.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Location location = lastKnownLocation();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(() -> {
            if (location != null) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
            callback.onLocationAvailability(new LocationAvailability(location != null));
        });
        return Tasks.forResult(null);
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException e) {
                return null;
            }
        }
        return null;
    }
}
