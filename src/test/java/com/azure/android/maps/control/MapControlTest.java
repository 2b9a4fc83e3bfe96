package com.azure.android.maps.control;

import android.app.Activity;
import android.app.Application;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.azure.android.maps.control.events.OnFeatureClick;
import com.azure.android.maps.control.layer.SymbolLayer;
import com.azure.android.maps.control.options.CameraOptions;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.StyleOptions;
import com.azure.android.maps.control.options.SymbolLayerOptions;
import com.azure.android.maps.control.source.DataSource;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.Style;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.dallatia.impl.DallaTiaImpl;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapControlTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /** Runs the main looper until the condition holds: the map's style is fetched on a worker thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    static MapView mapView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof MapView) return (MapView) child;
            if (child instanceof ViewGroup && mapView((ViewGroup) child) != null) return mapView((ViewGroup) child);
        }
        return null;
    }

    static void tap(View view, PointF at) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapFromLayoutShowsFeaturesMovesCameraAndReportsFeatureClicks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_beacon_map);
        MapControl control = activity.findViewById(R.id.map_view);
        control.onCreate(null);
        DallaTia[] ready = new DallaTia[1];
        control.onReady(map -> ready[0] = map);
        waitFor(() -> ready[0] != null);
        DallaTia map = ready[0];

        map.setStyle(StyleOptions.style("night"));
        DataSource source = new DataSource();
        map.sources.add(source);
        Feature milan = Feature.fromGeometry(Point.fromLngLat(9.19, 45.46));
        milan.addStringProperty("title", "Milan");
        Feature monza = Feature.fromGeometry(Point.fromLngLat(9.27, 45.58));
        monza.addStringProperty("title", "Monza");
        source.add(new Feature[]{milan, monza});
        SymbolLayer layer = new SymbolLayer(source, SymbolLayerOptions.textField(Expression.get("title")));
        map.layers.add(layer);
        waitFor(() -> {
            Style style = ((DallaTiaImpl) map).getMapboxMap().getStyle();
            return style != null && style.getLayer(layer.getId()) != null;
        });
        Style style = ((DallaTiaImpl) map).getMapboxMap().getStyle();
        assertNotNull(style.getSource(source.getId()));
        assertTrue(style.getUri().contains("/styling/styles/night?"));

        map.setCamera(CameraOptions.center(Point.fromLngLat(9.23, 45.52)), CameraOptions.zoom(11));
        shadowOf(Looper.getMainLooper()).idle();
        CameraOptions camera = map.getCamera();
        assertEquals(11, camera.zoom, 1e-6);
        assertEquals(45.52, camera.center.getLatitude(), 1e-6);
        assertEquals(9.23, camera.center.getLongitude(), 1e-6);

        List<String> clicked = new ArrayList<>();
        map.events.add((OnFeatureClick) features -> {
            for (Feature f : features) clicked.add(f.getStringProperty("title"));
            return false;
        }, layer);
        tap(mapView(control), map.getScreenLocation(45.46, 9.19));
        assertEquals(List.of("Milan"), clicked);
    }
}
