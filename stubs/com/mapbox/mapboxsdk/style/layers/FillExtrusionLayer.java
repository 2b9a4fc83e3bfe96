// Stand-in for com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer (mapbox-android-sdk 9.2.0), a native style layer;
// everything it keeps is in the Layer stand-in.
package com.mapbox.mapboxsdk.style.layers;

public class FillExtrusionLayer extends Layer {

    public FillExtrusionLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
