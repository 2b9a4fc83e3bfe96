package com.azure.android.maps.control;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.azure.android.maps.control.options.Option;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.Style;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import app.dallatia.impl.DallaTiaImpl;
import server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the map tests: a ready map in a plain activity, waiting, touching. */
final class MapTestSupport {
    /** The key the replacement server accepts (data.json mapSubscriptionKeys), as the app sets it. */
    static final String KEY = "YOUR_AZURE_MAPS_SUBSCRIPTION_KEY";

    /** Runs the main looper until the condition holds (for up to 20 s): the map service is called on worker threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** A MapControl made with the options in a new activity, created and ready (the map service started). */
    static DallaTia openMap(Option... options) throws InterruptedException {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AzureMaps.setSubscriptionKey(KEY);
        MapControl control = new MapControl(activity, options);
        activity.setContentView(control);
        return ready(control);
    }

    static DallaTia ready(MapControl control) throws InterruptedException {
        control.onCreate(null);
        DallaTia[] ready = new DallaTia[1];
        control.onReady(map -> ready[0] = map);
        waitFor(() -> ready[0] != null);
        return ready[0];
    }

    /** The renderer's current style (null while one loads). */
    static Style style(DallaTia map) {
        return ((DallaTiaImpl) map).getMapboxMap().getStyle();
    }

    /** The renderer's view of a map made with openMap. */
    static MapView mapView(DallaTia map) {
        return mapView((ViewGroup) ((Activity) map.getContext()).findViewById(android.R.id.content));
    }

    static MapView mapView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof MapView) return (MapView) child;
            if (child instanceof ViewGroup && mapView((ViewGroup) child) != null) return mapView((ViewGroup) child);
        }
        return null;
    }

    /** A finger down and up at the point, held for the given time (a long press from 500 ms). */
    static void press(View view, PointF at, long millis) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, at.x, at.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View view, PointF at) {
        press(view, at, 50);
    }
}
