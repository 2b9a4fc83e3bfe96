package com.azure.android.maps.control.events;

import com.azure.android.maps.control.Layer;

/**
 * Event handler for layer removed event.<br>
 * Event fired when a layer is removed from the map.
 */
public interface OnLayerRemoved extends MapEvent {

    /**
     * Receives the layer instance that was removed from the map.
     */
    void onLayerRemoved(Layer layer);

}
