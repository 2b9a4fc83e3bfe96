/*
 * Base map controller. The constructor sets up a Handler on the main looper, a MapTelemetry keyed
 * by a fresh random sessionId, and the host, context and resources; subclasses supply the managers
 * through the abstract _init factories and report readiness through isReady. Callers ask for the
 * map with getMapAsync. Requests made before the map is ready wait in a list until sendMapAsync
 * drains it, and every callback runs later on the main looper. restoreState and saveState carry an
 * origin session label across Activity recreation.
 */
package app.dallatia.impl;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.azure.android.core.logging.ClientLogger;
import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.ControlManager;
import com.azure.android.maps.control.EventManager;
import com.azure.android.maps.control.ImageManager;
import com.azure.android.maps.control.LayerManager;
import com.azure.android.maps.control.PopupManager;
import com.azure.android.maps.control.SourceManager;
import com.azure.android.maps.control.StyleBuilder;
import com.azure.android.maps.control.events.OnReady;

import java.util.ArrayList;
import java.util.UUID;

public abstract class BaseMap {
    public static final String TAG = "DallaTia";
    public static final ClientLogger logger = new ClientLogger(TAG);
    /**
     * Random for each instance, so a recreated map gets a new value; the origin label kept by
     * saveState and restoreState is what links the two sessions.
     */
    public final String sessionId = UUID.randomUUID().toString();
    public final MapTelemetry telemetry;
    public final MapHost ui;
    public final Context context;
    public final Resources res;
    public final Resources.Theme resTheme;
    /**
     * Guarded by this object's monitor: getMapAsync and sendMapAsync are both synchronized, so no
     * callback can be added between sendMapAsync's readiness check and its clear.
     */
    private final ArrayList<OnReady> mapListeners = new ArrayList<>();
    public CameraAccessibilityAnnouncer accessibilityDelegate;
    public StyleBuilder styleBuilder;
    public TrafficFlowDelegate flowDelegate;
    public TrafficIncidentLayer incidentDelegate;
    public Bundle savedInstanceState;
    private Handler handler;

    public BaseMap(Context context, MapHost ui) {
        logger.verbose("lifecycle instantiated");
        // Bound to the context's main looper, so every OnReady callback is delivered on the UI
        // thread whichever thread calls getMapAsync.
        this.handler = new Handler(context.getMainLooper());
        this.telemetry = new MapTelemetry(context, sessionId);
        this.ui = ui;
        this.context = context;
        this.res = context.getApplicationContext().getResources();
        this.resTheme = context.getTheme();
    }

    public abstract NetworkManagerImpl _initNetworkManager(Context context);

    public abstract SourceManager _initSourceManager();

    public abstract EventManager _initEventManager();

    public abstract LayerManager _initLayerManager();

    public abstract PopupManager _initPopupManager(MapHost ui);

    public abstract ControlManager _initControlManager(MapHost ui);

    public abstract ImageManager _initImageManager();

    public abstract boolean isReady();

    public Context getContext() {
        return this.context;
    }

    /**
     * A ready map answers through a posted message, not inline, so the callback never runs inside
     * the caller's frame. The cast means a concrete subclass must also be a DallaTia, or the
     * posted callback throws ClassCastException.
     */
    public synchronized void getMapAsync(final OnReady callback) {
        if (isReady()) {
            handler.post(() -> callback.onReady((DallaTia) this));
        } else {
            mapListeners.add(callback);
        }
    }

    public Resources getRes() {
        return this.res;
    }

    public Resources.Theme getResourceTheme() {
        return resTheme;
    }

    /**
     * The label falls back in order: the value saved in the bundle, then the label already set,
     * then this instance's sessionId. For example, with no bundle and no label set, the
     * SessionInfo.OriginId property becomes the new sessionId.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            telemetry.label = savedInstanceState.getString("AZURE_MAPS_ORIGIN_SESSION_ID", telemetry.label);
        }
        if (null == telemetry.label) {
            telemetry.label = telemetry.sessionId;
        }
        telemetry.transmissionTarget.getPropertyConfigurator().setEventProperty("SessionInfo.OriginId", telemetry.label);
        this.savedInstanceState = savedInstanceState;
    }

    public void saveState(Bundle outState) {
        outState.putString("AZURE_MAPS_ORIGIN_SESSION_ID", null != telemetry.label ? telemetry.label : telemetry.sessionId);
    }

    /**
     * Does nothing until isReady returns true, so it has to be called again once the map becomes
     * ready. Each queued listener gets its own message on the same handler, in registration order,
     * and the list is then cleared so no listener fires twice.
     */
    public synchronized void sendMapAsync() {
        if (!isReady()) {
            return;
        }
        for (OnReady listener : mapListeners) {
            handler.post(() -> listener.onReady((DallaTia) this));
        }
        mapListeners.clear();
    }

    public abstract void onDestroy();
}
