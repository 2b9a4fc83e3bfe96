/*
 * Rotation alignment names as String constants; @StringDef lets lint check Strings annotated
 * @SymbolRotationAlignment against these three values.
 */
package com.azure.android.maps.control.options;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef(value = {
        SymbolRotationAlignment.AUTO,
        SymbolRotationAlignment.MAP,
        SymbolRotationAlignment.VIEWPORT
})
@Retention(RetentionPolicy.SOURCE)
public @interface SymbolRotationAlignment {
    public static final String AUTO = "auto";
    public static final String MAP = "map";
    public static final String VIEWPORT = "viewport";
}
