package com.azure.android.maps.control.events;

import com.azure.android.maps.control.Layer;

/**
 * Event handler for layer added event.<br>
 * Event fired when a layer is added to the map.
 */
public interface OnLayerAdded extends MapEvent {

    /**
     * Receives the layer instance that was added to the map.
     */
    void onLayerAdded(Layer layer);

}
