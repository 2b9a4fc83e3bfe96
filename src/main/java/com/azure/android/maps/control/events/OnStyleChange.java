package com.azure.android.maps.control.events;

/**
 * Event handler for style change event.<br>
 * Event fired when map style is changed.
 */
public interface OnStyleChange extends MapEvent {

    /**
     * Called after the style changes; the new style is not passed.
     */
    void onStyleChange();

}
