package com.azure.android.maps.control.events;

import com.azure.android.maps.control.Source;

/**
 * Event handler for source added event.<br>
 * Event fired when a source is added to the map.
 */
public interface OnSourceAdded extends MapEvent {

    /**
     * Receives the source instance that was added to the map.
     */
    void onSourceAdded(Source source);

}
