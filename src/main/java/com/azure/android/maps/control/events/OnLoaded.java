package com.azure.android.maps.control.events;

/**
 * Event handler for loaded event.<br>
 * Event fired when the map has loaded.
 */
public interface OnLoaded extends MapEvent {

    /**
     * Called when the map has loaded; receives no arguments.
     */
    void onLoaded();

}
