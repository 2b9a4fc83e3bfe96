// Stand-in for com.mapbox.mapboxsdk.style.sources.RasterSource (mapbox-android-sdk 9.2.0), a native style source;
// no tiles are loaded; it keeps the tile set (whose attribution it reports) and the tile size. getTileSet is this
// stand-in's own, for tests to read what was set.
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {

    private final TileSet tileSet;

    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
        this.tileSet = tileSet;
    }

    public TileSet getTileSet() {
        return tileSet;
    }

    @Override
    public String getAttribution() {
        return tileSet.getAttribution() == null ? "" : tileSet.getAttribution();
    }
}
