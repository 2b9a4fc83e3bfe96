// Stand-in for com.mapbox.mapboxsdk.maps.MapboxMap (mapbox-android-sdk 9.2.0), which drives the native map: it keeps
// the camera, the zoom range and the style, moves the camera at once (firing the camera listeners), loads a style
// (fetching an http(s) style document through the SDK's HttpRequestImpl, so with the OkHttp client set with
// HttpRequestUtil; the map counts as loaded after each style load), hands map clicks to the click listeners and
// answers queryRenderedFeatures with the features of GeoJsonSources as drawn at the camera's zoom: points whose
// screen location falls in the asked area and polygons holding the area's centre.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.http.HttpResponder;
import com.mapbox.mapboxsdk.log.Logger;
import com.mapbox.mapboxsdk.module.http.HttpRequestImpl;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Nothing is rendered and only API calls move this camera, so every move is complete before the
 * call returns, and queries read the Style's GeoJsonSource data instead of drawn tiles.
 */
public final class MapboxMap {
    private static final String TAG = "Mbgl-MapboxMap";
    /** Half the side, in pixels, of the square searched around a queried point. */
    private static final float POINT_TOLERANCE = 8;
    private final MapView view;
    private final Projection projection;
    private UiSettings uiSettings;
    private CameraPosition camera = CameraPosition.DEFAULT;
    private double minZoom;
    private double maxZoom;
    private LatLngBounds targetBounds;
    private Style style;
    private int styleRequests;
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new CopyOnWriteArrayList<>();
    /**
     * Fling, move, scale, rotate and move-canceled listeners are kept but never called here, since
     * no gesture or interrupted animation moves this map; the real map calls them during gestures.
     */
    private final List<OnFlingListener> flingListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveStartedListener> cameraMoveStartedListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveCanceledListener> cameraMoveCanceledListeners = new CopyOnWriteArrayList<>();
    private final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    private final List<OnScaleListener> scaleListeners = new CopyOnWriteArrayList<>();
    private final List<OnRotateListener> rotateListeners = new CopyOnWriteArrayList<>();

    MapboxMap(MapView view, MapboxMapOptions options) {
        this.view = view;
        projection = new Projection(this, view);
        minZoom = options.getMinZoomPreference();
        maxZoom = options.getMaxZoomPreference();
        if (options.getCamera() != null) {
            camera = merge(options.getCamera());
        }
    }

    /** Null until a style set with setStyle has loaded, as in the real map. */
    public Style getStyle() {
        return style;
    }

    /** A style document that cannot be fetched leaves the map without a style; a later setStyle wins over an earlier one. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = null;
        int request = ++styleRequests;
        Handler main = new Handler(Looper.getMainLooper());
        if (builder.getUri() == null || !builder.getUri().startsWith("http")) {
            main.post(() -> loaded(request, new Style(builder, null), callback));
            return;
        }
        new HttpRequestImpl().executeRequest(new HttpResponder() {
            @Override
            public void onResponse(int code, String etag, String lastModified, String cacheControl, String expires,
                    String retryAfter, String rateLimitReset, byte[] body) {
                if (code == 200) {
                    JsonObject document = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    main.post(() -> loaded(request, new Style(builder, document), callback));
                } else {
                    // A failed load is only logged here; the real map reports it to the MapView's
                    // failure listeners.
                    Logger.e(TAG, "Style " + builder.getUri() + " not loaded: HTTP " + code);
                }
            }

            @Override
            public void handleFailure(int type, String message) {
                Logger.e(TAG, "Style " + builder.getUri() + " not loaded: " + message);
            }
        }, 0, builder.getUri(), "", "", false);
    }

    private void loaded(int request, Style loaded, Style.OnStyleLoaded callback) {
        if (request != styleRequests) {
            return;
        }
        style = loaded;
        if (callback != null) {
            callback.onStyleLoaded(style);
        }
        for (MapView.OnDidFinishLoadingStyleListener listener : view.styleListeners) {
            listener.onDidFinishLoadingStyle();
        }
        for (MapView.OnDidFinishLoadingMapListener listener : view.mapListeners) {
            listener.onDidFinishLoadingMap();
        }
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
    }

    public double getMinZoomLevel() {
        return minZoom;
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    /** Later camera targets are kept inside these bounds; null lifts the limit. */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
    }

    public UiSettings getUiSettings() {
        if (uiSettings == null) {
            uiSettings = new UiSettings(projection, null, view.getResources().getDisplayMetrics().density, view);
        }
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public int[] getPadding() {
        // Always four zeros here, whatever padding the camera was given, unlike the real map.
        return new int[4];
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        move(update);
    }

    /**
     * The duration is ignored: the camera jumps at once and the started, move and idle listeners
     * all fire before this returns, where the real map animates over durationMs.
     */
    public final void easeCamera(CameraUpdate update, int durationMs) {
        move(update);
    }

    /**
     * Also an instant jump, as in easeCamera.
     */
    public final void animateCamera(CameraUpdate update, int durationMs) {
        move(update);
    }

    private void move(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        if (position == null) {
            return;
        }
        for (OnCameraMoveStartedListener listener : cameraMoveStartedListeners) {
            listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        camera = merge(position);
        for (OnCameraMoveListener listener : cameraMoveListeners) {
            listener.onCameraMove();
        }
        for (OnCameraIdleListener listener : cameraIdleListeners) {
            listener.onCameraIdle();
        }
    }

    /** The current camera with the given one's set parts (the real builder leaves -1 or null for unset ones). */
    private CameraPosition merge(CameraPosition position) {
        CameraPosition.Builder builder = new CameraPosition.Builder(camera);
        if (position.target != null) {
            LatLng target = position.target;
            if (targetBounds != null) {
                target = new LatLng(
                        Math.max(targetBounds.getLatSouth(), Math.min(targetBounds.getLatNorth(), target.getLatitude())),
                        Math.max(targetBounds.getLonWest(), Math.min(targetBounds.getLonEast(), target.getLongitude())));
            }
            builder.target(target);
        }
        if (position.zoom >= 0) {
            builder.zoom(Math.max(minZoom, Math.min(maxZoom, position.zoom)));
        }
        if (position.bearing >= 0) {
            builder.bearing(position.bearing);
        }
        if (position.tilt >= 0) {
            builder.tilt(position.tilt);
        }
        return builder.build();
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        return getCameraForLatLngBounds(bounds, padding, camera.bearing, camera.tilt);
    }

    /** The camera that fits the bounds into the view less the padding (left, top, right, bottom); bearing is not fitted. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        double west = Projection.mercatorX(bounds.getLonWest());
        double east = Projection.mercatorX(bounds.getLonEast());
        double north = Projection.mercatorY(bounds.getLatNorth());
        double south = Projection.mercatorY(bounds.getLatSouth());
        double width = Math.max(1, projection.getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, projection.getHeight() - padding[1] - padding[3]);
        double scale = Math.min(width / ((east - west) * projection.worldSize(0)),
                height / ((south - north) * projection.worldSize(0)));
        double zoom = Math.max(minZoom, Math.min(maxZoom, Math.log(scale) / Math.log(2)));
        double size = projection.worldSize(zoom);
        LatLng target = Projection.fromMercator((west + east) / 2 - (padding[0] - padding[2]) / 2.0 / size,
                (north + south) / 2 - (padding[1] - padding[3]) / 2.0 / size);
        return new CameraPosition.Builder().target(target).zoom(zoom).bearing(bearing).tilt(tilt).build();
    }

    public List<Feature> queryRenderedFeatures(PointF point, Expression filter, String... layerIds) {
        // The real query tests the point against each feature's drawn shape, such as an icon's or
        // circle's extent; here a point feature matches when its location is within 8 pixels
        // either way, whatever its drawn size.
        return queryRenderedFeatures(new RectF(point.x - POINT_TOLERANCE, point.y - POINT_TOLERANCE,
                point.x + POINT_TOLERANCE, point.y + POINT_TOLERANCE), filter, layerIds);
    }

    public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
        return queryRenderedFeatures(coordinates, null, layerIds);
    }

    /**
     * Features of the GeoJsonSources under the given layers (all layers when none are given), topmost layer first,
     * that pass the layer's and the given filter: points that lie in the box, polygons that hold its centre. Hidden
     * layers and layers outside their zoom range are skipped.
     */
    public List<Feature> queryRenderedFeatures(RectF coordinates, Expression filter, String... layerIds) {
        List<Feature> features = new ArrayList<>();
        if (style == null) {
            return features;
        }
        List<String> wanted = layerIds == null || layerIds.length == 0 ? null : Arrays.asList(layerIds);
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            Source source = style.getSource(layer.getSourceId());
            if ((wanted != null && !wanted.contains(layer.getId())) || !(source instanceof GeoJsonSource)
                    || Property.NONE.equals(layer.getVisibility().getValue())
                    || camera.zoom < layer.getMinZoom() || camera.zoom >= layer.getMaxZoom()) {
                continue;
            }
            List<Expression> filters = new ArrayList<>();
            for (Expression each : new Expression[] {layer.getFilter(), filter}) {
                if (each != null) {
                    filters.add(each);
                }
            }
            // Polygons count only when they hold the box's centre, not when they merely overlap
            // the box as in the real query, so a large box misses polygons at its edges.
            LatLng centre = projection.fromScreenLocation(new PointF(coordinates.centerX(), coordinates.centerY()));
            for (Feature feature : ((GeoJsonSource) source).getFeaturesAt(camera.zoom,
                    filters.isEmpty() ? null : Expression.all(filters.toArray(new Expression[0])))) {
                // LineString, MultiPoint and MultiPolygon features are never returned here, though
                // the real map returns any rendered geometry.
                if (feature.geometry() instanceof Point) {
                    Point point = (Point) feature.geometry();
                    PointF screen = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                    if (screen.x >= coordinates.left && screen.x <= coordinates.right
                            && screen.y >= coordinates.top && screen.y <= coordinates.bottom) {
                        features.add(feature);
                    }
                } else if (feature.geometry() instanceof Polygon && inside(centre, ((Polygon) feature.geometry()).coordinates())) {
                    features.add(feature);
                }
            }
        }
        return features;
    }

    /** Even-odd rule over all rings, so holes are left out. */
    private static boolean inside(LatLng at, List<List<Point>> rings) {
        boolean inside = false;
        for (List<Point> ring : rings) {
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                Point a = ring.get(i);
                Point b = ring.get(j);
                if ((a.latitude() > at.getLatitude()) != (b.latitude() > at.getLatitude())
                        && at.getLongitude() < (b.longitude() - a.longitude()) * (at.getLatitude() - a.latitude())
                        / (b.latitude() - a.latitude()) + a.longitude()) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /** Called by the MapView for a tap; the first listener that returns true consumes it. */
    void onTap(PointF point, boolean longPress) {
        LatLng location = projection.fromScreenLocation(point);
        if (longPress) {
            for (OnMapLongClickListener listener : mapLongClickListeners) {
                if (listener.onMapLongClick(location)) {
                    return;
                }
            }
        } else {
            for (OnMapClickListener listener : mapClickListeners) {
                if (listener.onMapClick(location)) {
                    return;
                }
            }
        }
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.remove(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void removeOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.remove(listener);
    }

    public void addOnFlingListener(OnFlingListener listener) {
        flingListeners.add(listener);
    }

    public void removeOnFlingListener(OnFlingListener listener) {
        flingListeners.remove(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.remove(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.remove(listener);
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.add(listener);
    }

    public void removeOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.remove(listener);
    }

    public void addOnCameraMoveCancelListener(OnCameraMoveCanceledListener listener) {
        cameraMoveCanceledListeners.add(listener);
    }

    public void removeOnCameraMoveCancelListener(OnCameraMoveCanceledListener listener) {
        cameraMoveCanceledListeners.remove(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void removeOnMoveListener(OnMoveListener listener) {
        moveListeners.remove(listener);
    }

    public void addOnScaleListener(OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    public void removeOnScaleListener(OnScaleListener listener) {
        scaleListeners.remove(listener);
    }

    public void addOnRotateListener(OnRotateListener listener) {
        rotateListeners.add(listener);
    }

    public void removeOnRotateListener(OnRotateListener listener) {
        rotateListeners.remove(listener);
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnFlingListener {
        void onFling();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCompassAnimationListener {
        void onCompassAnimation();

        void onCompassAnimationFinished();
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnScaleListener {
        void onScaleBegin(StandardScaleGestureDetector detector);

        void onScale(StandardScaleGestureDetector detector);

        void onScaleEnd(StandardScaleGestureDetector detector);
    }

    public interface OnRotateListener {
        void onRotateBegin(RotateGestureDetector detector);

        void onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }
}
