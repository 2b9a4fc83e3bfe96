// Stand-in for com.mapbox.mapboxsdk.style.layers.FillLayer (mapbox-android-sdk 9.2.0), a native style layer;
// everything it keeps is in the Layer stand-in.
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {

    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
