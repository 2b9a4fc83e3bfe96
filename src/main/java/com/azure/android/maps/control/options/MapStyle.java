package com.azure.android.maps.control.options;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The supported Azure Maps map styles.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface MapStyle {
    /**
     * A blank canvas map style. This map style is used to create a canvas for data visualization with a map that does not show any context
     * information.
     */
    String BLANK = "blank";
    /**
     * A blank canvas map style with labels. This map style is used to create a canvas for data visualization with a map that does not show
     * any context information. However, information such as place names are still visible for site awareness.
     */
    String BLANK_ACCESSIBLE = "blank_accessible";
    /**
     * Grayscale dark map style for use in building a data visualization and does not draw attention away from the data.
     */
    String GRAYSCALE_DARK = "grayscale_dark";
    /**
     * Grayscale light map style for use in building a data visualization and does not draw attention away from the data.
     */
    String GRAYSCALE_LIGHT = "grayscale_light";
    /**
     * High contrast dark map style, which can be used in aerial/satellite imagery to better differentiate roads, borders and labels.
     */
    String HIGH_CONTRAST_DARK = "high_contrast_dark";
    /**
     * High contrast light map style, which can be used in aerial/satellite imagery to better differentiate roads, borders and labels.
     */
    String HIGH_CONTRAST_LIGHT = "high_contrast_light";
    /**
     * The road map style for use with a night color scheme.
     */
    String NIGHT = "night";
    /**
     * A road map style typically used as a base map.
     */
    String ROAD = "road";
    /**
     * A road map with hillshading.
     */
    String ROAD_SHADED_RELIEF = "road_shaded_relief";
    /**
     * Aerial/satellite imagery.
     */
    String SATELLITE = "satellite";
    /**
     * A hybrid map style, which renders roads and labels over the top of imagery.
     */
    String SATELLITE_ROAD_LABELS = "satellite_road_labels";
}
