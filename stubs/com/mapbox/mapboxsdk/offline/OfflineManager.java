// Stand-in for the Mapbox Android SDK's OfflineManager (the SDK keeps its offline database natively
// and can't run here): keeps the offline regions in memory and in SharedPreferences
// ("mapbox_offline_regions": each region's id, style URL, bounds, zoom range, pixel ratio and
// metadata), so they outlive a restart of the app. Callbacks come on the next main-looper turn.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Neither callback's onError is ever called here, whereas the SDK reports failures to list or
 * create regions through it.
 */
public class OfflineManager {
    private static final String PREFERENCES = "mapbox_offline_regions";
    private static final String KEY = "regions";
    private static OfflineManager instance;

    private final Context context;
    private final List<OfflineRegion> regions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private OfflineManager(Context context) {
        this.context = context;
        try {
            JSONArray stored = new JSONArray(preferences().getString(KEY, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject region = stored.getJSONObject(i);
                OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                        region.optString("styleURL", null),
                        LatLngBounds.from(region.getDouble("north"), region.getDouble("east"), region.getDouble("south"), region.getDouble("west")),
                        region.getDouble("minZoom"), region.getDouble("maxZoom"), (float) region.getDouble("pixelRatio"));
                regions.add(new OfflineRegion(this, region.getLong("id"), definition, Base64.decode(region.getString("metadata"), Base64.NO_WRAP)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Unreadable offline regions", e);
        }
    }

    /** One manager per application (a new application, as in a new test, starts from the stored regions). */
    public static synchronized OfflineManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new OfflineManager(application);
        }
        return instance;
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] list = regions.toArray(new OfflineRegion[0]);
        handler.post(() -> callback.onList(list));
    }

    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        long id = 1;
        for (OfflineRegion region : regions) {
            id = Math.max(id, region.getID() + 1);
        }
        OfflineRegion region = new OfflineRegion(this, id, definition, metadata);
        regions.add(region);
        save();
        handler.post(() -> callback.onCreate(region));
    }

    void remove(OfflineRegion region) {
        regions.remove(region);
        save();
    }

    private void save() {
        JSONArray stored = new JSONArray();
        try {
            for (OfflineRegion region : regions) {
                OfflineTilePyramidRegionDefinition definition = region.getDefinition();
                LatLngBounds bounds = definition.getBounds();
                stored.put(new JSONObject()
                        .put("id", region.getID())
                        .put("styleURL", definition.getStyleURL())
                        .put("north", bounds.getLatNorth()).put("east", bounds.getLonEast())
                        .put("south", bounds.getLatSouth()).put("west", bounds.getLonWest())
                        .put("minZoom", definition.getMinZoom()).put("maxZoom", definition.getMaxZoom())
                        .put("pixelRatio", definition.getPixelRatio())
                        .put("metadata", Base64.encodeToString(region.getMetadata(), Base64.NO_WRAP)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Unwritable offline region", e);
        }
        preferences().edit().putString(KEY, stored.toString()).apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
