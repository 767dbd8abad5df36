// Stand-in for Google Maps' GoogleMapOptions (Google Maps needs the Play services app and can't run
// here): the stand-in map looks the same in lite mode.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions liteMode(boolean enabled) {
        return this;
    }
}
