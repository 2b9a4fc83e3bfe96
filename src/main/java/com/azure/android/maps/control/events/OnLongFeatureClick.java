package com.azure.android.maps.control.events;

import com.mapbox.geojson.Feature;

import java.util.List;

/**
 * Event handler for long feature click event.<br>
 * Event fired when user long-clicks on features.
 */
public interface OnLongFeatureClick extends MapEvent {

    /**
     * Receives the long-clicked features as a list of GeoJSON features.
     */
    boolean onLongFeatureClick(List<Feature> features);

}
