package com.azure.android.maps.control.events;

/**
 * Event handler for fling event.<br>
 * Event fired on a fling gesture on map.
 */
public interface OnFling extends MapEvent {

    /**
     * Called on a fling gesture; no gesture details are passed.
     */
    void onFling();

}
