package com.azure.android.maps.control.events;

/**
 * Event handler for camera move canceled event.<br>
 * Event fired when a camera movement has been canceled.
 */
public interface OnCameraMoveCanceled extends MapEvent {

    /**
     * Called when a camera movement is canceled; carries no arguments.
     */
    void onCameraMoveCanceled();

}
