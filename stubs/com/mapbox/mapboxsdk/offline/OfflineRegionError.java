// Stand-in for the Mapbox Android SDK's OfflineRegionError (the SDK renders natively and can't run
// here). The stand-in never fails a download, so nothing creates one.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {
    private final String reason;
    private final String message;

    private OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
