/*
 * Lint-checked set of four traffic flow strings. RELATIVE_DELAY is spelled "relative-delay" with a
 * hyphen, and SOURCE retention leaves runtime values unchecked.
 */
package com.azure.android.maps.control.options;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        TrafficFlow.NONE,
        TrafficFlow.ABSOLUTE,
        TrafficFlow.RELATIVE,
        TrafficFlow.RELATIVE_DELAY
})
@Retention(RetentionPolicy.SOURCE)
public @interface TrafficFlow {
    public static final String NONE = "none";
    public static final String ABSOLUTE = "absolute";
    public static final String RELATIVE = "relative";
    public static final String RELATIVE_DELAY = "relative-delay";
}
