package com.azure.android.maps.control.options;

/**
 * Data source options. DataSource unboxes every value below, so none may be null.
 */
public class DataSourceOptions extends Options {
    public static Option[] defaults() {
        return new Option[]{
                new Option<>(ENABLE_CLUSTER, false), new Option<>(CLUSTER_RADIUS, 50),
                new Option<>(MAX_CLUSTER_ZOOM, 17), new Option<>(LINE_METRICS, false),
                new Option<>(BUFFER, 128), new Option<>(TOLERANCE, 0.375f), new Option<>(MAX_ZOOM, 18)
        };
    }
}
