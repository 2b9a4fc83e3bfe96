package com.azure.android.maps.control.options;

import com.mapbox.mapboxsdk.utils.ColorUtils;

/**
 * Factories that pair a line layer key from Options with a value. Where a property has both a
 * plain and an Expression overload, the overload chosen decides whether the resulting Option
 * reports isValue or isExpression.
 */
public class LineLayerOptions extends Options {

    /**
     * Creates a Line Layer Options object with default values.
     *
     * @return a Line Layer Options object.
     */
    public static Option[] defaults() {
        // Seven defaults, all plain values: butt caps, miter joins, no blur or offset, and a black
        // stroke of width 1 at full opacity. Gradient, filter, source layer and dash array are not
        // set here.
        return new Option[]{
                lineCap("butt"), lineJoin("miter"), lineBlur(0f), lineOffset(0f),
                strokeColor("#000000"), strokeOpacity(1f), strokeWidth(1f)
        };
    }

    /**
     * Creates an option for the line-cap property.
     *
     * @param cap the line cap value.
     * @return a line-cap option.
     */
    public static Option<String> lineCap(String cap) {
        return new Option<>(LINE_CAP, cap);
    }

    /**
     * Creates an option for the line-join property with a string value.
     *
     * @param join the line join value.
     * @return a line-join option.
     */
    public static Option<String> lineJoin(String join) {
        // lineJoin accepts a String or an Expression, while lineCap accepts only a String.
        return new Option<>(LINE_JOIN, join);
    }

    /**
     * Creates an option for the line-join property with an expression value.
     *
     * @param join the line join value.
     * @return a line-join option.
     */
    public static Option<Expression> lineJoin(Expression join) {
        return new Option<>(LINE_JOIN, join);
    }

    /**
     * Creates an option for the line-blur property.
     *
     * @param blur the line blur value.
     * @return a line-blur option.
     */
    public static Option<Float> lineBlur(Float blur) {
        // The boxed Float may be null, which gives an option whose isNull is true and which is
        // neither a value nor an expression.
        return new Option<>(LINE_BLUR, blur);
    }

    /**
     * Creates an option for the line-blur property.
     *
     * @param blur the line blur value.
     * @return a line-blur option.
     */
    public static Option<Expression> lineBlur(Expression blur) {
        return new Option<>(LINE_BLUR, blur);
    }

    /**
     * Creates an option for the line-offset property.
     *
     * @param offset the line offset value.
     * @return a line-offset option.
     */
    public static Option<Float> lineOffset(Float offset) {
        return new Option<>(LINE_OFFSET, offset);
    }

    /**
     * Creates an option for the line-offset property.
     *
     * @param offset the line offset value.
     * @return a line-offset option.
     */
    public static Option<Expression> lineOffset(Expression offset) {
        return new Option<>(LINE_OFFSET, offset);
    }

    /**
     * Creates an option for the stroke-color property with a string value.
     *
     * @param color the stroke color value.
     * @return a stroke-color option.
     */
    public static Option<String> strokeColor(String color) {
        return new Option<>(STROKE_COLOR, color);
    }

    /**
     * Creates an option for the stroke-color property with a integer value.
     *
     * @param color the stroke color value.
     * @return a stroke-color option.
     */
    public static Option<String> strokeColor(int color) {
        // Converts a packed Android color int to a string with ColorUtils, so STROKE_COLOR options
        // only ever hold a String or an Expression, never an Integer.
        return new Option<>(STROKE_COLOR, ColorUtils.colorToRgbaString(color));
    }

    /**
     * Creates an option for the stroke-color property with a expression value.
     *
     * @param color the stroke color value.
     * @return a stroke-color option.
     */
    public static Option<Expression> strokeColor(Expression color) {
        return new Option<>(STROKE_COLOR, color);
    }
    /**
     * Creates an option for the stroke-gradient property.
     *
     * @param strokeGradient the stroke gradient value.
     * @return a stroke-gradient option.
     */
    public static Option<Expression> strokeGradient(Expression strokeGradient) {
        // Accepts only an Expression; there is no plain-value overload.
        return new Option<>(STROKE_GRADIENT, strokeGradient);
    }
    /**
     * Creates an option for the stroke-opacity property.
     *
     * @param opacity the stroke opacity value.
     * @return a stroke-opacity option.
     */
    public static Option<Float> strokeOpacity(Float opacity) {
        return new Option<>(STROKE_OPACITY, opacity);
    }

    /**
     * Creates an option for the stroke-opacity property.
     *
     * @param opacity the stroke opacity value.
     * @return a stroke-opacity option.
     */
    public static Option<Expression> strokeOpacity(Expression opacity) {
        return new Option<>(STROKE_OPACITY, opacity);
    }

    /**
     * Creates an option for the stroke-width property.
     *
     * @param width the stroke width value.
     * @return a stroke-width option.
     */
    public static Option<Float> strokeWidth(Float width) {
        return new Option<>(STROKE_WIDTH, width);
    }

    /**
     * Creates an option for the stroke-width property.
     *
     * @param width the stroke width value.
     * @return a stroke-width option.
     */
    public static Option<Expression> strokeWidth(Expression width) {
        return new Option<>(STROKE_WIDTH, width);
    }

    /**
     * Creates an option for filtering the indicates which GeoJSON feature types to render.
     *
     * @param filter the filter expression.
     * @return a filter option.
     */
    public static Option<Expression> filter(Expression filter) {
        return new Option<>(FILTER, filter);
    }

    /**
     * Creates an option for referencing the tile layer name e.g. geometry, to pull the data from, when using Azure Maps
     * Tilesets.
     *
     * @param layer the source layer name.
     * @return a source layer option.
     */
    public static Option<String> sourceLayer(String layer) {
        return new Option<>(SOURCE_LAYER, layer);
    }

    /**
     * Creates an option for creating dashed lines by specifying the dash sequence, in the format of
     * [dash length, gap length].
     *
     * @param length the dash array length.
     * @return a stroke dash array option.
     */
    public static Option<Float[]> strokeDashArray(Float[] length) {
        // The array is stored as given, without a copy or a length check, so later edits to it
        // show through the option. For example, {4f, 2f} means a dash of 4 and a gap of 2.
        return new Option<>(STROKE_DASH_ARRAY, length);
    }

}
