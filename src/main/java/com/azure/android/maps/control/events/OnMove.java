package com.azure.android.maps.control.events;

/**
 * Event handler for move event.<br>
 * Event fired when map moves.
 */
public interface OnMove extends MapEvent {

    /**
     * Called when the map moves; receives no position or arguments.
     */
    void onMove();

}
