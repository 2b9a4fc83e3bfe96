package com.azure.android.maps.control.options;

import com.azure.android.maps.control.data.Padding;
import com.mapbox.geojson.BoundingBox;

/**
 * Options that fit the camera to bounds.
 */
public class CameraBoundsOptions extends Options {
    public static Option<BoundingBox> bounds(BoundingBox bounds) {
        return new Option<>(BOUNDS, bounds);
    }

    public static Option<Padding> padding(int padding) {
        return padding(padding, padding, padding, padding);
    }

    public static Option<Padding> padding(int left, int top, int right, int bottom) {
        return new Option<>(PADDING, new Padding(left, top, right, bottom));
    }

    /**
     * The same key as the map's maximum zoom, so setCamera keeps it as the map's zoom limit.
     */
    public static Option<Double> maxZoom(double maxZoom) {
        return new Option<>(MAX_ZOOM, maxZoom);
    }
}
