package com.azure.android.maps.control.events;

/**
 * Event handler for scale event.<br>
 * Event fired on a scale gesture on map.
 */
public interface OnScale extends MapEvent {

    /**
     * Called on a scale gesture; no scale factor is passed.
     */
    void onScale();

}
