/*
 * Factories for the traffic control's settings. flow and incidents use the same "flow" and
 * "incidents" keys as TrafficOptions, but defaults() starts with RELATIVE flow instead of NONE.
 */
package com.azure.android.maps.control.options;

public class TrafficControlOptions extends Options {
    public static Option<String> trafficFlow(@TrafficFlow String flow) {
        return new Option<String>("flow", flow);
    }

    public static Option<Boolean> trafficIncidents(Boolean showIncidents) {
        return new Option<Boolean>("incidents", showIncidents);
    }

    public static Option<String> controlStyle(@TrafficControlStyle String style) {
        return new Option<String>("controlStyle", style);
    }

    public static Option[] defaults() {
        return new Option[]{
            trafficFlow(TrafficFlow.RELATIVE),
            trafficIncidents(false),
            controlStyle("light")
        };
    }
}
