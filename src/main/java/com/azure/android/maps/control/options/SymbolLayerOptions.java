/*
 * Static factories that wrap each symbol-layer setting as an Option made from a fixed key string
 * and the caller's value. Nothing here validates input or keeps state, and each call returns a new
 * Option. Many settings have both a literal overload and an Expression overload that share one
 * key. The two color settings also take an int, which is converted to a string first. defaults()
 * builds its starter set through these same factories, so renaming a key in a factory also changes
 * it in the defaults.
 */
package com.azure.android.maps.control.options;

import androidx.annotation.ColorInt;

import com.mapbox.mapboxsdk.utils.ColorUtils;

/**
 * Symbol-based data visualizations options.
 */
public class SymbolLayerOptions extends Options {
    public static Option<String> sourceLayer(String layer) {
        return new Option<String>("sourceLayer", layer);
    }

    public static Option<String> symbolPlacement(@SymbolPlacement String placement) {
        return new Option<String>("symbolPlacement", placement);
    }

    public static Option<Float> symbolSpacing(Float spacing) {
        return new Option<Float>("symbolSpacing", spacing);
    }

    public static Option<Boolean> iconAllowOverlap(Boolean allow) {
        return new Option<Boolean>("iconAllowOverlap", allow);
    }

    public static Option<String> iconAnchor(@IconAnchor String anchor) {
        return new Option<String>("iconAnchor", anchor);
    }

    /**
     * Shares the "iconAnchor" key with the String overload. Java picks this overload only when the
     * argument's static type is Expression, which matters when passing null (see the cast in
     * defaults).
     */
    public static Option<Expression> iconAnchor(Expression anchor) {
        return new Option<Expression>("iconAnchor", anchor);
    }

    public static Option<Boolean> iconIgnorePlacement(Boolean allow) {
        return new Option<Boolean>("iconIgnorePlacement", allow);
    }

    public static Option<String> iconImage(String image) {
        return new Option<String>("iconImage", image);
    }

    public static Option<Expression> iconImage(Expression image) {
        return new Option<Expression>("iconImage", image);
    }

    /**
     * The caller's array is handed to Option as is. The defaults show its expected shape of two
     * entries, {0.0f, 0.0f}.
     */
    public static Option<Float[]> iconOffset(Float[] offset) {
        return new Option<Float[]>("iconOffset", offset);
    }

    public static Option<Expression> iconOffset(Expression offset) {
        return new Option<Expression>("iconOffset", offset);
    }

    public static Option<Float> iconOpacity(Float opacity) {
        return new Option<Float>("iconOpacity", opacity);
    }

    public static Option<Expression> iconOpacity(Expression opacity) {
        return new Option<Expression>("iconOpacity", opacity);
    }

    public static Option<Boolean> iconOptional(Boolean optional) {
        return new Option<Boolean>("iconOptional", optional);
    }

    public static Option<Float> iconRotation(Float rotation) {
        return new Option<Float>("iconRotation", rotation);
    }

    public static Option<Expression> iconRotation(Expression rotation) {
        return new Option<Expression>("iconRotation", rotation);
    }

    public static Option<String> iconRotationAlignment(@SymbolRotationAlignment String alignment) {
        return new Option<String>("iconRotationAlignment", alignment);
    }

    public static Option<Expression> iconRotationAlignment(Expression alignment) {
        return new Option<Expression>("iconRotationAlignment", alignment);
    }

    public static Option<Float> iconSize(Float size) {
        return new Option<Float>("iconSize", size);
    }

    public static Option<Expression> iconSize(Expression size) {
        return new Option<Expression>("iconSize", size);
    }

    public static Option<Boolean> textAllowOverlap(Boolean allow) {
        return new Option<Boolean>("textAllowOverlap", allow);
    }

    public static Option<String> textAnchor(@TextAnchor String anchor) {
        return new Option<String>("textAnchor", anchor);
    }

    public static Option<Expression> textAnchor(Expression anchor) {
        return new Option<Expression>("textAnchor", anchor);
    }

    /**
     * The string is stored exactly as given, with no format check, in the same form as the rgba
     * literals in defaults().
     */
    public static Option<String> textColor(String color) {
        return new Option<String>("textColor", color);
    }

    /**
     * Runs the packed color int through Mapbox ColorUtils to get an rgba string. The result is an
     * Option<String> with the same key and value type as textColor(String).
     */
    public static Option<String> textColor(@ColorInt int rgb) {
        return new Option<String>("textColor", ColorUtils.colorToRgbaString(rgb));
    }

    public static Option<Expression> textColor(Expression color) {
        return new Option<Expression>("textColor", color);
    }

    public static Option<String> textField(String field) {
        return new Option<String>("textField", field);
    }

    public static Option<Expression> textField(Expression field) {
        return new Option<Expression>("textField", field);
    }

    public static Option<String[]> textFont(String[] font) {
        return new Option<String[]>("textFont", font);
    }

    public static Option<Expression> textFont(Expression font) {
        return new Option<Expression>("textFont", font);
    }

    public static Option<Float> textHaloBlur(Float size) {
        return new Option<Float>("textHaloBlur", size);
    }

    public static Option<Expression> textHaloBlur(Expression size) {
        return new Option<Expression>("textHaloBlur", size);
    }

    public static Option<String> textHaloColor(String color) {
        return new Option<String>("textHaloColor", color);
    }

    /**
     * Uses the same int-to-rgba-string conversion as the int textColor overload, stored under
     * "textHaloColor".
     */
    public static Option<String> textHaloColor(@ColorInt int rgb) {
        return new Option<String>("textHaloColor", ColorUtils.colorToRgbaString(rgb));
    }

    public static Option<Expression> textHaloColor(Expression color) {
        return new Option<Expression>("textHaloColor", color);
    }

    public static Option<Float> textHaloWidth(Float size) {
        return new Option<Float>("textHaloWidth", size);
    }

    public static Option<Expression> textHaloWidth(Expression size) {
        return new Option<Expression>("textHaloWidth", size);
    }

    public static Option<Boolean> textIgnorePlacement(Boolean allow) {
        return new Option<Boolean>("textIgnorePlacement", allow);
    }

    public static Option<Float[]> textOffset(Float[] offset) {
        return new Option<Float[]>("textOffset", offset);
    }

    public static Option<Expression> textOffset(Expression offset) {
        return new Option<Expression>("textOffset", offset);
    }

    public static Option<Float> textOpacity(Float opacity) {
        return new Option<Float>("textOpacity", opacity);
    }

    public static Option<Expression> textOpacity(Expression opacity) {
        return new Option<Expression>("textOpacity", opacity);
    }

    public static Option<Boolean> textOptional(Boolean optional) {
        return new Option<Boolean>("textOptional", optional);
    }

    public static Option<Float> textSize(Float size) {
        return new Option<Float>("textSize", size);
    }

    public static Option<Expression> textSize(Expression size) {
        return new Option<Expression>("textSize", size);
    }

    /**
     * Only an Expression form exists for filter. defaults() has no entry for filter, sourceLayer
     * or iconAllowOverlap.
     */
    public static Option<Expression> filter(Expression filter) {
        return new Option<Expression>("filter", filter);
    }

    /**
     * Builds a new array of new Options on every call, so a caller may edit or extend the result
     * without affecting later calls. textField((String)null) needs the cast because a bare null
     * matches both the String and Expression overloads and would not compile. The halo starts with
     * zero width, zero blur and an rgba color whose last component is 0.
     */
    public static Option[] defaults() {
        return new Option[]{
                iconAnchor("bottom"),
                iconIgnorePlacement(false),
                iconImage("marker-default"),
                iconOffset(new Float[]{0.0f, 0.0f}),
                iconOptional(false),
                iconRotation(0.0f),
                iconRotationAlignment("auto"),
                iconSize(1.0f),
                iconOpacity(1.0f),

                textAllowOverlap(false),
                textAnchor("center"),
                textField((String)null),
                textFont(new String[]{"StandardFont-Regular"}),
                textIgnorePlacement(false),
                textOffset(new Float[]{0.0f, 0.0f}),
                textOptional(false),
                textSize(16.0f),
                textColor("rgba(0,0,0,1)"),
                textHaloBlur(0.0f),
                textHaloColor("rgba(0,0,0,0)"),
                textHaloWidth(0.0f),
                textOpacity(1.0f),

                symbolPlacement(SymbolPlacement.POINT),
                symbolSpacing(250.f)
        };
    }
}
