// Stand-in for com.mapbox.mapboxsdk.style.layers.SymbolLayer (mapbox-android-sdk 9.2.0), a native style layer;
// everything it keeps is in the Layer stand-in.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
