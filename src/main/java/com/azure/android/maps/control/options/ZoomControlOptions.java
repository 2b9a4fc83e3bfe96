/*
 * Factories for the zoom control's step size and style; the defaults are a 1.0 zoom step and the
 * "light" style.
 */
package com.azure.android.maps.control.options;

public class ZoomControlOptions extends Options {
    public static Option<Float> zoomDelta(Float zoomDelta) {
        return new Option<Float>("zoomDelta", zoomDelta);
    }

    public static Option<String> controlStyle(@ZoomControlStyle String style) {
        return new Option<String>("controlStyle", style);
    }

    public static Option[] defaults() {
        return new Option[]{
            zoomDelta(1.0f),
            controlStyle("light")
        };
    }
}
