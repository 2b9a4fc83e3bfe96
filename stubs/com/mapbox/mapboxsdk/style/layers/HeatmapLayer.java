// Stand-in for com.mapbox.mapboxsdk.style.layers.HeatmapLayer (mapbox-android-sdk 9.2.0), a native style layer;
// everything it keeps is in the Layer stand-in.
package com.mapbox.mapboxsdk.style.layers;

public class HeatmapLayer extends Layer {

    public HeatmapLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
