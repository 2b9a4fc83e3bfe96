package com.azure.android.maps.control.options;

public class RotationControlOptions extends Options {
    /**
     * Creates a Rotation Control Options object with default values.
     *
     * @return a Rotation Control Options object.
     */
    public static Option[] defaults() {
        // Each rotation step is 15 degrees, compared with 10 for pitch.
        return new Option[]{
                rotationDegreesDelta(15.f), controlStyle("light")
        };
    }

    /**
     * Creates an option for the degrees to rotate the map by.
     *
     * @param rotate the rotation degrees delta.
     * @return an rotate degrees delta option.
     */
    public static Option<Float> rotationDegreesDelta(Float rotate) {
        // The key string is "rotateDegreesDelta", with the plural "Degrees".
        return new Option<>(ROTATE_DEGREE_DELTA, rotate);
    }

    /**
     * Creates an option for the style of the control.
     *
     * @param controlStyle the control style value.
     * @return a control style option.
     */
    public static Option<String> controlStyle(String controlStyle) {
        return new Option<>(CONTROL_STYLE, controlStyle);
    }
}
