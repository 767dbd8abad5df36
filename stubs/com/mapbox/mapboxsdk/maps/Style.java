// Stand-in for the Mapbox Android SDK's Style (the SDK renders natively and can't run here): keeps
// the style URL and the images, sources and layers the app adds, and hands them back. Loading reads
// the style JSON at the URL and adds its layers (id, source, layout visibility); a style that can't
// be read starts with no layers of its own.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {
    private final String uri;
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();

    Style(Builder builder) {
        this.uri = builder.uri;
    }

    /** Stand-in helper: adds the layers of the style JSON at the URL (run off the main thread). */
    void load() {
        try (InputStream in = new URL(uri).openStream()) {
            JSONArray styleLayers = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("layers");
            for (int i = 0; i < styleLayers.length(); i++) {
                JSONObject json = styleLayers.getJSONObject(i);
                Layer layer = new Layer(json.getString("id"), json.optString("source")) {
                };
                JSONObject layout = json.optJSONObject("layout");
                if (layout != null && layout.has("visibility")) {
                    layer.setProperties(new PropertyValue<>("visibility", layout.getString("visibility")));
                }
                layers.add(layer);
            }
        } catch (Exception e) {
            android.util.Log.w("Style", "style not loaded from " + uri + ": " + e);
        }
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void addImage(String name, Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        images.put(name, bitmap);
    }

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) sources.get(id);
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String id) {
        return (T) getLayer(id);
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }
    }
}
