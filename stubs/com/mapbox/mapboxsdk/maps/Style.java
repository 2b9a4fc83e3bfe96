// Stand-in for com.mapbox.mapboxsdk.maps.Style (mapbox-android-sdk 9.2.0), which lives in the native map: it keeps
// the style's uri, the sources, layers (in drawing order, bottom first), images and light handed to it, starting
// with those of the style document it was loaded from: vector and raster sources (tile set with tiles, zoom range
// and attribution), geojson sources with inline data, and the layers of the kinds the stand-in has (fill, line,
// symbol, circle, heatmap, fill-extrusion, raster) with their source layer, zoom range and visibility; other
// layers of the document (such as the background) are not kept.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.light.Light;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paint, filter and layout properties other than visibility are not read from the document's
 * layers here, while the real style applies all of them.
 */
public class Style {
    private final String uri;
    private final List<Source> sources = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Light light = new Light();

    Style(Builder builder, JsonObject document) {
        uri = builder.uri;
        if (document == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : document.getAsJsonObject("sources").entrySet()) {
            JsonObject source = entry.getValue().getAsJsonObject();
            String type = source.get("type").getAsString();
            if (type.equals("geojson")) {
                GeoJsonSource geoJson = new GeoJsonSource(entry.getKey(), new GeoJsonOptions());
                geoJson.setGeoJson(FeatureCollection.fromJson(source.get("data").toString()));
                sources.add(geoJson);
            } else if (type.equals("vector") || type.equals("raster")) {
                List<String> tiles = new ArrayList<>();
                source.getAsJsonArray("tiles").forEach(tile -> tiles.add(tile.getAsString()));
                TileSet tileSet = new TileSet("2.1.0", tiles.toArray(new String[0]));
                tileSet.setMinZoom(source.has("minzoom") ? source.get("minzoom").getAsFloat() : 0);
                tileSet.setMaxZoom(source.has("maxzoom") ? source.get("maxzoom").getAsFloat() : 22);
                if (source.has("attribution")) {
                    tileSet.setAttribution(source.get("attribution").getAsString());
                }
                sources.add(type.equals("vector") ? new VectorSource(entry.getKey(), tileSet)
                        : new RasterSource(entry.getKey(), tileSet, source.has("tileSize") ? source.get("tileSize").getAsInt() : 512));
            }
        }
        for (JsonElement element : document.getAsJsonArray("layers")) {
            JsonObject json = element.getAsJsonObject();
            String id = json.get("id").getAsString();
            String source = json.has("source") ? json.get("source").getAsString() : null;
            Layer layer;
            switch (json.get("type").getAsString()) {
                case "fill": layer = new FillLayer(id, source); break;
                case "line": layer = new LineLayer(id, source); break;
                case "symbol": layer = new SymbolLayer(id, source); break;
                case "circle": layer = new CircleLayer(id, source); break;
                case "heatmap": layer = new HeatmapLayer(id, source); break;
                case "fill-extrusion": layer = new FillExtrusionLayer(id, source); break;
                case "raster": layer = new RasterLayer(id, source); break;
                default: continue;
            }
            if (json.has("source-layer")) {
                layer.setSourceLayer(json.get("source-layer").getAsString());
            }
            if (json.has("minzoom")) {
                layer.setMinZoom(json.get("minzoom").getAsFloat());
            }
            if (json.has("maxzoom")) {
                layer.setMaxZoom(json.get("maxzoom").getAsFloat());
            }
            if (json.has("layout") && json.getAsJsonObject("layout").has("visibility")) {
                layer.setProperties(PropertyFactory.visibility(json.getAsJsonObject("layout").get("visibility").getAsString()));
            }
            layers.add(layer);
        }
    }

    public String getUri() {
        return uri;
    }

    public List<Source> getSources() {
        return new ArrayList<>(sources);
    }

    public void addSource(Source source) {
        if (getSource(source.getId()) != null) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.add(source);
    }

    public Source getSource(String id) {
        for (Source source : sources) {
            if (source.getId().equals(id)) {
                return source;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) getSource(id);
    }

    /** Fails, as in the real map, while a layer still uses the source. */
    public boolean removeSource(String id) {
        for (Layer layer : layers) {
            if (id.equals(layer.getSourceId())) {
                return false;
            }
        }
        return sources.remove(getSource(id));
    }

    public void addLayer(Layer layer) {
        addLayerBelow(layer, null);
    }

    /** An unknown below id puts the layer on top (the style document's own layers are not kept here). */
    public void addLayerBelow(Layer layer, String below) {
        if (getLayer(layer.getId()) != null) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        Layer anchor = below == null ? null : getLayer(below);
        layers.add(anchor == null ? layers.size() : layers.indexOf(anchor), layer);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(String id) {
        return layers.remove(getLayer(id));
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public Light getLight() {
        return light;
    }

    /**
     * Only a uri can be set here; the real Builder also takes style JSON and sources, layers and
     * images for setStyle to add.
     */
    public static class Builder {
        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        public String getUri() {
            return uri;
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
