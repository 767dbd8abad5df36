// Stand-in for the Mapbox Android SDK's OfflineRegion (the SDK downloads tiles natively and can't
// run here): a region's definition and metadata. Setting the download state ACTIVE reports, on the
// next main-looper turn, a complete status to the observer: every tile of the definition's bounds
// and zoom range counted as one resource, all of them done; nothing is downloaded.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * No onError and no mapboxTileCountLimitExceeded ever reach the observer, and the delete
 * callback's onError is never called, however large the region; the SDK reports failures and its
 * tile limit through them.
 */
public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final long id;
    private final OfflineTilePyramidRegionDefinition definition;
    private final byte[] metadata;
    private OfflineRegionObserver observer;
    private int state = STATE_INACTIVE;

    OfflineRegion(OfflineManager manager, long id, OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
    }

    long getID() {
        return id;
    }

    public OfflineTilePyramidRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        this.state = state;
        if (state == STATE_ACTIVE) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (this.state == STATE_ACTIVE && observer != null) {
                    // The SDK also counts style, sprite and glyph resources, not only tiles, and
                    // it sends a series of statuses while downloading, where this sends one.
                    long tiles = tileCount();
                    observer.onStatusChanged(new OfflineRegionStatus(STATE_ACTIVE, tiles, tiles, true));
                }
            });
        }
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        manager.remove(this);
        new Handler(Looper.getMainLooper()).post(callback::onDelete);
    }

    private long tileCount() {
        LatLngBounds bounds = definition.getBounds();
        long count = 0;
        for (int zoom = (int) Math.ceil(definition.getMinZoom()); zoom <= (int) Math.floor(definition.getMaxZoom()); zoom++) {
            long n = 1L << zoom;
            long columns = tileX(bounds.getLonEast(), n) - tileX(bounds.getLonWest(), n) + 1;
            long rows = tileY(bounds.getLatSouth(), n) - tileY(bounds.getLatNorth(), n) + 1;
            count += columns * rows;
        }
        return count;
    }

    private static long tileX(double lon, long n) {
        return Math.min(n - 1, (long) Math.floor((lon + 180) / 360 * n));
    }

    private static long tileY(double lat, long n) {
        double rad = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
        return Math.min(n - 1, (long) Math.floor((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * n));
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
