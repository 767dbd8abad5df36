// Stand-in for the Mapbox Android SDK's LocationComponentActivationOptions (the SDK renders
// natively and can't run here): what a LocationComponent is activated with.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {
    private LocationComponentActivationOptions() {
    }

    public static Builder builder(Context context, Style style) {
        return new Builder();
    }

    public static class Builder {
        Builder() {
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions();
        }
    }
}
