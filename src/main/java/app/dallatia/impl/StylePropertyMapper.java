/*
 * Translates a store of named map-style options into Mapbox layer PropertyValue objects that a
 * layer can apply in one call. The single static method reads every option in the store, matches
 * its name against a fixed set of style keys, and calls the matching Mapbox PropertyFactory
 * builder. Each key accepts either an Azure Expression, which is passed across only as its
 * toString() text, or a plain value of the type that key expects. Options whose name is not known,
 * or whose value type matches no branch, produce nothing and are left out of the result. No state
 * is kept between calls, so the method may be called any number of times in any order.
 */
package app.dallatia.impl;

import com.azure.android.maps.control.data.Pixel;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.Option;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;

import java.util.ArrayList;

/**
 * Holds no fields and only one static method, so it never needs an instance. Each call works only
 * on the store passed in and builds a fresh array.
 */
public class StylePropertyMapper {
    /**
     * Returns one PropertyValue for each option that maps to something, in the store's value
     * iteration order. An empty store gives an empty array, never null. A wrong value type for a
     * known key either throws ClassCastException from a cast or is silently dropped, depending on
     * the key.
     */
    public static PropertyValue[] toPropertyValues(OptionMap.OptionStore options) {
        // Copies the map's values into a new array before the loop, so the switch below works on a
        // fixed list rather than on the live collection.
        Option[] optionArray = options.options.values().toArray(new Option[0]);
        // Uses the option count as the starting capacity, because the result can never hold more
        // entries than there are options.
        ArrayList<PropertyValue> propertyValueArrayList = new ArrayList<PropertyValue>(optionArray.length);

        // Handles each option on its own; nothing carries over between iterations, so a later
        // option never changes how an earlier one was mapped.
        for(Option option : optionArray) {
            // A null slot in the store's values is skipped before its name is read, which avoids a
            // NullPointerException on option.name.
            if (option == null) {
                continue;
            }

            // Stays null when the name is unknown or the value type matches no branch; the null
            // check after the switch relies on this to drop the option.
            PropertyValue propertyValue = null;
            // Matching on a String is exact and case-sensitive, so "Opacity" is not "opacity" and
            // is ignored. A null name makes a String switch throw NullPointerException.
            switch (option.name) {
                case "saturation":
                    // The pattern used by almost every case: if the value is an Azure Expression,
                    // its toString() text is given to the Mapbox Expression.raw factory. Any other
                    // value is handed to the typed overload of the same builder.
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.rasterSaturation(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        // The cast accepts only a boxed Float. A value stored as Double or
                        // Integer, such as 1 or 0.5 without the f suffix, throws
                        // ClassCastException here and stops the whole conversion.
                        propertyValue = PropertyFactory.rasterSaturation((Float) option.value);
                    }
                    break;
                // Maximum and minimum brightness are separate keys, and each builds its own
                // PropertyValue, so a store holding both yields two entries.
                case "maxBrightness":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.rasterBrightnessMax(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.rasterBrightnessMax((Float) option.value);
                    }
                    break;
                // Mapped independently of maxBrightness. No check is made that the minimum is
                // below the maximum.
                case "minBrightness":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.rasterBrightnessMin(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.rasterBrightnessMin((Float) option.value);
                    }
                    break;
                case "contrast":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.rasterContrast(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.rasterContrast((Float) option.value);
                    }
                    break;
                // The duration also goes through the Float overload, so a whole number must be
                // stored as a Float, for example 300f, not an Integer.
                case "fadeDuration":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.rasterFadeDuration(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.rasterFadeDuration((Float) option.value);
                    }
                    break;
                case "opacity":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.rasterOpacity(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.rasterOpacity((Float) option.value);
                    }
                    break;
                // The "bubble" keys feed the circle-layer builders: radius, color, blur, opacity
                // and stroke settings below all call circle* methods.
                case "bubbleRadius":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.circleRadius(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.circleRadius((Float) option.value);
                    }
                    break;
                // Colors take three forms: an Expression, a String color, or an Integer color. Any
                // other type, such as Long, falls through every branch, leaves propertyValue null,
                // and the option is dropped without an error.
                case "bubbleColor":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.circleColor(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else if (option.value instanceof String) {
                        propertyValue = PropertyFactory.circleColor((String) option.value);
                    } else if (option.value instanceof Integer) {
                        // The Integer is unboxed to an int and passed to the int-color overload.
                        // For example, 0xFFFF0000 boxed as Integer arrives as that same int.
                        propertyValue = PropertyFactory.circleColor((int) option.value);
                    }
                    break;
                case "bubbleBlur":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.circleBlur(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.circleBlur((Float) option.value);
                    }
                    break;
                case "bubbleOpacity":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.circleOpacity(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.circleOpacity((Float) option.value);
                    }
                    break;
                // Stroke width uses the Float cast path, so the same Float-only rule as the other
                // numeric keys applies.
                case "bubbleStrokeWidth":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.circleStrokeWidth(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.circleStrokeWidth((Float) option.value);
                    }

                    break;
                // Same three-way color handling as bubbleColor, and the same silent drop for any
                // other value type.
                case "bubbleStrokeColor":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.circleStrokeColor(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else if (option.value instanceof String) {
                        propertyValue = PropertyFactory.circleStrokeColor((String) option.value);
                    } else if (option.value instanceof Integer) {
                        propertyValue = PropertyFactory.circleStrokeColor((int) option.value);
                    }
                    break;
                case "bubbleStrokeOpacity":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.circleStrokeOpacity(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.circleStrokeOpacity((Float) option.value);
                    }
                    break;
                // Fill color also accepts Expression, String or Integer; any other type yields no
                // entry.
                case "fillColor":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.fillColor(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else if (option.value instanceof String) {
                        propertyValue = PropertyFactory.fillColor((String) option.value);
                    } else if (option.value instanceof Integer) {
                        propertyValue = PropertyFactory.fillColor((int) option.value);
                    }

                    break;
                case "fillOpacity":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.fillOpacity(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.fillOpacity((Float) option.value);
                    }

                    break;
                // A non-Expression value must be a String image name; anything else throws
                // ClassCastException at the cast.
                case "fillPattern":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.fillPattern(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.fillPattern((String) option.value);
                    }
                    break;
                // The "extrusion" keys feed the fill-extrusion builders: base, color, height,
                // opacity, pattern, translate and translate anchor.
                case "extrusionBase":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.fillExtrusionBase(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.fillExtrusionBase((Float) option.value);
                    }
                    break;
                // Unlike the other color keys, there is no Integer branch here. An integer color
                // for this key yields null and is dropped, so use a String or an Expression.
                case "extrusionFillColor":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.fillExtrusionColor(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else if (option.value instanceof String) {
                        propertyValue = PropertyFactory.fillExtrusionColor((String) option.value);
                    }
                    break;
                case "extrusionFillHeight":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.fillExtrusionHeight(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.fillExtrusionHeight((Float) option.value);
                    }
                    break;
                case "extrusionFillOpacity":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.fillExtrusionOpacity(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.fillExtrusionOpacity((Float) option.value);
                    }
                    break;
                // Only Expression and String are accepted; any other type is dropped rather than
                // cast.
                case "extrusionFillPattern":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.fillExtrusionPattern(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else if (option.value instanceof String) {
                        propertyValue = PropertyFactory.fillExtrusionPattern((String) option.value);
                    }
                    break;
                // The plain form here is not a number but a Pixel offset, turned into the
                // two-element array the translate builder takes.
                case "extrusionFillTranslate":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.fillExtrusionTranslate(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        Pixel pixel = (Pixel) option.value;
                        // The Pixel's x and y are cast to float in that order. For example, a
                        // Pixel of (3, -2) becomes {3.0f, -2.0f}.
                        propertyValue = PropertyFactory.fillExtrusionTranslate(new Float[] { (float) pixel.x, (float) pixel.y });
                    }

                    break;
                // The anchor accepts Expression or String only. Other types are dropped without an
                // error.
                case "extrusionFillAnchor":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.fillExtrusionTranslateAnchor(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else if (option.value instanceof String) {
                        propertyValue = PropertyFactory.fillExtrusionTranslateAnchor((String) option.value);
                    }

                    break;
                case "strokeGradient":
                    // No instanceof check guards this key: the value must be an Azure Expression.
                    // Any other type throws ClassCastException and ends the whole conversion.
                    propertyValue = PropertyFactory.lineGradient(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    break;
                case "lineBlur":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.lineBlur(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.lineBlur((Float) option.value);
                    }
                    break;
                case "lineCap":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.lineCap(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.lineCap((String) option.value);
                    }

                    break;
                // Maps the stroke dash array onto the line builder. The non-Expression form is an
                // object array, not a primitive one.
                case "strokeDashArray":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.lineDasharray(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        // The cast needs a boxed Float[]. A primitive float[] is a different
                        // runtime type and throws ClassCastException.
                        propertyValue = PropertyFactory.lineDasharray((Float[]) option.value);
                    }

                    break;
                case "lineJoin":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.lineJoin(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.lineJoin((String) option.value);
                    }
                    break;
                // Line offset follows the same Float cast rule as the other numeric stroke keys.
                case "lineOffset":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.lineOffset(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.lineOffset((Float) option.value);
                    }

                    break;
                case "strokeOpacity":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.lineOpacity(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.lineOpacity((Float) option.value);
                    }
                    break;
                // The stroke color builds a line color from Expression, String or Integer. Any
                // other type is dropped.
                case "strokeColor":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.lineColor(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else if (option.value instanceof String) {
                        propertyValue = PropertyFactory.lineColor((String) option.value);
                    } else if (option.value instanceof Integer) {
                        propertyValue = PropertyFactory.lineColor((int) option.value);
                    }
                    break;
                case "strokeWidth":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.lineWidth(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.lineWidth((Float) option.value);
                    }

                    break;
                // Only an Expression is accepted for the heatmap color. A plain value leaves
                // propertyValue null and the option is dropped.
                case "heatmapColor":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.heatmapColor(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    }

                    break;
                // Intensity, opacity, radius and weight below all take either an Expression or a
                // boxed Float.
                case "heatmapIntensity":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.heatmapIntensity(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    }
                    else {
                        propertyValue = PropertyFactory.heatmapIntensity((Float) option.value);
                    }
                    break;
                case "heatmapOpacity":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.heatmapOpacity(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    }
                    else {
                        propertyValue = PropertyFactory.heatmapOpacity((Float) option.value);
                    }
                    break;
                case "heatmapRadius":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.heatmapRadius(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    }
                    else {
                        propertyValue = PropertyFactory.heatmapRadius((Float) option.value);
                    }
                    break;
                case "heatmapWeight":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.heatmapWeight(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    }
                    else {
                        propertyValue = PropertyFactory.heatmapWeight((Float) option.value);
                    }
                    break;
                // Text and halo colors reuse the three-way Expression, String or Integer handling,
                // with silent drop for other types.
                case "textColor":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textColor(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else if (option.value instanceof String) {
                        propertyValue = PropertyFactory.textColor((String) option.value);
                    } else if (option.value instanceof Integer) {
                        propertyValue = PropertyFactory.textColor((int) option.value);
                    }
                    break;
                case "textHaloColor":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textHaloColor(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else if (option.value instanceof String) {
                        propertyValue = PropertyFactory.textHaloColor((String) option.value);
                    } else if (option.value instanceof Integer) {
                        propertyValue = PropertyFactory.textHaloColor((int) option.value);
                    }
                    break;
                case "textHaloWidth":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textHaloWidth(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.textHaloWidth((Float) option.value);
                    }
                    break;
                // Boolean keys cast to Boolean, so a String such as "true" throws
                // ClassCastException instead of being parsed.
                case "textIgnorePlacement":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textIgnorePlacement(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.textIgnorePlacement((Boolean) option.value);
                    }
                    break;
                // A plain text field must be a String. Data-driven labels must be given as an
                // Expression.
                case "textField":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textField(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.textField((String) option.value);
                    }
                    break;
                case "textAnchor":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textAnchor(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.textAnchor((String) option.value);
                    }
                    break;
                case "textFont":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textFont(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        // The font list must be a String[], which is passed as is to the text font
                        // builder.
                        propertyValue = PropertyFactory.textFont((String[]) option.value);
                    }
                    break;
                case "textSize":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textSize(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.textSize((Float) option.value);
                    }
                    break;
                case "textOffset":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textOffset(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        // The offset must be a boxed Float[] and is passed unchanged, with no
                        // length check here.
                        propertyValue = PropertyFactory.textOffset((Float[]) option.value);
                    }
                    break;
                case "textOptional":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textOptional(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.textOptional((Boolean) option.value);
                    }
                    break;
                case "textAllowOverlap":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textAllowOverlap(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.textAllowOverlap((Boolean) option.value);
                    }
                    break;
                case "textHaloBlur":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textHaloBlur(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.textHaloBlur((Float) option.value);
                    }
                    break;
                case "textOpacity":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.textOpacity(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.textOpacity((Float) option.value);
                    }
                    break;
                case "iconImage":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.iconImage(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.iconImage((String) option.value);
                    }
                    break;
                // The rotation key maps to the iconRotate builder and takes a Float or an
                // Expression.
                case "iconRotation":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.iconRotate(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.iconRotate((Float) option.value);
                    }
                    break;
                case "iconAnchor":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.iconAnchor(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.iconAnchor((String) option.value);
                    }
                    break;
                // The icon offset follows the same boxed Float[] rule as textOffset.
                case "iconOffset":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.iconOffset(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.iconOffset((Float[]) option.value);
                    }
                    break;
                // A plain rotation alignment is a String and is passed unchanged to the builder.
                case "iconRotationAlignment":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.iconRotationAlignment(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.iconRotationAlignment((String) option.value);
                    }
                    break;
                case "iconSize":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.iconSize(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.iconSize((Float) option.value);
                    }
                    break;
                // Overlap, ignore-placement and optional flags for icons each take a Boolean or an
                // Expression.
                case "iconAllowOverlap":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.iconAllowOverlap(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.iconAllowOverlap((Boolean) option.value);
                    }
                    break;
                case "iconIgnorePlacement":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.iconIgnorePlacement(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.iconIgnorePlacement((Boolean) option.value);
                    }
                    break;
                case "iconOptional":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.iconOptional(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.iconOptional((Boolean) option.value);
                    }
                    break;
                case "iconOpacity":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.iconOpacity(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.iconOpacity((Float) option.value);
                    }
                    break;
                // Symbol spacing uses the Float cast; symbol placement below uses a String.
                case "symbolSpacing":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.symbolSpacing(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.symbolSpacing((Float) option.value);
                    }
                    break;
                case "symbolPlacement":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.symbolPlacement(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.symbolPlacement((String) option.value);
                    }
                    break;
                // Hue rotation belongs to the raster builders like saturation and contrast, and
                // follows the same Float-or-Expression rule.
                case "hueRotation":
                    if (option.value instanceof Expression) {
                        propertyValue = PropertyFactory.rasterHueRotate(com.mapbox.mapboxsdk.style.expressions.Expression.raw(((Expression) option.value).toString()));
                    } else {
                        propertyValue = PropertyFactory.rasterHueRotate((Float) option.value);
                    }
                    break;
                case "visible":
                    // The comparison is by reference, so only the shared Boolean.TRUE instance,
                    // which autoboxed true uses, gives VISIBLE. false, null or any other value
                    // gives NONE, so this key never drops out and never throws.
                    propertyValue = PropertyFactory.visibility(option.value == Boolean.TRUE ? Property.VISIBLE : Property.NONE);
                    break;
            }

            // This is where unknown names and unmatched value types disappear. Only non-null
            // results are collected, so the result never holds a null entry.
            if (propertyValue != null) {
                propertyValueArrayList.add(propertyValue);
            }
        }

        // Copies the collected values into a new, right-sized array. With no matches, the result
        // is an empty array rather than null.
        return propertyValueArrayList.toArray(new PropertyValue[0]);
    }
}
