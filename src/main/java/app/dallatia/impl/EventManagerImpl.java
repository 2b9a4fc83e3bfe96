/*
 * Turns control-level map event callbacks into MapboxMap listeners. _wrap picks a wrapper from the
 * event's runtime type. Each wrapper's attach registers that same instance as the matching
 * MapboxMap listener on mapHolder's map, and its detach removes that instance, so both calls must
 * reach the same MapboxMap. When Mapbox fires, the wrapper turns Mapbox types into plain values
 * (latitude and longitude, feature lists, or the holder itself) and calls the event. The click
 * wrappers share queryFeatures, which hit-tests rendered features at the touch point in the
 * requested layers.
 */
package app.dallatia.impl;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.azure.android.maps.control.EventManager;
import com.azure.android.maps.control.events.MapEvent;
import com.azure.android.maps.control.events.OnCameraIdle;
import com.azure.android.maps.control.events.OnCameraMove;
import com.azure.android.maps.control.events.OnCameraMoveCanceled;
import com.azure.android.maps.control.events.OnCameraMoveStarted;
import com.azure.android.maps.control.events.OnClick;
import com.azure.android.maps.control.events.OnFeatureClick;
import com.azure.android.maps.control.events.OnFling;
import com.azure.android.maps.control.events.OnLongClick;
import com.azure.android.maps.control.events.OnLongFeatureClick;
import com.azure.android.maps.control.events.OnMove;
import com.azure.android.maps.control.events.OnReady;
import com.azure.android.maps.control.events.OnRotate;
import com.azure.android.maps.control.events.OnScale;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;

/**
 * Adapts each control-level MapEvent to the matching MapboxMap listener, so callbacks receive
 * latitude/longitude pairs, feature lists or the DallaTiaImpl holder instead of Mapbox types.
 */
public final class EventManagerImpl extends EventManager {
    /**
     * Reached by every wrapper through the enclosing instance. Listener registration and
     * hit-testing go through its MapboxMap, and the feature-click wrappers also read its layer
     * list.
     */
    public final DallaTiaImpl mapHolder;

    public EventManagerImpl(DallaTiaImpl mapHolder) {
        this.mapHolder = mapHolder;
    }

    /**
     * Tests the event against each known callback type in a fixed order, and the first match wins.
     * An event that implements several of these interfaces therefore gets only the earliest
     * wrapper. layerIds reaches only the four click-style wrappers and is ignored for the rest.
     */
    @NonNull
    @Override
    public <T extends MapEvent> EventManager.EventWrapper _wrap(@NonNull T event, @Nullable String[] layerIds) {
        if (event instanceof OnReady)
            return new ReadyWrapper((OnReady) event);

        if (event instanceof OnClick)
            return new ClickWrapper((OnClick) event, layerIds);

        if (event instanceof OnLongClick)
            return new LongClickWrapper((OnLongClick) event, layerIds);

        if (event instanceof OnFeatureClick)
            return new FeatureClickWrapper((OnFeatureClick) event, layerIds);

        if (event instanceof OnLongFeatureClick)
            return new LongFeatureClickWrapper((OnLongFeatureClick) event, layerIds);

        if (event instanceof OnFling)
            return new FlingWrapper((OnFling) event);

        if (event instanceof OnCameraIdle)
            return new CameraIdleWrapper((OnCameraIdle) event);

        if (event instanceof OnCameraMove)
            return new CameraMoveWrapper((OnCameraMove) event);

        if (event instanceof OnCameraMoveStarted)
            return new CameraMoveStartedWrapper((OnCameraMoveStarted) event);

        if (event instanceof OnCameraMoveCanceled)
            return new CameraMoveCanceledWrapper((OnCameraMoveCanceled) event);

        if (event instanceof OnMove)
            return new MoveWrapper((OnMove) event);

        if (event instanceof OnScale)
            return new ScaleWrapper((OnScale) event);

        if (event instanceof OnRotate)
            return new RotateWrapper((OnRotate) event);

        // Unrecognised event types fall back to the base EventWrapper, so no Mapbox listener from
        // this class is involved for them.
        return new EventManager.EventWrapper<>(event);
    }

    @SuppressWarnings("unchecked")
    public class ReadyWrapper extends EventManager.EventWrapper<OnReady> {
        public ReadyWrapper(OnReady event) {
            super(event);
        }

        @Override
        public void attach() {
            // The callback receives the DallaTiaImpl holder, not the raw MapboxMap.
            this.event.onReady(mapHolder);
        }
    }

    @SuppressWarnings("unchecked")
    public class ClickWrapper extends EventManager.EventWrapper<OnClick> implements MapboxMap.OnMapClickListener {
        @Nullable
        public final String[] layerIds;

        public ClickWrapper(OnClick event, @Nullable String[] layerIds) {
            super(event);
            this.layerIds = layerIds;
        }

        @Override
        public void attach() {
            mapHolder.getMapboxMap().addOnMapClickListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnMapClickListener(this);
        }

        @Override
        public boolean onMapClick(@NonNull LatLng point) {
            if (layerIds == null || layerIds.length == 0 ||
                    !queryFeatures(EventManagerImpl.this, point, layerIds).isEmpty())
                return this.event.onClick(point.getLatitude(), point.getLongitude());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public class LongClickWrapper extends EventManager.EventWrapper<OnLongClick> implements MapboxMap.OnMapLongClickListener {
        @Nullable
        public final String[] layerIds;

        public LongClickWrapper(OnLongClick event, @Nullable String[] layerIds) {
            super(event);
            this.layerIds = layerIds;
        }

        @Override
        public void attach() {
            mapHolder.getMapboxMap().addOnMapLongClickListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnMapLongClickListener(this);
        }

        @Override
        public boolean onMapLongClick(@NonNull LatLng point) {
            if (layerIds == null || layerIds.length == 0 ||
                    !queryFeatures(EventManagerImpl.this, point, layerIds).isEmpty())
                return this.event.onLongClick(point.getLatitude(), point.getLongitude());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public class FeatureClickWrapper extends EventManager.EventWrapper<OnFeatureClick> implements MapboxMap.OnMapClickListener {
        @Nullable
        public final String[] layerIds;

        public FeatureClickWrapper(OnFeatureClick event, @Nullable String[] layerIds) {
            super(event);
            this.layerIds = layerIds;
        }

        @Override
        public void attach() {
            mapHolder.getMapboxMap().addOnMapClickListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnMapClickListener(this);
        }

        @Override
        public boolean onMapClick(@NonNull LatLng point) {
            String[] lids = layerIds;
            // With no layer filter, it falls back to every layer id that mapHolder.layers reports
            // at click time. Layers added after attach are therefore included.
            if (lids == null || lids.length == 0)
                lids = mapHolder.layers.getLayerIds().toArray(new String[0]);

            List<Feature> features = queryFeatures(EventManagerImpl.this, point, lids);
            // An empty hit list returns false without calling the callback, which leaves the click
            // unhandled.
            if (!features.isEmpty())
                return this.event.onFeatureClick(features);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public class LongFeatureClickWrapper extends EventManager.EventWrapper<OnLongFeatureClick> implements MapboxMap.OnMapLongClickListener {
        @Nullable
        public final String[] layerIds;

        public LongFeatureClickWrapper(OnLongFeatureClick event, @Nullable String[] layerIds) {
            super(event);
            this.layerIds = layerIds;
        }

        @Override
        public void attach() {
            mapHolder.getMapboxMap().addOnMapLongClickListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnMapLongClickListener(this);
        }

        @Override
        public boolean onMapLongClick(@NonNull LatLng point) {
            String[] lids = layerIds;
            if (lids == null || lids.length == 0)
                lids = mapHolder.layers.getLayerIds().toArray(new String[0]);

            List<Feature> features = queryFeatures(EventManagerImpl.this, point, lids);
            if (!features.isEmpty())
                return this.event.onLongFeatureClick(features);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public class FlingWrapper extends EventManager.EventWrapper<OnFling> implements MapboxMap.OnFlingListener {
        public FlingWrapper(OnFling event) {
            super(event);
        }

        @Override
        public void attach() {
            mapHolder.getMapboxMap().addOnFlingListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnFlingListener(this);
        }

        @Override
        public void onFling() {
            this.event.onFling();
        }
    }

    @SuppressWarnings("unchecked")
    public class CameraIdleWrapper extends EventManager.EventWrapper<OnCameraIdle> implements MapboxMap.OnCameraIdleListener {
        public CameraIdleWrapper(OnCameraIdle event) {
            super(event);
        }

        @Override
        public void attach() {
            mapHolder.getMapboxMap().addOnCameraIdleListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnCameraIdleListener(this);
        }

        @Override
        public void onCameraIdle() {
            this.event.onCameraIdle();
        }
    }

    @SuppressWarnings("unchecked")
    public class CameraMoveWrapper extends EventManager.EventWrapper<OnCameraMove> implements MapboxMap.OnCameraMoveListener {
        public CameraMoveWrapper(OnCameraMove event) {
            super(event);
        }

        @Override
        public void attach() {
            mapHolder.getMapboxMap().addOnCameraMoveListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnCameraMoveListener(this);
        }

        @Override
        public void onCameraMove() {
            this.event.onCameraMove();
        }
    }

    @SuppressWarnings("unchecked")
    public class CameraMoveStartedWrapper extends EventManager.EventWrapper<OnCameraMoveStarted> implements MapboxMap.OnCameraMoveStartedListener {
        public CameraMoveStartedWrapper(OnCameraMoveStarted event) {
            super(event);
        }

        @Override
        public void attach() {
            mapHolder.getMapboxMap().addOnCameraMoveStartedListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnCameraMoveStartedListener(this);
        }

        @Override
        public void onCameraMoveStarted(int reason) {
            this.event.onCameraMoveStarted(reason);
        }
    }

    @SuppressWarnings("unchecked")
    public class CameraMoveCanceledWrapper extends EventManager.EventWrapper<OnCameraMoveCanceled> implements MapboxMap.OnCameraMoveCanceledListener {
        public CameraMoveCanceledWrapper(OnCameraMoveCanceled event) {
            super(event);
        }

        @Override
        public void attach() {
            // The Mapbox registration methods here say Cancel while the callback says Canceled;
            // both refer to the same listener type.
            mapHolder.getMapboxMap().addOnCameraMoveCancelListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnCameraMoveCancelListener(this);
        }

        @Override
        public void onCameraMoveCanceled() {
            this.event.onCameraMoveCanceled();
        }
    }

    @SuppressWarnings("unchecked")
    public class MoveWrapper extends EventManager.EventWrapper<OnMove> implements MapboxMap.OnMoveListener {
        public MoveWrapper(OnMove event) {
            super(event);
        }

        @Override
        public void attach() {
            mapHolder.getMapboxMap().addOnMoveListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnMoveListener(this);
        }

        /**
         * Drag begin and end are not forwarded. OnMove gets one call per intermediate move update
         * and cannot tell when a gesture starts or stops.
         */
        @Override
        public void onMoveBegin(@NonNull MoveGestureDetector detector) {
        }

        @Override
        public void onMove(@NonNull MoveGestureDetector detector) {
            // The detector is dropped, so the callback has no access to drag distance or focal
            // point.
            this.event.onMove();
        }

        @Override
        public void onMoveEnd(@NonNull MoveGestureDetector detector) {
        }
    }

    @SuppressWarnings("unchecked")
    public class ScaleWrapper extends EventManager.EventWrapper<OnScale> implements MapboxMap.OnScaleListener {
        public ScaleWrapper(OnScale event) {
            super(event);
        }

        @Override
        public void attach() {
            mapHolder.getMapboxMap().addOnScaleListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnScaleListener(this);
        }

        /**
         * As with moves, only intermediate scale updates reach OnScale, and the scale factor is
         * not passed on.
         */
        @Override
        public void onScaleBegin(@NonNull StandardScaleGestureDetector detector) {
        }

        @Override
        public void onScale(@NonNull StandardScaleGestureDetector detector) {
            this.event.onScale();
        }

        @Override
        public void onScaleEnd(@NonNull StandardScaleGestureDetector detector) {
        }
    }

    @SuppressWarnings("unchecked")
    public class RotateWrapper extends EventManager.EventWrapper<OnRotate> implements MapboxMap.OnRotateListener {
        public RotateWrapper(OnRotate event) {
            super(event);
        }

        @Override
        public void attach() {
            mapHolder.getMapboxMap().addOnRotateListener(this);
        }

        @Override
        public void detach() {
            mapHolder.getMapboxMap().removeOnRotateListener(this);
        }

        /**
         * Only intermediate rotation updates reach OnRotate, without the angle.
         */
        @Override
        public void onRotateBegin(@NonNull RotateGestureDetector detector) {
        }

        @Override
        public void onRotate(@NonNull RotateGestureDetector detector) {
            this.event.onRotate();
        }

        @Override
        public void onRotateEnd(@NonNull RotateGestureDetector detector) {
        }
    }

    // ====================================================================================
    // Helpers
    // ====================================================================================

    public static List<Feature> queryFeatures(EventManagerImpl eventManager, @NonNull LatLng point, @NonNull String[] layerIds) {
        // Works from the map held by the given manager. The wrappers pass their enclosing
        // instance, so the query always runs on the map their listeners are registered with.
        MapboxMap mapboxMap = eventManager.mapHolder.getMapboxMap();
        // Rendered-feature queries work in screen pixels, so the geographic point is projected
        // first. Features that are not drawn on screen cannot be hit.
        PointF screen_pt = mapboxMap.getProjection().toScreenLocation(point);
        // Builds a 2 by 2 pixel box centred on the touch. For example, a point projected to (100,
        // 50) queries the rectangle from (99, 49) to (101, 51).
        RectF rect = new RectF(screen_pt.x - 1, screen_pt.y - 1, screen_pt.x + 1, screen_pt.y + 1);
        return mapboxMap.queryRenderedFeatures(rect, layerIds);
    }
}
