package com.azure.android.maps.control.options;

import com.mapbox.mapboxsdk.utils.ColorUtils;

public class PolygonLayerOptions extends Options {

    /**
     * Creates a Polygon Layer Options object with default values.
     *
     * @return a Polygon Layer Options object.
     */
    public static Option[] defaults() {
        // The (Expression) cast is needed because null matches both fillPattern overloads and the
        // call would be ambiguous. The resulting value is null, so the option is neither a value
        // nor an expression.
        return new Option[]{fillColor("#1A73AA"), fillOpacity(0.5f), fillPattern((Expression) null)};
    }

    /**
     * Creates an option for the fill-opacity property.
     *
     * @param opacity the fill opacity value.
     * @return a fill-opacity option.
     */
    public static Option<Float> fillOpacity(Float opacity) {
        return new Option<>(FILL_OPACITY, opacity);
    }

    /**
     * Creates an option for the fill-opacity property.
     *
     * @param opacity the fill opacity value.
     * @return a fill-opacity option.
     */
    public static Option<Expression> fillOpacity(Expression opacity) {
        return new Option<>(FILL_OPACITY, opacity);
    }

    /**
     * Creates an option for the fill-color property with a string value.
     *
     * @param color the fill color value.
     * @return a fill-color option.
     */
    public static Option<String> fillColor(String color) {
        return new Option<>(FILL_COLOR, color);
    }

    /**
     * Creates an option for the fill-color property with a expression value.
     *
     * @param color the fill color value.
     * @return a fill-color option.
     */
    public static Option<Expression> fillColor(Expression color) {
        return new Option<>(FILL_COLOR, color);
    }

    /**
     * Creates an option for the fill-color property with a integer value.
     *
     * @param color the fill color value.
     * @return a fill-color option.
     */
    public static Option<String> fillColor(int color) {
        // Delegates to fillColor(String), so the int and string forms produce the same kind of
        // Option<String>. LineLayerOptions.strokeColor(int) builds its Option directly but gives
        // the same result.
        return fillColor(ColorUtils.colorToRgbaString(color));
    }

    /**
     * Creates an option for the fill-pattern property with a string value.
     *
     * @param pattern the fill pattern value.
     * @return a fill-pattern option.
     */
    public static Option<String> fillPattern(String pattern) {
        return new Option<>(FILL_PATTERN, pattern);
    }

    /**
     * Creates an option for the fill-pattern property with an expression value.
     *
     * @param pattern the fill pattern value.
     * @return a fill-pattern option.
     */
    public static Option<Expression> fillPattern(Expression pattern) {
        return new Option<>(FILL_PATTERN, pattern);
    }

    /**
     * Creates an option for filtering the indicates which GeoJSON feature types to render.
     *
     * @param filter the filter expression.
     * @return a filter option.
     */
    public static Option<Expression> filter(Expression filter) {
        // Uses the same FILTER key as LineLayerOptions.filter.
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
        // Uses the same SOURCE_LAYER key as the line and extrusion layer factories.
        return new Option<>(SOURCE_LAYER, layer);
    }
}
