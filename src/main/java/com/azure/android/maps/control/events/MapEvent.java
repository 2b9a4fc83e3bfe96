package com.azure.android.maps.control.events;

/**
 * Interface from which all events should inherit.<br>
 */
public interface MapEvent {

}
