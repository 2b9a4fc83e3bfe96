/*
 * Lists the icon anchor names as String constants. With @StringDef, lint can flag a String
 * annotated @IconAnchor that receives any other value; source retention limits the annotation to
 * these source-level checks.
 */
package com.azure.android.maps.control.options;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef(value = {
        IconAnchor.CENTER,
        IconAnchor.LEFT,
        IconAnchor.RIGHT,
        IconAnchor.TOP,
        IconAnchor.BOTTOM,
        IconAnchor.TOP_LEFT,
        IconAnchor.TOP_RIGHT,
        IconAnchor.BOTTOM_LEFT,
        IconAnchor.BOTTOM_RIGHT
})
@Retention(RetentionPolicy.SOURCE)
public @interface IconAnchor {
    // Each value names the point of the icon placed on the feature's position; for example,
    // "bottom" puts the middle of the icon's bottom edge there.
    public static final String CENTER = "center";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String TOP_LEFT = "top-left";
    public static final String TOP_RIGHT = "top-right";
    public static final String BOTTOM_LEFT = "bottom-left";
    public static final String BOTTOM_RIGHT = "bottom-right";
}
