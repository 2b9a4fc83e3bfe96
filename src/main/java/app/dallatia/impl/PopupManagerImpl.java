/*
 * Shows popups as views inflated into an overlay layer of the map. The manager registers itself as
 * a camera-move listener on the first add. After that, every camera move calls update on each held
 * popup. Destroy clears the list and unregisters the listener.
 */
package app.dallatia.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.azure.android.maps.control.Popup;
import com.azure.android.maps.control.PopupManager;
import com.azure.android.maps.control.R;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class PopupManagerImpl extends PopupManager
        implements MapboxMap.OnCameraMoveListener {

    @NonNull
    public DallaTiaImpl mapHost;
    @NonNull
    public MapOverlays container;

    /**
     * This flag keeps the listener registered at most once. _destroy resets it, so a later add
     * registers the listener again.
     */
    public boolean listening;

    public PopupManagerImpl(@NonNull DallaTiaImpl mapHost, @NonNull MapOverlays container) {
        this.mapHost = mapHost;
        this.container = container;
    }

    @Override
    public void _add(@NonNull Popup popup, boolean open) {
        // Adds are ignored once the map view is destroyed, and a popup that is already held does
        // not get a second frame.
        if (container.mapView.isDestroyed() || popups.contains(popup)) {
            return;
        }

        if (listening == false) {
            listening = true;
            MapboxMap mapboxMap;
            synchronized (mapHost) {
                mapboxMap = mapHost.mapboxMap;
            }
            mapboxMap.addOnCameraMoveListener(this);
        }

        Context context = container.mapView.getContext();
        // The popups layer is passed as the parent for layout parameters, but attachToRoot is
        // false, so the frame is attached by the addView call that follows.
        ViewGroup frame = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.azure_maps_popup, container.popupsLayer, false);
        container.popupsLayer.addView(frame);

        // The frame and the map projection are set before the popup joins the list and gets its
        // first update.
        popup.setFrame(frame);
        MapboxMap mapboxMap;
        synchronized (mapHost) {
            mapboxMap = mapHost.mapboxMap;
        }
        popup.setProjection(mapboxMap.getProjection());
        popups.add(popup);
        popup.update();
    }

    @Override
    public void _remove(@NonNull Popup popup) {
        if (container.mapView.isDestroyed()) {
            return;
        }

        View frame = popup.getFrame();
        // The popup's content views are removed first, then the whole frame is detached from the
        // popups layer.
        ViewGroup popupLayer = frame.findViewById(R.id.azure_maps_popup_content);
        popupLayer.removeAllViews();
        container.popupsLayer.removeView(frame);

        if (popups != null) {
            popups.remove(popup);
        }
    }

    @Override
    public void _destroy() {
        popups.clear();
        MapboxMap mapboxMap;
        synchronized (mapHost) {
            mapboxMap = mapHost.mapboxMap;
        }
        // The camera listener is removed here, but the popup frames stay attached to the popups
        // layer.
        mapboxMap.removeOnCameraMoveListener(this);
        listening = false;
    }

    @Override
    public void onCameraMove() {
        for (Popup popup : popups) {
            popup.update();
        }
    }
}
