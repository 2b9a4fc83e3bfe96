// Stand-in for com.mapbox.mapboxsdk.maps.Projection (mapbox-android-sdk 9.2.0), which asks the native map:
// Web Mercator with 512-pixel tiles at zoom 0 (times the screen density), the camera target at the centre of the
// map view and the bearing turning the map; tilt is ignored.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * Every conversion is recomputed from the current camera and view size, with no padding offset and
 * no tilt, so screen positions here match the real map only while the camera is flat and the view
 * unpadded.
 */
public class Projection {
    private static final double MAX_LATITUDE = 85.051128779806604;
    private final MapboxMap map;
    private final MapView view;

    Projection(MapboxMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    float getWidth() {
        return view.getWidth();
    }

    float getHeight() {
        return view.getHeight();
    }

    /** Width of the whole world in screen pixels at the given zoom. */
    double worldSize(double zoom) {
        return 512 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Longitude to the Mercator x in [0, 1]. */
    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to the Mercator y in [0, 1], 0 at the north edge. */
    static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
    }

    static LatLng fromMercator(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double dx = (mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * size;
        double dy = (mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * size;
        double bearing = Math.toRadians(camera.bearing);
        return new PointF((float) (getWidth() / 2 + dx * Math.cos(bearing) + dy * Math.sin(bearing)),
                (float) (getHeight() / 2 - dx * Math.sin(bearing) + dy * Math.cos(bearing)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double sx = point.x - getWidth() / 2;
        double sy = point.y - getHeight() / 2;
        double bearing = Math.toRadians(camera.bearing);
        return fromMercator(mercatorX(camera.target.getLongitude()) + (sx * Math.cos(bearing) - sy * Math.sin(bearing)) / size,
                mercatorY(camera.target.getLatitude()) + (sx * Math.sin(bearing) + sy * Math.cos(bearing)) / size);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(getWidth(), 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, getHeight()));
        LatLng nearRight = fromScreenLocation(new PointF(getWidth(), getHeight()));
        double north = -90, south = 90, east = -180, west = 180;
        for (LatLng corner : new LatLng[] {farLeft, farRight, nearLeft, nearRight}) {
            north = Math.max(north, corner.getLatitude());
            south = Math.min(south, corner.getLatitude());
            east = Math.max(east, Math.min(180, corner.getLongitude()));
            west = Math.min(west, Math.max(-180, corner.getLongitude()));
        }
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, LatLngBounds.from(north, east, south, west));
    }
}
