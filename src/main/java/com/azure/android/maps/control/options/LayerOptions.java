package com.azure.android.maps.control.options;

/**
 * Options common to all layers.
 */
public class LayerOptions extends Options {
    public static Option<Boolean> visible(boolean visible) {
        return new Option<>(VISIBLE, visible);
    }
}
