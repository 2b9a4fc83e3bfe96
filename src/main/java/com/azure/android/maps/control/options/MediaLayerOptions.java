package com.azure.android.maps.control.options;

/**
 * Options for a layer that renders a static image positioned on the map.
 */
public class MediaLayerOptions extends Options {
    /**
     * Creates a Media Layer Options object with default values.
     *
     * @return a Media Layer Options object.
     */
    public static Option[] defaults() {
        // Neutral image adjustments: contrast, saturation and hue rotation are 0, and brightness
        // spans the full range from 0 to 1. Also a 300 ms fade, full opacity and visible. No image
        // URL or coordinates are included.
        return new Option[]{
                contrast(0.f), saturation(0f), fadeDuration(300f),
                hueRotation(0f), maxBrightness(1f), minBrightness(0f), opacity(1f), visible(true)
        };
    }

    /**
     * Creates an option for the contrast value set. The contrast values must be between -1 and 1. A contrast value of -1
     * will result in a totally gray image. A contrast of 0 does not have any impact on the color and has no change. A
     * contrast of 1 will result in high contrast color pixels.
     *
     * @param contrast the contrast value.
     * @return a contrast option.
     */
    public static Option<Float> contrast(Float contrast) {
        // The -1 to 1 range is not checked here; the value is passed through unchanged.
        return new Option<>(CONTRAST, contrast);
    }

    /**
     * Creates an option for the duration in milliseconds of fade in animations when pitching in a media element that is
     * transparent. For instantaneous fading, set to 0. Once the opacity of the image has changed, opacity changed
     * animations back to fully opaque does not take this duration into account and will be instantaneous.
     *
     * @param fadeDuration the fade animation duration.
     * @return a fade duration option.
     */
    public static Option<Float> fadeDuration(Float fadeDuration) {
        return new Option<>(FADE_DURATION, fadeDuration);
    }

    /**
     * Creates an option for the image layer when pitched at an angle by the map. Modify the hue-rotation value to
     * rotate the color hue of an image layer. Once the hue-rotation has been changed, hue-rotation when the map is
     * pitched back to a flat position does not take the fade duration into account and will be instantaneous.
     *
     * @param hueRotation the hue rotation value.
     * @return a hue rotation option.
     */
    public static Option<Float> hueRotation(Float hueRotation) {
        return new Option<>(HUE_ROTATION, hueRotation);
    }

    /**
     * Creates an option for the maximum brightness value set. The max brightness value is used to apply a cut-off upper
     * bound if parts of the image appear too bright.
     *
     * @param maxBrightness the maximum brightness value.
     * @return a maximum brightness option.
     */
    public static Option<Float> maxBrightness(Float maxBrightness) {
        // Nothing here checks that the maximum stays above minBrightness. The defaults are 0 and
        // 1.
        return new Option<>(MAX_BRIGHTNESS, maxBrightness);
    }

    /**
     * Creates an option for the minimum brightness value set. The min brightness value is used to apply a cut-off lower
     * bound if parts of the image appear too dark.
     *
     * @param minBrightness the minimum brightness value.
     * @return a minimum brightness option.
     */
    public static Option<Float> minBrightness(Float minBrightness) {
        return new Option<>(MIN_BRIGHTNESS, minBrightness);
    }

    /**
     * Creates an option for the opacity from 0 to 1, where a value of 0 is completely transparent and a value of 1 is
     * fully opaque.
     *
     * @param opacity the opacity value.
     * @return an opacity option.
     */
    public static Option<Float> opacity(Float opacity) {
        return new Option<>(OPACITY, opacity);
    }

    /**
     * Creates an option for the saturation value set. The saturation values must be between -1 and 1. A saturation of
     * -1 will totally remove all color and result in a grayscale image. A saturation value of 0 does not have any
     * impact on color and has no change. A saturation value of 1 will result in a highly saturated color image.
     *
     * @param saturation the saturation value.
     * @return a saturation option.
     */
    public static Option<Float> saturation(Float saturation) {
        // Like contrast, the -1 to 1 range is not enforced here.
        return new Option<>(SATURATION, saturation);
    }

    /**
     * Creates an option to show or hide the media layer.
     *
     * @param visible the visible flag.
     * @return a visible option.
     */
    public static Option<Boolean> visible(boolean visible) {
        // The primitive parameter is autoboxed, so this option's value is never null.
        return new Option<>(VISIBLE, visible);
    }
}
