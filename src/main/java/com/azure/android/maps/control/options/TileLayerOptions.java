/*
 * Static factories for tile-layer settings: zoom limits, bounds, subdomains, tile URL, tile size
 * and the TMS flag. Each returns a new keyed Option, and defaults() builds a new array from them.
 */
package com.azure.android.maps.control.options;

import com.mapbox.geojson.BoundingBox;

/**
 * Tile layer options.
 */
public class TileLayerOptions extends MediaLayerOptions {
    public static Option<String[]> subdomains(String[] subdomains) {
        return new Option<String[]>("subdomains", subdomains);
    }

    /**
     * Takes a primitive int, unlike the source-zoom factories, so null cannot be passed. The value
     * is boxed into an Option<Integer>.
     */
    public static Option<Integer> maxZoom(int zoom) {
        return new Option<Integer>("maxZoom", zoom);
    }

    public static Option<Integer> minZoom(int zoom) {
        return new Option<Integer>("minZoom", zoom);
    }

    public static Option<Integer> maxSourceZoom(Integer zoom) {
        return new Option<Integer>("maxSourceZoom", zoom);
    }

    public static Option<Integer> minSourceZoom(Integer zoom) {
        return new Option<Integer>("minSourceZoom", zoom);
    }

    public static Option<Double[]> bounds(Double[] bounds) {
        return new Option<Double[]>("bounds", bounds);
    }

    /**
     * All three bounds overloads store a Double[] ordered west, south, east, north. A null
     * BoundingBox throws NullPointerException at the first accessor call.
     */
    public static Option<Double[]> bounds(BoundingBox bounds) {
        return new Option<Double[]>("bounds", new Double[] {
                bounds.west(), bounds.south(), bounds.east(), bounds.north()
        });
    }

    /**
     * Example: bounds(-10, 40, 5, 50) stores {-10.0, 40.0, 5.0, 50.0}.
     */
    public static Option<Double[]> bounds(double west, double south, double east, double north) {
        return new Option<Double[]>("bounds", new Double[] {
                west, south, east, north
        });
    }

    /**
     * Calls tileSize and isTMS, which are declared below it; Java allows this for static methods.
     */
    public static Option[] defaults() {
        return new Option[] {
                bounds(new Double[]{-180.0, -85.0511, 180.0, 85.0511}),
                minSourceZoom(0),
                maxSourceZoom(22),
                tileSize(512),
                isTMS(false)
        };
    }

    public static Option<Boolean> isTMS(Boolean isTMS) {
        return new Option<Boolean>("isTMS", isTMS);
    }

    public static Option<Integer> tileSize(Integer tileSize) {
        return new Option<Integer>("tileSize", tileSize);
    }

    public static Option<String> tileUrl(String tileUrl) {
        return new Option<String>("tileUrl", tileUrl);
    }
}
