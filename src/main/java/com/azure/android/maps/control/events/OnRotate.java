package com.azure.android.maps.control.events;

/**
 * Event handler for rotate event.<br>
 * Event fired when map has rotated.
 */
public interface OnRotate extends MapEvent {

    /**
     * Called after the map rotates; no angle is passed.
     */
    void onRotate();

}
