package com.azure.android.maps.control.options;

/**
 * Control options. controlPosition is one of "top-left", "top-right", "bottom-left" and
 * "bottom-right".
 */
public class ControlOptions extends Options {
    public static Option[] defaults() {
        return new Option[]{new Option<>(CONTROL_POSITION, "top-right")};
    }
}
