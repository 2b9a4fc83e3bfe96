package com.azure.android.maps.control.events;

/**
 * Event handler for camera move started event.<br>
 * Event fired when a camera movement has started.
 */
public interface OnCameraMoveStarted extends MapEvent {

    /**
     * originEvent is an int code telling what started the movement.
     */
    void onCameraMoveStarted(int originEvent);

}
