package com.azure.android.maps.control.events;

/**
 * Event handler for click event.<br>
 * Event fired when user clicks anywhere on map.
 */
public interface OnClick extends MapEvent {

    /**
     * Latitude comes first here, unlike Position's longitude-first constructor.
     */
    boolean onClick(double latitude, double longitude);

}
