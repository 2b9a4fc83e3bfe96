// Stand-in for com.mapbox.mapboxsdk.style.sources.RasterSource (mapbox-android-sdk 9.2.0), a native style source;
// no tiles are loaded, so only its id is kept.
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {

    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
    }
}
