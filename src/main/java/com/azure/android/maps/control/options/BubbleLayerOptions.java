/*
 * Default fill color, radius, stroke color and stroke width for a bubble layer; radius and stroke
 * width are Float values.
 */
package com.azure.android.maps.control.options;

/**
 * Bubble layer options.
 */
public class BubbleLayerOptions extends Options {
    public static Option[] defaults() {
        return new Option[]{
                new Option<>(BUBBLE_COLOR, "#1A73AA"), new Option<>(BUBBLE_RADIUS, 8f),
                new Option<>(BUBBLE_STROKE_COLOR, "#FFFFFF"), new Option<>(BUBBLE_STROKE_WIDTH, 2f)
        };
    }
}
