/*
 * Factories for vector tile source settings. Unlike TileLayerOptions, bounds keeps the BoundingBox
 * object instead of flattening it to a Double[].
 */
package com.azure.android.maps.control.options;

import com.mapbox.geojson.BoundingBox;

public class VectorTileSourceOptions extends Options {
    public static Option<String[]> tiles(String[] tiles) {
        return new Option<String[]>("tiles", tiles);
    }

    public static Option<BoundingBox> bounds(BoundingBox bounds) {
        return new Option<BoundingBox>("bounds", bounds);
    }

    public static Option<Integer> minSourceZoom(Integer zoom) {
        return new Option<Integer>("minSourceZoom", zoom);
    }

    public static Option<Integer> maxSourceZoom(Integer zoom) {
        return new Option<Integer>("maxSourceZoom", zoom);
    }

    /**
     * Stored under the "tileUrl" key, not "url".
     */
    public static Option<String> url(String url) {
        return new Option<String>("tileUrl", url);
    }

    public static Option<Boolean> isTMS(Boolean isTMS) {
        return new Option<Boolean>("isTMS", isTMS);
    }

    /**
     * BoundingBox.fromLngLats takes west, south, east, north, the same corner values the
     * TileLayerOptions defaults list.
     */
    public static Option[] defaults() {
        return new Option[]{
                bounds(BoundingBox.fromLngLats(-180.0, -85.0511, 180.0, 85.0511)),
                minSourceZoom(0),
                maxSourceZoom(22),
                isTMS(false)
        };
    }
}
