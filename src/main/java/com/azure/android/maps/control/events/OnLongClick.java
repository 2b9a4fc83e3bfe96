package com.azure.android.maps.control.events;

/**
 * Event handler for long click event.<br>
 * Event fired when user makes long tap anywhere on map.
 */
public interface OnLongClick extends MapEvent {

    /**
     * Latitude comes first here, unlike Position's longitude-first constructor.
     */
    boolean onLongClick(double latitude, double longitude);

}
