package com.azure.android.maps.control.options;

import com.azure.android.maps.control.data.Pixel;

/**
 * Uses the EXTRUSION_* keys, not the FILL_* keys, even though the method names match
 * PolygonLayerOptions. A static import from the wrong class would emit the wrong key.
 */
public class PolygonExtrusionLayerOptions extends Options {

    /**
     * Creates a Polygon Extrusion Layer Options object with default values.
     *
     * @return a Polygon Extrusion Layer Options object.
     */
    public static Option[] defaults() {
        // With base and height both 0, the extrusion is flat by default. The pattern value is
        // null, so that option reports isNull. The translate is zero and anchored to "map".
        return new Option[]{
                base(0f), fillColor("rgba(30, 144, 255, 1)"), height(0f), fillOpacity(1f),
                fillPattern((String) null), fillTranslate(new Pixel(0, 0)), fillTranslateAnchor("map")
        };
    }

    /**
     * Creates an option for the extrusion-base property.
     *
     * @param base the extrusion base value.
     * @return a extrusion base option.
     */
    public static Option<Float> base(Float base) {
        return new Option<>(EXTRUSION_BASE, base);
    }

    /**
     * Creates an option for the extrusion-base property.
     *
     * @param base the extrusion base value.
     * @return a extrusion base option.
     */
    public static Option<Expression> base(Expression base) {
        return new Option<>(EXTRUSION_BASE, base);
    }

    /**
     * Creates an option for the extrusion-fill-color property with a string value.
     *
     * @param color the extrusion fill color value.
     * @return a extrusion fill color option.
     */
    public static Option<String> fillColor(String color) {
        return new Option<>(EXTRUSION_FILL_COLOR, color);
    }

    /**
     * Creates an option for the extrusion-fill-color property with a expression value.
     *
     * @param color the extrusion fill color value.
     * @return a extrusion fill color option.
     */
    public static Option<Expression> fillColor(Expression color) {
        return new Option<>(EXTRUSION_FILL_COLOR, color);
    }

    /**
     * Creates an option for the extrusion-fill-height property.
     *
     * @param height the extrusion fill height value.
     * @return a extrusion fill height option.
     */
    public static Option<Float> height(Float height) {
        // Writes EXTRUSION_FILL_HEIGHT, whose key string is "extrusionFillHeight".
        return new Option<>(EXTRUSION_FILL_HEIGHT, height);
    }

    /**
     * Creates an option for the extrusion-fill-height property.
     *
     * @param height the extrusion fill height value.
     * @return a extrusion fill height option.
     */
    public static Option<Expression> height(Expression height) {
        return new Option<>(EXTRUSION_FILL_HEIGHT, height);
    }

    /**
     * Creates an option for the extrusion-fill-opacity property.
     *
     * @param opacity the extrusion fill opacity value.
     * @return a extrusion fill opacity option.
     */
    public static Option<Float> fillOpacity(Float opacity) {
        // Only a Float overload exists, unlike PolygonLayerOptions.fillOpacity, which also takes
        // an Expression.
        return new Option<>(EXTRUSION_FILL_OPACITY, opacity);
    }

    /**
     * Creates an option for the extrusion-fill-pattern property.
     *
     * @param pattern the extrusion fill pattern value.
     * @return a extrusion fill pattern option.
     */
    public static Option<String> fillPattern(String pattern) {
        return new Option<>(EXTRUSION_FILL_PATTERN, pattern);
    }

    /**
     * Creates an option for the extrusion-fill-translate property.
     *
     * @param translate the offset of the extruded geometry relative to its original position as {rightValue, upValue}
     *                  in Pixels. Positive number move the extruded geometry right and up.
     * @return a extrusion fill translate option.
     */
    public static Option<Pixel> fillTranslate(Pixel translate) {
        return new Option<>(EXTRUSION_FILL_TRANSLATE, translate);
    }

    /**
     * Creates an option for the extrusion-fill-translate-anchor property.
     *
     * @param anchor the behavior of the translation. 'map' to translates relative to the map, 'viewport' to translate
     *               relative to the viewport.
     * @return a extrusion fill translate anchor option.
     */
    public static Option<String> fillTranslateAnchor(String anchor) {
        // The key string is "extrusionFillAnchor". The anchor string is not checked against "map"
        // or "viewport".
        return new Option<>(EXTRUSION_TRANSLATE_ANCHOR, anchor);
    }

    /**
     * Creates an option for the source layer name of the tile.
     *
     * @param layer the source layer name.
     * @return a source layer option.
     */
    public static Option<String> sourceLayer(String layer) {
        return new Option<>(SOURCE_LAYER, layer);
    }
}
