// Stand-in for com.mapbox.mapboxsdk.style.sources.VectorSource (mapbox-android-sdk 9.2.0), a native style source:
// it keeps the url or the tile set (whose attribution it reports); no tiles are loaded, so it has no features.
// getTileSet is this stand-in's own, for tests to read what was set.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

public class VectorSource extends Source {
    private String url;
    private TileSet tileSet;

    public VectorSource(String id, String url) {
        super(id);
        this.url = url;
    }

    public VectorSource(String id, TileSet tileSet) {
        super(id);
        this.tileSet = tileSet;
    }

    public TileSet getTileSet() {
        return tileSet;
    }

    @Override
    public String getAttribution() {
        return tileSet == null || tileSet.getAttribution() == null ? "" : tileSet.getAttribution();
    }

    public List<Feature> querySourceFeatures(String[] sourceLayerIds, Expression filter) {
        return new ArrayList<>();
    }

    public String getUrl() {
        return url;
    }
}
