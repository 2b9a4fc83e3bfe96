/*
 * Represents a layer that already exists in the native style, known only by its id and the native
 * layer ids it covers; it builds no native layers of its own.
 */
package com.azure.android.maps.control.layer;

import com.azure.android.maps.control.Layer;

public class FundamentalLayer extends Layer {
    private final String[] nativeLayerIds;

    public FundamentalLayer(String id, String[] nativeLayerIds) {
        super(id);
        this.nativeLayerIds = nativeLayerIds;
    }

    @Override
    public String[] _nativeLayerIds() {
        return this.nativeLayerIds;
    }

    @Override
    public com.mapbox.mapboxsdk.style.layers.Layer[] _nativeLayers() {
        // Nothing is created here, so adding this wrapper adds no native layer.
        return new com.mapbox.mapboxsdk.style.layers.Layer[0];
    }
}
