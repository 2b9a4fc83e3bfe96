/*
 * Lint-checked set of the two symbol placement strings, POINT and LINE; SOURCE retention leaves
 * them unchecked at runtime.
 */
package com.azure.android.maps.control.options;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef(value = {
        SymbolPlacement.POINT,
        SymbolPlacement.LINE
})
@Retention(RetentionPolicy.SOURCE)
public @interface SymbolPlacement {
    public static final String POINT = "point";
    public static final String LINE = "line";
}
