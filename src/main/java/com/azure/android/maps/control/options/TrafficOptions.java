/*
 * Factories for map traffic settings; defaults() sets flow to NONE and turns incidents off.
 */
package com.azure.android.maps.control.options;

/**
 * Traffic options.
 */
public class TrafficOptions extends Options {
    public static Option<String> flow(@TrafficFlow String flow) {
        return new Option<String>("flow", flow);
    }

    public static Option<Boolean> incidents(Boolean showIncidents) {
        return new Option<Boolean>("incidents", showIncidents);
    }

    /**
     * An explicit null array, as in incidentCategoryFilter((String[]) null), becomes an empty
     * array. By contrast, (String) null gives a one-element array holding null. The stored key is
     * spelled "incidentsCategoryFilter".
     */
    public static Option<String[]> incidentCategoryFilter(String... categoryIds) {
        return new Option<String[]>("incidentsCategoryFilter",
                categoryIds == null ? new String[]{} : categoryIds);
    }

    /**
     * Same null-to-empty rule as the category filter, stored under "incidentsMagnitudeFilter".
     */
    public static Option<String[]> incidentMagnitudeFilter(String... magnitudeOfDelays) {
        return new Option<String[]>("incidentsMagnitudeFilter",
                magnitudeOfDelays == null ? new String[]{} : magnitudeOfDelays);
    }

    public static Option[] defaults() {
        return new Option[]{
                flow(TrafficFlow.NONE),
                incidents(false)
        };
    }
}
