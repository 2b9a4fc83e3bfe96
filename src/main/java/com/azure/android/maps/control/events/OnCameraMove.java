package com.azure.android.maps.control.events;

/**
 * Event handler for camera move event.<br>
 * Event fired while the map camera is moving.
 */
public interface OnCameraMove extends MapEvent {

    /**
     * Called repeatedly while moving; keep handlers light.
     */
    void onCameraMove();

}
