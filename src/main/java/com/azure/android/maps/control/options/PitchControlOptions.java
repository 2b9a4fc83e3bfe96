package com.azure.android.maps.control.options;

/**
 * Represents the set of properties employed to define the GL map pitch control.
 */
public class PitchControlOptions extends Options {
    /**
     * Creates a Pitch Control Options object with default values.
     *
     * @return a Pitch Control Options object.
     */
    public static Option[] defaults() {
        // Each pitch step is 10 degrees, compared with 15 for rotation, and the control uses the
        // "light" style.
        return new Option[]{
                pitchDegreesDelta(10f), controlStyle("light")
        };
    }

    /**
     * Creates an option for the degrees to pitch the map by.
     *
     * @param pitch the pitch degrees delta.
     * @return a pitch degrees delta option.
     */
    public static Option<Float> pitchDegreesDelta(Float pitch) {
        return new Option<>(PITCH_DEGREE_DELTA, pitch);
    }

    /**
     * Creates an option for the style of the control.
     *
     * @param controlStyle the control style value.
     * @return a control style option.
     */
    public static Option<String> controlStyle(String controlStyle) {
        // Shares the CONTROL_STYLE key with RotationControlOptions. The value is not checked
        // against "auto", "light" or "dark".
        return new Option<>(CONTROL_STYLE, controlStyle);
    }
}
