/*
 * Default radius, intensity, opacity and weight for a heat map layer, all given as Float values.
 */
package com.azure.android.maps.control.options;

/**
 * Heat map layer options.
 */
public class HeatMapLayerOptions extends Options {
    public static Option[] defaults() {
        return new Option[]{
                new Option<>(HEATMAP_RADIUS, 20f), new Option<>(HEATMAP_INTENSITY, 1f),
                new Option<>(HEATMAP_OPACITY, 1f), new Option<>(HEATMAP_WEIGHT, 1f)
        };
    }
}
