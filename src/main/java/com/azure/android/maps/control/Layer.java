/*
 * Base for map layers: each has an ID, a random UUID unless one is given. Subclasses supply the
 * native rendering layers, and optionally sources, behind it. The final underscored methods only
 * delegate to those overridable ones.
 */
package com.azure.android.maps.control;

import java.util.UUID;

/**
 * A {@link Layer} represents content that renders to a map.
 */
public abstract class Layer {
    public final String id;

    public Layer() {
        this.id = UUID.randomUUID().toString();
    }

    public Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public abstract String[] _nativeLayerIds();

    public abstract com.mapbox.mapboxsdk.style.layers.Layer[] _nativeLayers();

    /**
     * Defaults to no sources; subclasses that own sources override this and _nativeSources
     * together.
     */
    public String[] _nativeSourceIds() {
        return new String[0];
    }

    public com.mapbox.mapboxsdk.style.sources.Source[] _nativeSources() {
        return new com.mapbox.mapboxsdk.style.sources.Source[0];
    }

    public final String[] _getNativeLayerIds() {
        return _nativeLayerIds();
    }

    public final String[] _getNativeSourceIds() {
        return _nativeSourceIds();
    }

    public final com.mapbox.mapboxsdk.style.layers.Layer[] _buildNativeLayers() {
        return _nativeLayers();
    }

    public final com.mapbox.mapboxsdk.style.sources.Source[] _buildNativeSources() {
        return _nativeSources();
    }
}
