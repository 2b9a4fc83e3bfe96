package com.azure.android.maps.control;

import app.dallatia.impl.BaseMap;
import app.dallatia.impl.CameraAccessibilityAnnouncer;
import app.dallatia.impl.MapHost;
import app.dallatia.impl.NetworkManagerImpl;
import app.dallatia.impl.OptionManager;
import app.dallatia.impl.TrafficFlowDelegate;
import app.dallatia.impl.TrafficIncidentLayer;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.azure.android.maps.control.events.OnLoaded;
import com.azure.android.maps.control.options.AnimationOptions;
import com.azure.android.maps.control.options.AuthenticationOptions;
import com.azure.android.maps.control.options.CameraOptions;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.ServiceOptions;
import com.azure.android.maps.control.options.StyleOptions;
import com.azure.android.maps.control.options.TrafficOptions;
import com.mapbox.geojson.Feature;

import java.util.List;

import okhttp3.Request;

/**
 * The map handed to onReady. It holds the map's options and the managers for its events,
 * sources, layers, images, popups and controls.
 */
public abstract class DallaTia extends BaseMap {
    public final OptionManager options;
    public final NetworkManagerImpl network;
    public final EventManager events;
    public final SourceManager sources;
    public final LayerManager layers;
    public final ImageManager images;
    public final PopupManager popups;
    public final ControlManager controls;

    /**
     * Built in the order the parts read each other: the options first, the network manager (which
     * listens to them) before the other managers, and the style builder before the accessibility
     * announcer. Given options win over the defaults.
     */
    public DallaTia(Context context, MapHost ui, Option[] options) {
        super(context, ui);
        this.options = new OptionManager(StyleOptions.defaults(), ServiceOptions.defaults(context),
                AuthenticationOptions.defaults(), TrafficOptions.defaults(), AnimationOptions.defaults(), options);
        network = _initNetworkManager(context);
        events = _initEventManager();
        sources = _initSourceManager();
        layers = _initLayerManager();
        images = _initImageManager();
        popups = _initPopupManager(ui);
        controls = _initControlManager(ui);
        styleBuilder = new StyleBuilder(this);
        flowDelegate = new TrafficFlowDelegate(this);
        incidentDelegate = new TrafficIncidentLayer(this);
        accessibilityDelegate = new CameraAccessibilityAnnouncer(this);
        // Camera listeners reach the native map, so the announcer is registered once it has
        // loaded, and only once.
        events.add(new OnLoaded() {
            @Override
            public void onLoaded() {
                events.remove(this);
                events.add(accessibilityDelegate);
            }
        });
    }

    /**
     * The options are kept, so a later call can rely on the animation type, duration or bounds
     * set here, and maxZoom and minZoom stay the map's zoom limits.
     */
    public void setCamera(Option... options) {
        this.options.updateOptions(options);
        applyCamera(options);
    }

    public void setStyle(Option... options) {
        this.options.updateOptions(options);
    }

    public void setTraffic(Option... options) {
        this.options.updateOptions(options);
    }

    public abstract void applyCamera(Option... cameraOptions);

    public abstract CameraOptions getCamera();

    public abstract Request getSignedRequest(Request request);

    public abstract String getTheme();

    public abstract PointF getScreenLocation(double latitude, double longitude);

    public abstract List<Feature> queryRenderedFeatures(RectF screenBounds, String... layerIds);

    /**
     * Popups follow the camera only once the map is ready, so only then is there a listener to
     * remove.
     */
    @Override
    public void onDestroy() {
        if (isReady()) {
            popups._destroy();
        }
        controls._destroy();
    }
}
