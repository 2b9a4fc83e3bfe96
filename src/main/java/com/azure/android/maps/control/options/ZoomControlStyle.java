/*
 * Style names for the zoom control. Control.setControlStyle gives a dark background only for DARK,
 * so AUTO looks the same as LIGHT there.
 */
package com.azure.android.maps.control.options;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef(value = {
        ZoomControlStyle.AUTO,
        ZoomControlStyle.LIGHT,
        ZoomControlStyle.DARK
})
@Retention(RetentionPolicy.SOURCE)
public @interface ZoomControlStyle {
    public static final String AUTO = "auto";
    public static final String LIGHT = "light";
    public static final String DARK = "dark";
}
