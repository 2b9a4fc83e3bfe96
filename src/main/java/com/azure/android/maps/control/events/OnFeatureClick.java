package com.azure.android.maps.control.events;

import com.mapbox.geojson.Feature;

import java.util.List;

/**
 * Event handler for feature click event.<br>
 * Event fired when user clicks on features.
 */
public interface OnFeatureClick extends MapEvent {

    /**
     * Receives the clicked features as a list of GeoJSON features.
     */
    boolean onFeatureClick(List<Feature> features);

}
