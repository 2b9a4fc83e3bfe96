package com.azure.android.maps.control.events;

/**
 * Event handler for camera idle event.<br>
 * Event fired when the map camera stops moving.
 */
public interface OnCameraIdle extends MapEvent {

    /**
     * Called once camera movement stops; no camera state is passed.
     */
    void onCameraIdle();

}
