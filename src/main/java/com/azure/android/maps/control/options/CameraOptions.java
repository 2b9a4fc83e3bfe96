package com.azure.android.maps.control.options;

import com.azure.android.maps.control.data.Position;
import com.mapbox.geojson.Point;

/**
 * Camera options. The factories emit the center as a Position and zoom, bearing and pitch as
 * Double; getCamera fills the fields.
 */
public class CameraOptions extends Options {
    public Position center;
    public double zoom;
    public double bearing;
    public double pitch;
    public double minZoom;
    public double maxZoom;

    /**
     * Latitude comes first here, while Position takes longitude first.
     */
    public static Option<Position> center(double latitude, double longitude) {
        return new Option<>(CENTER, new Position(longitude, latitude));
    }

    public static Option<Position> center(Point point) {
        return new Option<>(CENTER, new Position(point.longitude(), point.latitude()));
    }

    public static Option<Double> zoom(double zoom) {
        return new Option<>(ZOOM, zoom);
    }

    public static Option<Double> bearing(double bearing) {
        return new Option<>(BEARING, bearing);
    }

    public static Option<Double> pitch(double pitch) {
        return new Option<>(PITCH, pitch);
    }
}
