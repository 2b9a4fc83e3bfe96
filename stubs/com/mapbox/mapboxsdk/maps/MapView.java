// Stand-in for com.mapbox.mapboxsdk.maps.MapView (mapbox-android-sdk 9.2.0), whose renderer needs the native
// library: a plain FrameLayout that draws nothing, holds one MapboxMap and turns a tap (ACTION_UP) into a map click.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Nothing is drawn and no gesture moves the camera here: a released touch only becomes a click or
 * long click, and every lifecycle call other than onDestroy does nothing, where the real view runs
 * its renderer through them.
 */
public class MapView extends FrameLayout {
    final List<OnDidFinishLoadingStyleListener> styleListeners = new CopyOnWriteArrayList<>();
    final List<OnDidFinishLoadingMapListener> mapListeners = new CopyOnWriteArrayList<>();
    private final MapboxMap map;
    private boolean destroyed;

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        map = new MapboxMap(this, options);
    }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        styleListeners.add(listener);
    }

    public void addOnDidFinishLoadingMapListener(OnDidFinishLoadingMapListener listener) {
        mapListeners.add(listener);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    /** A touch released before the long-press timeout is a map click, a later one a long click. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.onTap(new PointF(event.getX(), event.getY()),
                    event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout());
        }
        return true;
    }

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }

    public interface OnDidFinishLoadingMapListener {
        void onDidFinishLoadingMap();
    }
}
