package com.azure.android.maps.control.events;

import com.azure.android.maps.control.Source;

/**
 * Event handler for source removed event.<br>
 * Event fired when a source is removed from the map.
 */
public interface OnSourceRemoved extends MapEvent {

    /**
     * Receives the source instance that was removed from the map.
     */
    void onSourceRemoved(Source source);

}
