/*
 * Checks, under Robolectric with a stub server, that a map control inflated from a layout takes a
 * style, draws a data source through a symbol layer, moves its camera and reports taps on a
 * feature. The map is reached through ready, and the renderer's state through the DallaTiaImpl
 * cast, so the assertions read what the renderer holds.
 */
package com.azure.android.maps.control;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.azure.android.maps.control.events.OnFeatureClick;
import com.azure.android.maps.control.layer.SymbolLayer;
import com.azure.android.maps.control.options.CameraOptions;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.StyleOptions;
import com.azure.android.maps.control.options.SymbolLayerOptions;
import com.azure.android.maps.control.source.DataSource;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.dallatia.impl.DallaTiaImpl;
import server.StubServer;

import static com.azure.android.maps.control.MapTestSupport.mapView;
import static com.azure.android.maps.control.MapTestSupport.ready;
import static com.azure.android.maps.control.MapTestSupport.tap;
import static com.azure.android.maps.control.MapTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapControlTest {

    /**
     * Runs once, before any test of the class starts.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void mapFromLayoutShowsFeaturesMovesCameraAndReportsFeatureClicks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The key is set before setContentView inflates the layout that holds the map control.
        AzureMaps.setSubscriptionKey(MapTestSupport.KEY);
        activity.setContentView(R.layout.activity_beacon_map);
        MapControl control = activity.findViewById(R.id.map_view);
        DallaTia map = ready(control);

        map.setStyle(StyleOptions.style("night"));
        DataSource source = new DataSource();
        map.sources.add(source);
        // Point.fromLngLat takes longitude first: 9.19 east, 45.46 north.
        Feature milan = Feature.fromGeometry(Point.fromLngLat(9.19, 45.46));
        milan.addStringProperty("title", "Milan");
        Feature monza = Feature.fromGeometry(Point.fromLngLat(9.27, 45.58));
        monza.addStringProperty("title", "Monza");
        source.add(new Feature[]{milan, monza});
        SymbolLayer layer = new SymbolLayer(source, SymbolLayerOptions.textField(Expression.get("title")));
        map.layers.add(layer);
        // The check passes only once the style URI names night and the symbol layer is in that
        // style; the source is asserted present after that.
        waitFor(() -> {
            Style style = ((DallaTiaImpl) map).getMapboxMap().getStyle();
            return style != null && style.getUri().contains("/styling/styles/night?") && style.getLayer(layer.getId()) != null;
        });
        Style style = ((DallaTiaImpl) map).getMapboxMap().getStyle();
        assertNotNull(style.getSource(source.getId()));

        map.setCamera(CameraOptions.center(Point.fromLngLat(9.23, 45.52)), CameraOptions.zoom(11));
        // Runs the tasks queued on the main looper so the camera move is applied before it is read
        // back.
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
        // Taps at Milan's screen position; Monza lies 0.12 degrees further north, off the tap, so
        // only Milan's title is collected.
        tap(mapView(control), map.getScreenLocation(45.46, 9.19));
        assertEquals(List.of("Milan"), clicked);
    }
}
