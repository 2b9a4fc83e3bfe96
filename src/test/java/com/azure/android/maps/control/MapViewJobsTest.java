/*
 * Robolectric tests of the map control through its public classes. They cover camera options and
 * their limits; every named style with its theme, language and view; popups placed by anchor and
 * offset; controls in the corner containers; and event callbacks fired and then removed. Each test
 * opens a map with openMap, which starts the stub server, sets the key and waits for onReady.
 * Style loads are polled with waitFor, while camera, popup and control changes are asserted right
 * after the call. Gestures cannot be produced by touch here, so they are played by calling the
 * renderer's listener lists, which are read by reflection.
 */
package com.azure.android.maps.control;

import android.app.Activity;
import android.app.Application;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.azure.android.maps.control.controls.*;
import com.azure.android.maps.control.data.Pixel;
import com.azure.android.maps.control.data.Position;
import com.azure.android.maps.control.events.*;
import com.azure.android.maps.control.layer.BubbleLayer;
import com.azure.android.maps.control.options.*;
import com.azure.android.maps.control.source.DataSource;
import com.mapbox.geojson.BoundingBox;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dallatia.impl.DallaTiaImpl;

import static com.azure.android.maps.control.MapTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map's camera, style, popups, controls and events, through the library's public classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapViewJobsTest {

    @After
    public void close() {
        // Destroys this test's activities so later answers from the service do not reach a window
        // that is still attached.
        closeAll();
    }


    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares every camera field with a tolerance of 1e-6; getCamera returns a CameraOptions
     * whose center, zoom, bearing and pitch are read directly.
     */
    private static void assertCamera(DallaTia map, double lat, double lon, double zoom, double bearing, double pitch) {
        CameraOptions camera = map.getCamera();
        assertEquals(lat, camera.center.getLatitude(), 1e-6);
        assertEquals(lon, camera.center.getLongitude(), 1e-6);
        assertEquals(zoom, camera.zoom, 1e-6);
        assertEquals(bearing, camera.bearing, 1e-6);
        assertEquals(pitch, camera.pitch, 1e-6);
    }

    @Test
    public void cameraAndStyleFollowTheirOptions() throws Exception {
        DallaTia map = openMap();
        // Even with the "fly" animation, the camera is at its target when setCamera returns,
        // because the next line reads it without waiting.
        map.setCamera(CameraOptions.center(45.46, 9.19), CameraOptions.zoom(10), CameraOptions.bearing(30),
                CameraOptions.pitch(40), AnimationOptions.animationType("fly"));
        assertCamera(map, 45.46, 9.19, 10, 30, 40);
        // Zoom is not given, so it stays 10. Point.fromLngLat takes longitude first, so (12.5,
        // 41.9) means lat 41.9 and lon 12.5.
        map.setCamera(CameraOptions.center(Point.fromLngLat(12.5, 41.9)), CameraOptions.bearing(0), CameraOptions.pitch(0),
                AnimationOptions.animationType("ease"), new Option<>(Options.DURATION, 300));
        assertCamera(map, 41.9, 12.5, 10, 0, 0);

        // Fitted to a small box with padding and a zoom limit: the box's centre in the middle, no closer than 12.
        map.setCamera(CameraBoundsOptions.bounds(BoundingBox.fromLngLats(9.18, 45.455, 9.20, 45.465)),
                CameraBoundsOptions.padding(20), CameraBoundsOptions.maxZoom(12));
        // The box spans lon 9.18 to 9.20, so its centre longitude is 9.19, and the fitted zoom is
        // capped at 12.
        CameraOptions camera = map.getCamera();
        assertEquals(12, camera.zoom, 1e-6);
        // The bounds' maxZoom remains the camera's limit, so the later request for zoom 15 is also
        // held at 12.
        assertEquals(12, camera.maxZoom, 1e-6);
        assertEquals(9.19, camera.center.getLongitude(), 1e-6);
        map.setCamera(CameraOptions.zoom(15));
        assertEquals(12, map.getCamera().zoom, 1e-6);

        // Limits stay on the map: a minimum zoom, and bounds the centre keeps inside.
        map.setCamera(new Option<>(Options.MIN_ZOOM, 5.0), CameraOptions.zoom(2));
        // MIN_ZOOM 5 is given in the same call as zoom 2, and the zoom is clamped up to 5.
        assertEquals(5, map.getCamera().zoom, 1e-6);
        assertEquals(5, map.getCamera().minZoom, 1e-6);
        map.setCamera(new Option<>(Options.MAX_BOUNDS, BoundingBox.fromLngLats(6.6, 36.6, 18.5, 47.1)),
                CameraOptions.center(51.5, -0.12));
        // The asked centre lies north and west of the box (lat 36.6 to 47.1, lon 6.6 to 18.5), so
        // it is clamped to the north-west corner at lat 47.1, lon 6.6.
        assertEquals(47.1, map.getCamera().center.getLatitude(), 1e-6);
        assertEquals(6.6, map.getCamera().center.getLongitude(), 1e-6);

        // Every style the library names (MapStyle), with its theme, in the language and view asked for.
        Map<String, String> themes = new HashMap<>(Map.of("road", "light", "road_shaded_relief", "light", "grayscale_light", "light",
                "satellite", "dark", "satellite_road_labels", "dark", "grayscale_dark", "dark", "night", "dark"));
        // Map.of takes at most ten pairs, so the eleven styles are split over two calls into a
        // mutable HashMap.
        themes.putAll(Map.of("blank", "light", "blank_accessible", "light", "high_contrast_dark", "dark", "high_contrast_light", "light"));
        // Language and view are set once, before the loop, and each later style change keeps them,
        // as the URI check shows.
        map.setStyle(StyleOptions.language("it-IT"), StyleOptions.view("Unified"));
        for (String name : themes.keySet()) {
            map.setStyle(StyleOptions.style(name));
            // Waits until the loaded style's URI names this style and ends with the language and
            // view parameters; a style that is still loading reads as null.
            waitFor(() -> style(map) != null && style(map).getUri().contains("/styles/" + name + "?")
                    && style(map).getUri().endsWith("&language=it-IT&view=Unified"));
            assertEquals(themes.get(name), map.getTheme());
        }
    }

    @Test
    public void popupsShowTheirContentAtTheirPositionAndClose() throws Exception {
        DallaTia map = openMap(CameraOptions.center(45.46, 9.19), CameraOptions.zoom(10));
        // A plain view with a minimum size of 100 x 40 is the content, and the frame positions
        // asserted below follow from those sizes.
        View box = new View(map.getContext());
        box.setMinimumWidth(100);
        box.setMinimumHeight(40);
        // Position takes longitude first, unlike getScreenLocation, which takes latitude first.
        Popup milan = new Popup(PopupOptions.content(box), PopupOptions.position(new Position(9.19, 45.46)),
                PopupOptions.anchor("bottom"), PopupOptions.pixelOffset(new Pixel(0, -10)));
        TextView text = new TextView(map.getContext());
        text.setText("Monza");
        Popup monza = new Popup(PopupOptions.content(text), PopupOptions.position(new Position(9.27, 45.58)),
                PopupOptions.anchor("top-left"), PopupOptions.closeButton(false));
        map.popups.add(new Popup[]{milan, monza});

        PointF at = map.getScreenLocation(45.46, 9.19);
        // Anchor "bottom" centres the frame on the point, so x = at.x - 100/2. It also lifts the
        // frame by its height plus the 10 px offset, so y = at.y - 40 - 10.
        assertEquals(at.x - 50, milan.getFrame().getX(), 0.5);
        assertEquals(at.y - 40 - 10, milan.getFrame().getY(), 0.5);
        // The given content view becomes the first child of the frame's content container.
        assertEquals(text, ((ViewGroup) monza.getFrame().findViewById(R.id.azure_maps_popup_content)).getChildAt(0));
        // With anchor "top-left", the frame's left edge sits on the point's x.
        assertEquals(map.getScreenLocation(45.58, 9.27).x, monza.getFrame().getX(), 0.5);
        // closeButton(false) makes the close view GONE rather than merely hidden.
        assertEquals(View.GONE, monza.getFrame().findViewById(R.id.azure_maps_popup_close).getVisibility());

        // Popups follow the camera, and the close button hides the frame until it is opened again.
        map.setCamera(CameraOptions.center(45.5, 9.3));
        // After the camera moves, the frame is placed again, so its top matches the point's new
        // screen y.
        assertEquals(map.getScreenLocation(45.58, 9.27).y, monza.getFrame().getY(), 0.5);
        milan.setOptions(PopupOptions.anchor("left"));
        // Changing only the anchor keeps the position; with "left", the frame's left edge sits on
        // the point.
        assertEquals(map.getScreenLocation(45.46, 9.19).x, milan.getFrame().getX(), 0.5);
        View close = milan.getFrame().findViewById(R.id.azure_maps_popup_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // The close button makes the frame INVISIBLE, not GONE, and open() shows it again.
        assertEquals(View.INVISIBLE, milan.getFrame().getVisibility());
        milan.open();
        assertEquals(View.VISIBLE, milan.getFrame().getVisibility());
        map.popups.remove(monza);
        // Removing a popup detaches its frame, and getPopups keeps only the remaining one.
        assertNull(monza.getFrame().getParent());
        assertEquals(List.of(milan), List.of(map.popups.getPopups()));
    }

    private static View button(DallaTia map, int position, int button) {
        // Looks up the corner container first, then the button inside it, so a button with that id
        // in another corner does not match.
        return ((Activity) map.getContext()).findViewById(position).findViewById(button);
    }

    @Test
    public void controlsAtEachCornerChangeTheCameraAndTraffic() throws Exception {
        DallaTia map = openMap(CameraOptions.center(45.46, 9.19), CameraOptions.zoom(10));
        ZoomControl zoom = new ZoomControl();
        PitchControl pitch = new PitchControl(PitchControlOptions.pitchDegreesDelta(25f));
        RotationControl rotation = new RotationControl();
        TrafficControl traffic = new TrafficControl(TrafficControlOptions.trafficFlow(TrafficFlow.ABSOLUTE));
        // Added without a position, the zoom control lands in the top-right corner, as the next
        // check shows.
        map.controls.add(zoom);
        map.controls.add(pitch, new Option<>(ControlOptions.CONTROL_POSITION, "top-left"));
        map.controls.add(rotation, new Option<>(ControlOptions.CONTROL_POSITION, "bottom-left"));
        map.controls.add(traffic, new Option<>(ControlOptions.CONTROL_POSITION, "bottom-right"));

        assertTrue(button(map, R.id.azure_maps_control_position_top_right, R.id.azure_maps_btn_zoom_in).isShown());
        button(map, R.id.azure_maps_control_position_top_right, R.id.azure_maps_btn_zoom_in).performClick();
        button(map, R.id.azure_maps_control_position_top_left, R.id.azure_maps_btn_pitch_up).performClick();
        button(map, R.id.azure_maps_control_position_top_left, R.id.azure_maps_btn_pitch_up).performClick();
        button(map, R.id.azure_maps_control_position_bottom_left, R.id.azure_maps_btn_rotate_right).performClick();
        // Trace: zoom in takes 10 to 11; two pitch-ups take 0 to 25 to 50; rotate-right gives
        // bearing 345, which is -15 wrapped into 0 to 360.
        assertCamera(map, 45.46, 9.19, 11, 345, 50);
        button(map, R.id.azure_maps_control_position_top_left, R.id.azure_maps_btn_pitch_up).performClick();
        // A third step of 25 would reach 75, but the pitch stops at 60 and the pitch-up button is
        // then disabled.
        assertEquals(60, map.getCamera().pitch, 1e-6);
        assertFalse(button(map, R.id.azure_maps_control_position_top_left, R.id.azure_maps_btn_pitch_up).isEnabled());

        // The traffic button shows the flow the control was given, and hides it again.
        button(map, R.id.azure_maps_control_position_bottom_right, R.id.azure_maps_btn_traffic_flow).performClick();
        // The control was made with ABSOLUTE flow, so its button toggles the absolute flow layer
        // between visible and none.
        assertEquals("visible", style(map).getLayer("microsoft.maps.base.flow.absolute.line").getVisibility().getValue());
        button(map, R.id.azure_maps_control_position_bottom_right, R.id.azure_maps_btn_traffic_flow).performClick();
        assertEquals("none", style(map).getLayer("microsoft.maps.base.flow.absolute.line").getVisibility().getValue());

        map.controls.remove(zoom);
        assertNull(((Activity) map.getContext()).findViewById(R.id.azure_maps_btn_zoom_in));
        // The removed control's buttons leave the activity, and the other controls stay in the
        // order they were added.
        assertEquals(List.of(pitch, rotation, traffic), map.controls.controls);
    }

    /** The renderer stand-in's listeners of a gesture (it has no gesture input): a test plays the gesture on them. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> gestureListeners(DallaTia map, String gesture) throws Exception {
        // The field name is the gesture plus "Listeners", so "move" reads moveListeners; the list
        // is the map's own, and a wrong name throws NoSuchFieldException.
        Field listeners = MapboxMap.class.getDeclaredField(gesture + "Listeners");
        listeners.setAccessible(true);
        return (List<T>) listeners.get(((DallaTiaImpl) map).getMapboxMap());
    }

    @Test
    public void eventsFireWithTheirArgumentsUntilRemoved() throws Exception {
        DallaTia map = openMap(CameraOptions.center(45.46, 9.19), CameraOptions.zoom(10));
        List<String> seen = new ArrayList<>();
        // OnReady added to a map that is already ready still fires, with this map as its argument,
        // and it comes first in seen.
        map.events.add((OnReady) ready -> seen.add("ready " + (ready == map)));
        // The click handlers record the event and then return false through "&& false"; in the
        // expected order, the feature click still follows the click.
        OnClick click = (lat, lon) -> seen.add(String.format("click %.2f %.2f", lat, lon)) && false;
        map.events.add(click);
        map.events.add((OnLongClick) (lat, lon) -> seen.add(String.format("long click %.2f %.2f", lat, lon)) && false);
        map.events.add((OnCameraMove) () -> seen.add("move"));
        map.events.add((OnCameraIdle) () -> seen.add("idle"));
        map.events.add((OnMove) () -> seen.add("gesture move"));
        map.events.add((OnScale) () -> seen.add("scale"));
        map.events.add((OnRotate) () -> seen.add("rotate"));
        map.events.add((OnSourceAdded) source -> seen.add("source added " + source.getId()));
        map.events.add((OnSourceRemoved) source -> seen.add("source removed " + source.getId()));
        map.events.add((OnLayerAdded) layer -> seen.add("layer added " + layer.getId()));
        map.events.add((OnLayerRemoved) layer -> seen.add("layer removed " + layer.getId()));
        map.events.add((OnStyleChange) () -> seen.add("style"));
        map.events.add((OnLoaded) () -> seen.add("loaded"));

        // Adding the source and then the layer fires "source added" and "layer added" in that
        // order.
        DataSource places = new DataSource("places");
        map.sources.add(places);
        Feature monza = Feature.fromGeometry(Point.fromLngLat(9.27, 45.58));
        monza.addStringProperty("name", "Monza");
        places.add(monza);
        BubbleLayer bubbles = new BubbleLayer(places, "bubbles");
        map.layers.add(bubbles);
        // This handler is tied to the bubble layer, so only taps on that layer's features reach
        // it.
        map.events.add((OnFeatureClick) features -> seen.add("feature " + features.get(0).getStringProperty("name")) && false, bubbles);
        // This camera move produces one "move" and one "idle".
        map.setCamera(CameraOptions.center(45.5, 9.2));
        // A tap is a 50 ms press, below the 500 ms long press, so it reports a click at Monza with
        // lat and lon formatted to two decimals.
        tap(mapView(map), map.getScreenLocation(45.58, 9.27));
        // A 600 ms press at the centre reports a long click instead.
        press(mapView(map), map.getScreenLocation(45.5, 9.2), 600);
        // Every registered listener is called directly with a null argument, giving one gesture
        // move, one scale and one rotate.
        MapViewJobsTest.<MapboxMap.OnMoveListener>gestureListeners(map, "move").forEach(l -> l.onMove(null));
        MapViewJobsTest.<MapboxMap.OnScaleListener>gestureListeners(map, "scale").forEach(l -> l.onScale(null));
        MapViewJobsTest.<MapboxMap.OnRotateListener>gestureListeners(map, "rotate").forEach(l -> l.onRotate(null));
        assertEquals(List.of("ready true", "source added places", "layer added bubbles", "move", "idle",
                "click 45.58 9.27", "feature Monza", "long click 45.50 9.20", "gesture move", "scale", "rotate"), seen);

        seen.clear();
        map.setStyle(StyleOptions.style("grayscale_dark"));
        waitFor(() -> seen.contains("loaded"));
        // A style change reports "style" and then "loaded", with nothing in between.
        assertEquals(List.of("style", "loaded"), seen);
        map.layers.remove(bubbles);
        map.sources.remove(places);
        map.events.remove(click);
        tap(mapView(map), map.getScreenLocation(45.58, 9.27));
        // The removal events follow call order, layer then source. After the click handler is
        // removed, the tap records nothing, and the feature handler is silent because its layer is
        // gone.
        assertEquals(List.of("style", "loaded", "layer removed bubbles", "source removed places"), seen);
    }
}
