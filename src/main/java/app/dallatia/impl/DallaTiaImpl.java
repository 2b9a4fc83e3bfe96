/*
 * Android side of DallaTia, built on the Mapbox SDK. The constructor sets up Mapbox logging,
 * strict mode and the HTTP client, and the _init methods supply the Android manager
 * implementations. When the MapboxMap arrives through onMapReady, registerOptionHandlers applies
 * the initial camera and binds option keys to map settings. pendingStyleLoads starts at 1 and is
 * counted down by the style-loaded listener: reaching zero calls sendMapAsync, and it gates
 * OnStyleChange, OnLoaded and isReady. applyCamera either fits bounds with padding or edits the
 * current camera, and can then shift the result by a pixel offset.
 */
package app.dallatia.impl;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.ControlManager;
import com.azure.android.maps.control.CopyrightDelegate;
import com.azure.android.maps.control.EventManager;
import com.azure.android.maps.control.ImageManager;
import com.azure.android.maps.control.Layer;
import com.azure.android.maps.control.LayerManager;
import com.azure.android.maps.control.MapMath;
import com.azure.android.maps.control.PopupManager;
import com.azure.android.maps.control.R;
import com.azure.android.maps.control.SourceManager;
import com.azure.android.maps.control.data.LightPosition;
import com.azure.android.maps.control.data.Offset;
import com.azure.android.maps.control.data.Padding;
import com.azure.android.maps.control.data.Pixel;
import com.azure.android.maps.control.events.OnLoaded;
import com.azure.android.maps.control.events.OnStyleChange;
import com.azure.android.maps.control.layer.FundamentalLayer;
import com.azure.android.maps.control.options.CameraOptions;
import com.azure.android.maps.control.options.LightOptions;
import com.azure.android.maps.control.options.Option;
import com.mapbox.geojson.BoundingBox;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.MapStrictMode;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.log.Logger;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.module.http.HttpRequestUtil;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.light.Light;
import com.mapbox.mapboxsdk.style.light.Position;

import java.util.List;

import okhttp3.Request;

/*
Implementation of DallaTia for Android
 */
public final class DallaTiaImpl extends DallaTia {
    /**
     * Null until onMapReady runs; applyCamera, getCamera, getScreenLocation and
     * queryRenderedFeatures dereference it without a check.
     */
    public MapboxMap mapboxMap = null;
    /**
     * Kept so that registerOptionHandlers can apply them as camera options once a map exists.
     */
    public Option[] initialOptions = null;
    /**
     * Number of style loads still expected before the map counts as ready; 1 stands for the
     * initial style.
     */
    public int pendingStyleLoads = 1;

    public DallaTiaImpl(Context context, MapHost host, Option[] options) {
        super(context, host, options);
        new CopyrightDelegate(this);
        initialOptions = options;
        new LightOptions();
        // Setup failures are caught, logged to telemetry and reported as a strict-mode violation,
        // so the constructor itself does not throw them.
        try {
            Logger.setLoggerDefinition(new LoggerDefinitionImpl());
            MapStrictMode.setStrictModeEnabled(false);
            Mapbox.getInstance(context, null);
            // Every Mapbox HTTP request goes through the client built by the network manager.
            HttpRequestUtil.setOkHttpClient(network.buildClient());
            telemetry.logInfo("DallaTia", "MapLoad");
        } catch (Exception error) {
            telemetry.logError("DallaTia", error,"MapLoad");
            com.azure.android.maps.control.MapStrictMode.violation(logger,
                    context.getString(R.string.azure_maps_exception_initialization_failed));
        }
    }

    @Override
    public ControlManager _initControlManager(MapHost host) {
        return new ControlManagerImpl(this, host);
    }

    @Override
    public EventManager _initEventManager() {
        return new EventManagerImpl(this);
    }

    @Override
    public ImageManager _initImageManager() {
        return new ImageManagerImpl(this);
    }

    @Override
    public LayerManager _initLayerManager() {
        return new LayerManagerImpl(this);
    }

    @Override
    public NetworkManagerImpl _initNetworkManager(Context context) {
        return new NetworkManagerImpl(this);
    }

    /**
     * Synchronized like onMapReady and isReady, so a caller on another thread sees the map
     * assigned in onMapReady.
     */
    public synchronized MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    @Override
    public PopupManager _initPopupManager(MapHost host) {
        return new PopupManagerImpl(this, host);
    }

    @Override
    public SourceManager _initSourceManager() {
        return new SourceManagerImpl(this);
    }

    /**
     * The target is projected to Mercator pixels at the camera's own zoom, shifted by the offset's
     * horizontal and vertical parts, and then projected back at that zoom. Zoom, bearing and tilt
     * are carried over by copying the position into the builder.
     */
    public final CameraPosition offsetCamera(CameraPosition position, Offset offset) {
        Pixel[] pixels = MapMath.mercatorPositionsToPixels(new com.azure.android.maps.control.data.Position[] {
                com.azure.android.maps.control.data.Position.fromLatLng(
                        new double[] { position.target.getLatitude(), position.target.getLongitude() }) },
                position.zoom);
        pixels[0].x += Offset.getHorizontalOffset(offset);
        pixels[0].y += Offset.getVerticalOffset(offset);
        com.azure.android.maps.control.data.Position shifted =
                MapMath.mercatorPixelsToPositions(pixels, position.zoom)[0];
        LatLng shiftedTarget = new LatLng(shifted.getLatitude(), shifted.getLongitude());
        CameraPosition.Builder builder = new CameraPosition.Builder(position);
        builder.target(shiftedTarget);
        return builder.build();
    }

    @SuppressWarnings("ConstantConditions")
    public final boolean applyCameraOptions(CameraPosition.Builder builder, OptionMap.OptionStore options) {
        boolean applied = false;
        com.azure.android.maps.control.data.Position center = options.getValue("center",
                com.azure.android.maps.control.data.Position.class);
        if (center != null) {
            builder.target(new LatLng(center.getLatitude(), center.getLongitude()));
            applied = true;
        }
        Double zoom = options.getValue("zoom", Double.class);
        if (zoom != null) {
            builder.zoom(zoom);
            applied = true;
        }
        Double bearing = options.getValue("bearing", Double.class);
        if (bearing != null) {
            builder.bearing(bearing);
            applied = true;
        }
        Double tilt = options.getValue("pitch", Double.class);
        if (tilt != null) {
            builder.tilt(tilt);
            applied = true;
        }
        return applied;
    }

    /**
     * Handlers are registered right away, so the initial camera is applied as soon as the map is
     * assigned.
     */
    public synchronized void onMapReady(MapboxMap value) {
        mapboxMap = value;
        registerOptionHandlers();
    }

    @Override
    public void applyCamera(Option... cameraOptions) {
        // The varargs form a single option group, so the store holds only what the caller passed.
        OptionMap optionMap = new OptionMap(new Option[][] { cameraOptions });
        OptionMap.OptionStore options = optionMap.store;
        CameraPosition position;
        Option boundsOption = options.get("bounds");
        Option paddingOption = options.get("padding");
        Option offsetOption = options.get("offset");
        Option centerOffsetOption = options.get("centerOffset");
        // The bounds path is taken when either bounds or padding carries a value. With padding
        // alone, the map's own "bounds" option supplies the box.
        if ((boundsOption != null && boundsOption.isValue()) ||
                (paddingOption != null && paddingOption.isValue())) {
            BoundingBox bounds = boundsOption != null ? (BoundingBox) boundsOption.getValue() :
                    (BoundingBox) this.options.store.get("bounds").getValue();
            Padding padding = paddingOption != null ? (Padding) paddingOption.getValue() :
                    new Padding();
            // The fitted position is worked out against the current map through getCameraPosition,
            // which makes this a bounds-to-camera conversion rather than a move.
            position = CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds.from(bounds.north(), bounds.east(), bounds.south(), bounds.west()),
                    padding.left, padding.top, padding.right, padding.bottom)
                    .getCameraPosition(mapboxMap);
            // In this path only "offset" is honoured; "centerOffset" applies only in the other
            // path.
            if (offsetOption != null && offsetOption.isValue()) {
                position = offsetCamera(position, (Offset) offsetOption.getValue());
            }
        } else {
            // Starting from the current camera means any field the caller leaves out keeps its
            // present value.
            CameraPosition.Builder builder = new CameraPosition.Builder(mapboxMap.getCameraPosition());
            applyCameraOptions(builder, options);
            position = builder.build();
            if (centerOffsetOption != null && centerOffsetOption.isValue()) {
                position = offsetCamera(position, (Offset) centerOffsetOption.getValue());
            }
        }

        CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
        // Animation type and duration come from the map's stored options, not from the
        // cameraOptions arguments. "fly" animates, "ease" eases, and any other value, null
        // included, moves the camera instantly.
        String type = this.options.store.getValue("type", String.class);
        Integer duration = this.options.store.getValue("duration", Integer.class);
        if ("fly".equals(type)) {
            mapboxMap.animateCamera(update, duration);
        } else if ("ease".equals(type)) {
            mapboxMap.easeCamera(update, duration);
        } else {
            mapboxMap.moveCamera(update);
        }
    }

    @Override
    public CameraOptions getCamera() {
        CameraOptions options = new CameraOptions();
        CameraPosition position = mapboxMap.getCameraPosition();
        options.zoom = position.zoom;
        // This Position constructor takes longitude first, so the LatLng parts are swapped here.
        options.center = new com.azure.android.maps.control.data.Position(position.target.getLongitude(),
                position.target.getLatitude());
        options.bearing = position.bearing;
        options.pitch = position.tilt;
        // Reports the map's current zoom limits, which the minZoom and maxZoom option listeners
        // set.
        options.minZoom = mapboxMap.getMinZoomLevel();
        options.maxZoom = mapboxMap.getMaxZoomLevel();
        return options;
    }

    @Override
    public Request getSignedRequest(Request request) {
        return network.authorizeRequest(request);
    }

    @Override
    public String getTheme() {
        return styleBuilder.theme;
    }

    @Override
    public PointF getScreenLocation(double latitude, double longitude) {
        return mapboxMap.getProjection().toScreenLocation(new LatLng(latitude, longitude));
    }

    @Override
    synchronized public boolean isReady() {
        // Requires both the initial style load to be counted down and the map to be present.
        return pendingStyleLoads == 0 && mapboxMap != null;
    }

    @Override
    public List<Feature> queryRenderedFeatures(RectF screenBounds, String... layerIds) {
        return mapboxMap.queryRenderedFeatures(screenBounds, layerIds);
    }

    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
        // Stores null before the map exists, so the key is always written.
        bundle.putParcelable("AZURE_MAPS_CAMERA",
                mapboxMap == null ? null : mapboxMap.getCameraPosition());
    }

    /**
     * Runs after every style load. It restores images, rebuilds sources and layers, and re-runs
     * the listeners for buildings, light and flow against the new style.
     */
    public MapView.OnDidFinishLoadingStyleListener styleLoadedListener = () -> {
        images._restore();
        sources._build();
        layers._build();
        options.refreshListeners("showBuildings");
        options.refreshListeners("lightAnchor", "lightColor", "lightIntensity",
                "lightPosition");
        options.refreshListeners("flow");
        // Trace: the counter starts at 1, so the first load takes it to 0 and calls sendMapAsync.
        // The check below then also passes, so OnStyleChange fires on that first load too. Later
        // loads skip this block and fire only OnStyleChange.
        if (pendingStyleLoads > 0) {
            if (--pendingStyleLoads == 0) {
                sendMapAsync();
            }
        }
        if (pendingStyleLoads == 0) {
            events.fire(OnStyleChange.class, OnStyleChange::onStyleChange);
        }
    };

    public MapView.OnDidFinishLoadingMapListener mapLoadedListener = () -> {
        // OnLoaded fires only if the initial style load has already been counted down when the map
        // finishes loading.
        if (pendingStyleLoads == 0) {
            events.fire(OnLoaded.class, OnLoaded::onLoaded);
        }
    };

    public final void registerOptionHandlers() {
        // The camera is applied before any listener is bound, and the default marker image is
        // registered under "marker-default".
        applyCamera(initialOptions);
        images.add("marker-default", R.drawable.azure_maps_marker_default);
        options.addBatchListener(options -> {
            // Style, language and view changes rebuild the style. The rebuilt style then runs
            // styleLoadedListener, which restores images, sources and layers.
            if (options.containsAny("style", "language", "view")) {
                styleBuilder.loadStyle();
            }
        });
        options.setOptionListener("maxZoom", Double.class, value -> {
            // Zoom limits are set as Mapbox preferences and read back by getCamera.
            mapboxMap.setMaxZoomPreference(value);
        }, true, false);
        options.setOptionListener("minZoom", Double.class, value -> {
            mapboxMap.setMinZoomPreference(value);
        }, true, false);
        options.setOptionListener("maxBounds", BoundingBox.class, value -> {
            // A null maxBounds is passed on as null bounds instead of being converted.
            LatLngBounds bounds = value == null ? null : LatLngBounds.from(value.north(),
                    value.east(), value.south(), value.west());
            mapboxMap.setLatLngBoundsForCameraTarget(bounds);
        }, true, false);
        options.setOptionListener("lightAnchor", String.class, value -> {
            // Each light listener checks the map, the style and the light in turn and does nothing
            // if any is missing, as before a style has loaded; styleLoadedListener re-runs these
            // listeners after each load.
            if (mapboxMap != null) {
                Style style = mapboxMap.getStyle();
                if (style != null) {
                    Light light = style.getLight();
                    if (light != null) {
                        light.setAnchor(value);
                    }
                }
            }
        }, true, false);
        options.setOptionListener("lightColor", String.class, value -> {
            if (mapboxMap != null) {
                Style style = mapboxMap.getStyle();
                if (style != null) {
                    Light light = style.getLight();
                    if (light != null) {
                        light.setColor(value);
                    }
                }
            }
        }, true, false);
        options.setOptionListener("lightIntensity", Float.class, value -> {
            if (mapboxMap != null) {
                Style style = mapboxMap.getStyle();
                if (style != null) {
                    Light light = style.getLight();
                    if (light != null) {
                        light.setIntensity(value);
                    }
                }
            }
        }, true, false);
        options.setOptionListener("lightPosition", LightPosition.class, value -> {
            if (mapboxMap != null) {
                Style style = mapboxMap.getStyle();
                if (style != null) {
                    Light light = style.getLight();
                    if (light != null) {
                        // LightPosition's radial, azimuthal and polar values map one-to-one onto
                        // the Mapbox light position.
                        light.setPosition(new Position(value.radialCoordinate,
                                value.azimuthalAngle, value.polarAngle));
                    }
                }
            }
        }, true, false);
        options.setOptionListener("showBuildings", Boolean.class, value -> {
            if (mapboxMap != null) {
                Style style = mapboxMap.getStyle();
                if (style != null) {
                    // Only fill-extrusion native layers belonging to FundamentalLayer instances
                    // are toggled. Boolean.TRUE makes them "visible", and false or null hides them
                    // with "none".
                    for (Layer layer : layers.layers) {
                        if (layer instanceof FundamentalLayer) {
                            for (String layerId : layer._getNativeLayerIds()) {
                                com.mapbox.mapboxsdk.style.layers.Layer nativeLayer =
                                        style.getLayer(layerId);
                                if (nativeLayer instanceof FillExtrusionLayer) {
                                    nativeLayer.setProperties(PropertyFactory.visibility(
                                            value == Boolean.TRUE ? "visible" : "none"));
                                }
                            }
                        }
                    }
                }
            }
        }, true, false);
    }
}
