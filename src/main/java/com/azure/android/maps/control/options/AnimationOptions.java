package com.azure.android.maps.control.options;

/**
 * Camera animation options.
 */
public class AnimationOptions extends Options {
    /**
     * The map starts with a 1000 ms duration, used by "ease" and "fly".
     */
    public static Option[] defaults() {
        return new Option[]{new Option<>(DURATION, 1000)};
    }

    /**
     * "ease" and "fly" animate the camera; any other type jumps.
     */
    public static Option<String> animationType(String type) {
        return new Option<>(TYPE, type);
    }
}
