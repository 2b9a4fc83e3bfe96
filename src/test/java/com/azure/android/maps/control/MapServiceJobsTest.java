package com.azure.android.maps.control;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.azure.android.maps.control.events.OnAuthenticationNeeded;
import com.azure.android.maps.control.options.*;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.azure.android.maps.control.MapTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Traffic, accessibility, copyright and authentication: the map's calls to the map service and the platform. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapServiceJobsTest {

    /**
     * Runs after every test, so no activity opened here outlives its test.
     */
    @After
    public void close() {
        closeAll();
    }


    /**
     * Reads the visibility of the flow line layer for one mode, e.g. "relative" gives layer
     * "microsoft.maps.base.flow.relative.line". It throws if the style lacks that layer, so use it
     * only with modes the base style defines.
     */
    private static String visibility(DallaTia map, String mode) {
        return style(map).getLayer("microsoft.maps.base.flow." + mode + ".line").getVisibility().getValue();
    }

    @Test
    public void trafficFlowAndIncidentsFollowTheirOptions() throws Exception {
        DallaTia map = openMap();
        // A freshly opened map shows no flow, so the relative layer starts hidden.
        assertEquals("none", visibility(map, "relative"));
        // Choosing a flow mode shows only that mode's layer; the next call moves visibility to the
        // other mode's layer instead of adding it.
        map.setTraffic(TrafficOptions.flow(TrafficFlow.RELATIVE));
        assertEquals(List.of("none", "visible", "none"),
                List.of(visibility(map, "absolute"), visibility(map, "relative"), visibility(map, "relative-delay")));
        map.setTraffic(TrafficOptions.flow(TrafficFlow.RELATIVE_DELAY));
        assertEquals(List.of("none", "none", "visible"),
                List.of(visibility(map, "absolute"), visibility(map, "relative"), visibility(map, "relative-delay")));

        // Incidents: the tiles of the map service, icons by category and colours by magnitude from the library's
        // arrays, and the filters asked for.
        map.setTraffic(TrafficOptions.incidents(true), TrafficOptions.incidentCategoryFilter("accident", "jam"),
                TrafficOptions.incidentMagnitudeFilter("major"));
        // The Style is read once and queried again after traffic is turned off below, so the
        // removals are checked on the live style object.
        Style style = style(map);
        assertTrue(((VectorSource) style.getSource("azure_maps_traffic_incident")).getTileSet().getTiles()[0]
                .startsWith("https://azmapsdomain.invalid/traffic/incident/tile/pbf?"));
        String icon = String.valueOf(style.getLayer("azure_maps_traffic_incident").getProperties().get("icon-image").value);
        // Colour by magnitude: 0 grey, 1 and 2 orange, 3 and 4 red, anything else grey. The icon
        // joins the colour, "_" and a category name, so magnitude 3 with icon_category 1 yields
        // "red_accident".
        String colour = "[\"match\", [\"get\", \"magnitude\"], 0.0, \"grey\", 1.0, \"orange\", 2.0, \"orange\", 3.0, \"red\", 4.0, \"red\", \"grey\"]";
        assertTrue(icon, icon.contains("1.0, [\"concat\", " + colour + ", \"_\", \"accident\"], 2.0, "));
        // Category 13 maps to "cluster", and the trailing default of the category match is
        // "unknown".
        assertTrue(icon, icon.contains("13.0, \"cluster\", [\"concat\", " + colour + ", \"_\", \"unknown\"]]]"));
        // The images present do not follow the magnitude filter: grey_accident exists although
        // only magnitudes 3 and 4 pass it.
        assertNotNull(style.getImage("azure_maps_incident_red_jam"));
        assertNotNull(style.getImage("azure_maps_incident_grey_accident"));
        String filter = style.getLayer("azure_maps_traffic_incident").getFilter().toString();
        // "major" becomes the magnitudes 3 and 4, ANDed with an "any" of category tests;
        // "accident" and "jam" appear as icon_category values 1 and 6.
        assertTrue(filter, filter.startsWith("[\"all\", [\"in\", [\"get\", \"magnitude\"], [\"literal\", [3.0, 4.0]]], [\"any\", "));
        assertTrue(filter, filter.contains("[\"in\", [\"get\", \"icon_category\"], [\"literal\", [1.0, 6.0]]]"));
        // An empty magnitude filter drops that part, so the category "any" becomes the whole
        // filter.
        map.setTraffic(TrafficOptions.incidentMagnitudeFilter());
        filter = style.getLayer("azure_maps_traffic_incident").getFilter().toString();
        assertTrue(filter, filter.startsWith("[\"any\", "));

        // Turning incidents off removes both their layer and their source, while flow NONE only
        // hides the flow layers, which stay in the style.
        map.setTraffic(TrafficOptions.incidents(false), TrafficOptions.flow(TrafficFlow.NONE));
        assertNull(style.getLayer("azure_maps_traffic_incident"));
        assertNull(style.getSource("azure_maps_traffic_incident"));
        assertEquals("none", visibility(map, "relative-delay"));
    }

    /**
     * Collects the first text of every announcement event the shadow manager recorded, in send
     * order, and skips other event types. It returns all events sent in the test so far, not just
     * the latest.
     */
    private static List<String> announced(AccessibilityManager accessibility) {
        List<String> texts = new ArrayList<>();
        for (AccessibilityEvent event : shadowOf(accessibility).getSentAccessibilityEvents()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) texts.add(event.getText().get(0).toString());
        }
        return texts;
    }

    /** Turns on the screen reader's touch exploration, which the map's announcements need. */
    private static AccessibilityManager touchExploration() {
        AccessibilityManager accessibility = (AccessibilityManager) activity().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both flags are set on the shadow of the activity's manager, and the same manager is
        // returned so the test can read what was sent to it.
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        return accessibility;
    }

    @Test
    public void cameraChangesAreAnnouncedAndTheCopyrightFollowsTheSources() throws Exception {
        AccessibilityManager accessibility = touchExploration();
        DallaTia map = openMap(CameraOptions.center(45.46, 9.19), CameraOptions.zoom(10));
        TextView copyright = ((Activity) map.getContext()).findViewById(R.id.azure_maps_copyright);
        waitFor(() -> copyright.getText().toString().equals("\u00a9 Cartografia Esempio, \u00a9 Stradario Italia, \u00a92021\u00a0Contoso"));

        // The first stop sets where the map is, later ones tell how it moved: zoom at once, pans once a second.
        for (Option<?> camera : new Option[]{CameraOptions.zoom(12), CameraOptions.zoom(10), CameraOptions.zoom(11),
                CameraOptions.center(45.46, 9.19), CameraOptions.center(45.46, 9.25), CameraOptions.center(45.52, 9.25)}) {
            // Advancing the clock 2 s before each step keeps every pan past the one-second
            // spacing. Trace: zoom 12 only records the start; 10 gives "zoomed out" and 11 "zoomed
            // in"; centre 45.46, 9.19 is unchanged and gives nothing; lon 9.25 gives "moved east"
            // and lat 45.52 "moved north". That makes four announcements for six steps.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            map.setCamera(camera);
        }
        assertEquals(List.of("Map zoomed out", "Map zoomed in", "Map moved east", "Map moved north"), announced(accessibility));

        // Over the sea, out of the Italian road data's bounds; then the imagery of a satellite style.
        map.setCamera(CameraOptions.center(20, -150), CameraOptions.zoom(3));
        // Out of the road data's area, its attribution drops out and only the base cartography and
        // the final credit remain.
        waitFor(() -> copyright.getText().toString().equals("\u00a9 Cartografia Esempio, \u00a92021\u00a0Contoso"));
        map.setStyle(StyleOptions.style("satellite"));
        // Changing to the satellite style replaces the whole text with the imagery's attribution.
        waitFor(() -> copyright.getText().toString().equals("\u00a9 Immagini Esempio, \u00a92021\u00a0Contoso"));
    }

    @Test
    public void theMapLabelSpeaksTheOceanInTheMapsLanguage() throws Exception {
        AccessibilityManager accessibility = touchExploration();
        // Each map keeps its own language. Both maps live at once, in separate activities, and
        // announce through the same manager.
        DallaTia english = openMap(StyleOptions.language("en-GB"));
        english.setCamera(CameraOptions.center(20, -150), CameraOptions.zoom(3));
        // Announcements accumulate across the test, so each wait looks for the name anywhere in
        // the list.
        waitFor(() -> announced(accessibility).contains("Pacific Ocean"));
        DallaTia spanish = openMap(StyleOptions.language("es-ES"));
        spanish.setCamera(CameraOptions.center(30, -40), CameraOptions.zoom(3));
        waitFor(() -> announced(accessibility).contains("Océano Atlántico"));
        spanish.setCamera(CameraOptions.center(20, -150));
        waitFor(() -> announced(accessibility).contains("Océano Pacífico"));
        // Not over an ocean: no label.
        int spoken = announced(accessibility).size();
        // Over land, after one idle of the main looper, the announcement count must not have
        // grown.
        spanish.setCamera(CameraOptions.center(45.46, 9.19));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spoken, announced(accessibility).size());
        // The English map keeps its own names, which the Spanish one now shares a place with.
        english.setCamera(CameraOptions.center(30, -40));
        // The English map announces the Atlantic in English, although the Spanish map has already
        // spoken that spot in Spanish.
        waitFor(() -> announced(accessibility).contains("Atlantic Ocean"));
    }

    @Test
    public void theSubscriptionKeySignsTheMapServiceCalls() throws Exception {
        DallaTia map = openMap();
        assertEquals("light", map.getTheme());
        // The list is synchronized because the callback may be added to off the main thread while
        // waitFor reads it.
        List<String> needed = Collections.synchronizedList(new ArrayList<>());
        map.events.add((OnAuthenticationNeeded) () -> needed.add("auth"));
        // Only this map's options get the refused key, so the style request that follows is signed
        // with it.
        map.options.updateOptions(new Option<>(Options.SUBSCRIPTION_KEY, "not-a-key"));
        map.setStyle(StyleOptions.style("night"));
        // Refused twice: the style definitions, then the renderer's style document.
        waitFor(() -> needed.size() == 2 && style(map) == null);

        // With the accepted key back, the next style loads and grayscale_dark switches the theme
        // to dark.
        map.options.updateOptions(new Option<>(Options.SUBSCRIPTION_KEY, MapTestSupport.KEY));
        map.setStyle(StyleOptions.style("grayscale_dark"));
        waitFor(() -> style(map) != null && "dark".equals(map.getTheme()));
    }

    @Test
    public void aSignInRefusedIsReportedThroughTheLibrarysErrorPath() throws Exception {
        // This map is built without openMap, so the test neither starts the stub server nor sets a
        // subscription key.
        Activity activity = activity();
        MapControl control = new MapControl(activity, new Option<>(Options.AUTH_TYPE, "aad"),
                new Option<>(Options.AAD_TENANT, "flotta"), new Option<>(Options.AAD_APP_ID, "fleet2track"));
        activity.setContentView(control);
        control.onCreate(null);
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(
                log -> log.msg.equals("ADAL Auth failed: The user cancelled the authorization request")));
        // The sign-in fragment's tag is "AUTH_" followed by the tenant, "_" and the app id.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("AUTH_flotta_fleet2track"));
        boolean[] ready = new boolean[1];
        control.onReady(map -> ready[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        // After a refused sign-in the ready callback is not called, even once the looper has
        // idled.
        assertFalse(ready[0]);
        // Back stays the activity's: the sign-in leaves nothing on its back stack.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }
}
