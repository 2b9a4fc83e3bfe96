package com.azure.android.maps.control.events;

/**
 * Event handler for authentication needed event.<br>
 * Event fired when the map needs authentication.
 */
public interface OnAuthenticationNeeded extends MapEvent {

    /**
     * Called without arguments when the map needs authentication.
     */
    void onAuthenticationNeeded();

}
