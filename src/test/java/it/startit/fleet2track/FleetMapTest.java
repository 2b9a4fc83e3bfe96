/*
 * End-to-end Robolectric tests of the fleet map and the real-time list. Each test signs in through
 * the splash screen and login with openMap, then drives views, menus, dialogs and settings. It
 * checks the outcome by reading the GeoJSON features in the map style's sources: pins by plate,
 * icons, labels, the user's pin and accuracy circles. Shared static state carries the current
 * activity (main), the controllers to destroy (started) and the simulated GPS clock (fixClock).
 * Server data is changed by reflection on server.Api's static db JSON under its class lock.
 * Polling helpers let asynchronous answers and timers land before each assertion.
 */
package it.startit.fleet2track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.MapControl;
import com.azure.android.maps.control.options.CameraOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import app.dallatia.impl.DallaTiaImpl;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FleetMapTest {

    /**
     * The activity every helper acts on; openMap sets it, and a test that recreates the activity
     * must reassign it, or helpers such as searchItem and openSettings keep using the old
     * instance.
     */
    static FragmentChangeActivity main;
    /**
     * Every FragmentChangeActivity controller a test built; destroyActivities ends each one and
     * then clears the list, so a controller is never destroyed twice across tests.
     */
    static List<ActivityController<?>> started = new ArrayList<>();

    /** Ends the test's activities as the system would, so their receivers and timers do not reach the next test. */
    @After
    public void tearDown() {
        destroyActivities();
    }

    @Test
    public void liveMapShowsOnePinPerVehicleWithItsIconAndLabelAndFollowsTheServer() {
        // openMap returns only once at least one pin is drawn, so the pins can be read straight
        // away.
        FleetMapFragment map = openMap("device-admin-01", "admin@flotta.example", "admin123");
        Map<String, Feature> pins = pins(map);
        // pins is a TreeMap keyed by plate, so this compares exactly the set of plates shown,
        // regardless of order.
        assertEquals(Set.of("AB123CD", "EF456GH", "IJ012KL"), pins.keySet());
        // Stopped vehicles show their class's stop icon; one whose status is not 0 (EF456GH) the damage icon.
        assertEquals("i_stop_3", pins.get("AB123CD").getStringProperty("icon"));
        assertEquals("i_damage", pins.get("EF456GH").getStringProperty("icon"));
        assertEquals("i_stop_2", pins.get("IJ012KL").getStringProperty("icon"));
        assertEquals("AB123CD", pins.get("AB123CD").getStringProperty("title"));

        // serverMoves only changes the server's data; the map sees the new point at its next timed
        // refresh, hence waitSeconds rather than a plain wait.
        serverMoves("IJ012KL", 45.4700, 9.2000);
        waitSeconds(30, () -> ((Point) pins(map).get("IJ012KL").geometry()).latitude() == 45.47);
        // The new point carries speed 30, so the same class-2 vehicle switches from its stop icon
        // to its move icon.
        assertEquals("i_move_2", pins(map).get("IJ012KL").getStringProperty("icon"));
    }

    @Test
    public void restrictedUserSeesOnlyThePlatesAndPeriodsGranted() {
        FleetMapFragment map = openMap("device-mario", "mario.rossi@flotta.example", "mario123");
        Map<String, Feature> pins = pins(map);
        // Of the three vehicles, only the two granted to this user get a pin.
        assertEquals(Set.of("AB123CD", "EF456GH"), pins.keySet());
        // EF456GH is granted until 3 days ago: its pin stays where it was then (Milan), not where it is now (Monza).
        Point ef = (Point) pins.get("EF456GH").geometry();
        // A 1e-9 degree tolerance demands the stored position itself, not a nearby one.
        assertEquals(45.4641, ef.latitude(), 1e-9);
        assertEquals(9.1919, ef.longitude(), 1e-9);
    }

    @Test
    public void groupFilterLimitsThePinsAndTheList() {
        FleetMapFragment map = openMap("device-admin-01", "admin@flotta.example", "admin123");
        // The group filter button opens an AlertDialog whose list holds the groups as checkable
        // items.
        map.getView().findViewById(R.id.floating_action_btn_map_filter_by_group).performClick();
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Furgoni", groups.getListView().getAdapter().getItem(0));
        // Waiting until the first entry shows as checked means the click below toggles it from a
        // known state.
        AppRun.waitFor(() -> groups.getListView().isItemChecked(0));
        groups.getListView().performItemClick(null, 0, 0);
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog closes, only the vehicle left by the group choice keeps a pin.
        AppRun.waitFor(() -> pins(map).size() == 1);
        assertTrue(pins(map).containsKey("IJ012KL"));

        // The choice holds for the next refresh and for the realtime list.
        refreshed(map);
        // refreshed returns only after the refresh's answer arrives, so this count reflects the
        // new data.
        assertEquals(1, pins(map).size());
        // performIdentifierAction runs the drawer entry as a tap on it would.
        main.navView.getMenu().performIdentifierAction(R.id.nav_realtime_list, 0);
        ListView list = main.findViewById(R.id.ListOfVehicles);
        assertEquals(1, list.getAdapter().getCount());
        // The list adapter's items are Trace beans, read back by plate.
        assertEquals("IJ012KL", ((it.startit.fleet2track.beans.Trace) list.getAdapter().getItem(0)).getPlate());
    }

    @Test
    public void realtimeListSearchesAndARowOpensTheMapCentredOnThatVehicle() {
        openMap("device-admin-01", "admin@flotta.example", "admin123");
        main.navView.getMenu().performIdentifierAction(R.id.nav_realtime_list, 0);
        ListView list = main.findViewById(R.id.ListOfVehicles);
        // The unfiltered list holds one row per vehicle, the same three as the map.
        assertEquals(3, list.getAdapter().getCount());
        // The toolbar menu is swapped for the list's: the refresh item is gone and a search item
        // is present once the list fragment owns the toolbar.
        AppRun.waitFor(() -> main.getToolbar().getMenu().findItem(R.id.action_refresh) == null && searchItem() != null);
        SearchView search = searchView();
        // Passing false filters on the text change alone, without submitting the query.
        search.setQuery("ZZ999", false);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 0);
        // An empty result shows the list's no-results container.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_no_results_find_cont).getVisibility());
        // Each query searches every vehicle, whatever was typed before it.
        search.setQuery("123", false);
        // Only AB123CD contains "123".
        AppRun.waitFor(() -> list.getAdapter().getCount() == 1);
        search.setQuery("12", false);
        // "12" matches both AB123CD and IJ012KL.
        AppRun.waitFor(() -> list.getAdapter().getCount() == 2);
        search.setQuery("EF", false);
        // "EF" leaves only EF456GH, which becomes row 0 for the click below.
        AppRun.waitFor(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(null, 0, 0);
        // The map opened from a row still shows the whole fleet, so the wait also requires all
        // three pins.
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof FleetMapFragment && pins((FleetMapFragment) main.getCurrentFragment()).size() == 3);
        FleetMapFragment map = (FleetMapFragment) main.getCurrentFragment();
        // Zoom 15 marks that the camera move to the chosen vehicle has finished.
        AppRun.waitFor(() -> map(map).getCamera().zoom == 15);
        assertCentredOn(map, 45.5845, 9.2744);
        // The info window opens on the chosen vehicle's plate.
        assertEquals("EF456GH", ((TextView) map.getView().findViewById(R.id.txt_infowindow_plate)).getText().toString());

        // With the Driver label, both searches find the driver's vehicle among those with and without a driver.
        ((ToggleSwitch) openSettings().findViewById(R.id.toggleSwitchMultiple)).setCheckedPosition(2);
        // Back leaves the settings stacked over the map and returns to it.
        main.onBackPressed();
        ListView found = map.getView().findViewById(R.id.findList);
        AppRun.waitFor(() -> searchItem() != null);
        refreshed(map); // the map's search takes the label at a refresh
        // Expanding the search item shows the map's own find list.
        searchItem().expandActionView();
        searchView().setQuery("ros", false);
        // With the driver label active, the query matches one vehicle's driver name.
        AppRun.waitFor(() -> found.getAdapter().getCount() == 1);
        main.navView.getMenu().performIdentifierAction(R.id.nav_realtime_list, 0);
        ListView drivers = main.findViewById(R.id.ListOfVehicles);
        AppRun.waitFor(() -> main.getToolbar().getMenu().findItem(R.id.action_refresh) == null && searchItem() != null);
        searchView().setQuery("ros", false);
        AppRun.waitFor(() -> drivers.getAdapter().getCount() == 1);
        // The driver match in the list is AB123CD, the vehicle whose driver name was set.
        assertEquals("AB123CD", ((it.startit.fleet2track.beans.Trace) drivers.getAdapter().getItem(0)).getPlate());
    }

    @Test
    public void aRealtimeListRowOpensTheMapAfterTheDeviceTurns() {
        openMap("device-admin-01", "admin@flotta.example", "admin123");
        main.navView.getMenu().performIdentifierAction(R.id.nav_realtime_list, 0);
        // The "+land" qualifier adds landscape to the current configuration; configurationChange
        // below then recreates the activity with it.
        RuntimeEnvironment.setQualifiers("+land");
        // started.get(0) is the controller openMap stored, so main must be re-read from it after
        // the recreation.
        main = (FragmentChangeActivity) started.get(0).configurationChange().visible().get();
        // The recreated activity must restore the list fragment before its row can be clicked.
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof RealtimeListFragment);
        ((ListView) main.findViewById(R.id.ListOfVehicles)).performItemClick(null, 0, 0);
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof FleetMapFragment);
    }

    @Test
    public void searchCentresOnAVehicleFollowsOneFitsAllAndResetsTheCompass() {
        FleetMapFragment map = openMap("device-admin-01", "admin@flotta.example", "admin123");
        ListView found = map.getView().findViewById(R.id.findList);
        searchItem().expandActionView();
        searchView().setQuery("ZZ999", false);
        // A query matching no plate empties the find list.
        AppRun.waitFor(() -> found.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.ll_no_results_find).getVisibility());
        // Lower-case "ef4" still finds EF456GH, so the map search ignores case.
        searchView().setQuery("ef4", false);
        AppRun.waitFor(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        // Picking the result moves the camera to zoom 15 on that vehicle.
        AppRun.waitFor(() -> map(map).getCamera().zoom == 15);
        assertCentredOn(map, 45.5845, 9.2744);
        assertEquals("EF456GH", ((TextView) map.getView().findViewById(R.id.txt_infowindow_plate)).getText().toString());

        // Fit all: every pin on screen again.
        View fit = map.getView().findViewById(R.id.floating_action_btn_map_fitbounds);
        assertEquals(View.VISIBLE, fit.getVisibility());
        fit.performClick();
        // Every plate's pin must project inside the map view's bounds.
        AppRun.waitFor(() -> pins(map).keySet().stream().allMatch(plate -> pinOnScreen(map, plate)));

        // Follow: the search picks the vehicle, which is then the only pin until the follow is closed.
        map.getView().findViewById(R.id.floating_action_btn_map_follow).performClick();
        searchView().setQuery("IJ", false);
        AppRun.waitFor(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        // While following, the pins shrink to the followed vehicle alone, and it is kept on
        // screen.
        AppRun.waitFor(() -> pins(map).keySet().equals(Set.of("IJ012KL")) && pinOnScreen(map, "IJ012KL"));
        map.getView().findViewById(R.id.floating_action_btn_map_CloseFollow).performClick();
        // Closing the follow brings back all three pins.
        AppRun.waitFor(() -> pins(map).size() == 3);

        // Turning the map shows the compass; a tap turns the map north again.
        map(map).setCamera(CameraOptions.bearing(40.0));
        View compass = map.getView().findViewById(R.id.floating_action_btn_map_compass);
        AppRun.waitFor(() -> compass.getVisibility() == View.VISIBLE);
        compass.performClick();
        // The compass tap resets the bearing to north, 0.
        AppRun.waitFor(() -> map(map).getCamera().bearing == 0);
    }

    @Test
    public void styleSpinnerAndTrafficSettingChangeTheMap() {
        FleetMapFragment map = openMap("device-admin-01", "admin@flotta.example", "admin123");
        DallaTia dallaTia = map(map);
        // Before traffic is turned on, the map option store holds "none" for the flow setting.
        assertEquals("none", dallaTia.options.store.getValue("flow", String.class));
        ((Spinner) map.getView().findViewById(R.id.spinner_style)).setSelection(1);
        // Style loading is asynchronous; style() can be null in between, hence the null check.
        AppRun.waitFor(() -> style(dallaTia) != null && style(dallaTia).getUri().contains("/styles/night?"));
        // Sources belong to the style, so the pins must be drawn again on the new one.
        AppRun.waitFor(() -> pins(map).size() == 3);

        Switch traffic = openSettings().findViewById(R.id.switchShowTraffic);
        // performClick toggles the traffic switch on.
        traffic.performClick();
        assertEquals("relative", dallaTia.options.store.getValue("flow", String.class));
        // Turning traffic on sets the flow to "relative" and enables incidents in the same option
        // store.
        assertEquals(Boolean.TRUE, dallaTia.options.store.getValue("incidents", Boolean.class));
        main.onBackPressed();
        assertTrue(main.getCurrentFragment() instanceof FleetMapFragment);
        // The style chosen stays through the next refresh, and the traffic choice is stored.
        refreshed(map);
        assertTrue(style(dallaTia).getUri().contains("/styles/night?"));
        // The traffic choice is persisted under PREFS_SHOW_TRAFFIC.
        assertTrue(GlobalData.prefs.getBoolean("PREFS_SHOW_TRAFFIC", false));
    }

    @Test
    public void settingsChangeTheLabelsShowBeaconsAndTheUsersPosition() {
        FleetMapFragment map = openMap("device-admin-01", "admin@flotta.example", "admin123");
        View settings = openSettings();
        ToggleSwitch label = settings.findViewById(R.id.toggleSwitchMultiple);
        // Position 2 of the label toggle shows the driver's name as each pin's title.
        label.setCheckedPosition(2);
        AppRun.waitFor(() -> "Mario Rossi".equals(pins(map).get("AB123CD").getStringProperty("title")));
        // A vehicle without a driver gets "-" as its title.
        assertEquals("-", pins(map).get("IJ012KL").getStringProperty("title"));
        label.setCheckedPosition(1);
        // Position 1 shows a different per-vehicle value, "1001" for AB123CD.
        AppRun.waitFor(() -> "1001".equals(pins(map).get("AB123CD").getStringProperty("title")));

        ((Switch) settings.findViewById(R.id.switch2)).performClick();
        AppRun.waitFor(() -> pins(map).containsKey("BCN003"));
        assertEquals("beacon", pins(map).get("BCN003").getStringProperty("icon"));

        ((Switch) settings.findViewById(R.id.switch1)).performClick();
        main.onBackPressed();
        // A first fix far away, then the user's real one: the map fits the pins and the latest fix only.
        fix(41.9028, 12.4964, 30);
        // userPin is the point carrying a USER_LOCATION property; the first fix places it.
        AppRun.waitFor(() -> userPin(map) != null && ((Point) userPin(map).geometry()).latitude() == 41.9028);
        fix(45.4700, 9.1900, 50);
        AppRun.waitFor(() -> ((Point) userPin(map).geometry()).latitude() == 45.47);
        // circlesAround counts polygons whose first vertex lies within 0.01 degrees of the point:
        // one circle at the latest fix, none left at the earlier one.
        assertEquals(1, circlesAround(map, 45.47, 9.19));
        assertEquals(0, circlesAround(map, 41.9028, 12.4964));
        map.getView().findViewById(R.id.floating_action_btn_map_fitbounds).performClick();
        // Fit all must show both the user's latest fix and EF456GH's pin.
        AppRun.waitFor(() -> onScreen(map, 45.47, 9.19) && onScreen(map, 45.5845, 9.2744));
        // A zoom above 9 shows the fit did not also take in the first, distant fix.
        assertTrue(map(map).getCamera().zoom > 9);

        map.getView().findViewById(R.id.floating_action_btn_map_my_location).performClick();
        // The my-location button zooms to 18 on the latest fix.
        AppRun.waitFor(() -> map(map).getCamera().zoom == 18);
        assertCentredOn(map, 45.47, 9.19);

        // Position off: the user's pin and its circle leave the map.
        ((Switch) openSettings().findViewById(R.id.switch1)).performClick();
        // With position off there is no USER_LOCATION point.
        assertEquals(null, userPin(map));
        assertEquals(0, circlesAround(map, 45.47, 9.19));
    }

    /** Position off while the fleet map is still loading (here its map service refuses the key, so it stays so). */
    @Test
    public void positionOffBeforeTheMapIsReady() throws ReflectiveOperationException {
        // Same device preparation as openMap, but the sign-in is done by AppRun.signIn instead of
        // the launcher.
        AppRun.prepare("device-admin-01");
        AppRun.freshProcess();
        // Position is stored as on, so the app starts wanting the user's location.
        Functions.putBooleanInPrefs(RuntimeEnvironment.getApplication(), "posizione", true);
        // The in-process server's data lives in server.Api's static db field, reached by
        // reflection.
        Class<?> api = Class.forName("server.Api");
        Field db = api.getDeclaredField("db");
        db.setAccessible(true);
        // keys is the live array inside db and is emptied in place; kept is a deep copy for
        // restoring it.
        JsonArray keys = ((JsonObject) db.get(null)).getAsJsonArray("mapSubscriptionKeys"), kept = keys.deepCopy();
        // The Api class lock, the same one serverMoves takes, is held while the shared array
        // changes.
        synchronized (api) {
            while (keys.size() > 0) keys.remove(0);
        }
        // The finally block puts the keys back even when an assertion fails, so whatever reads db
        // next sees them.
        try {
            ActivityController<FragmentChangeActivity> screen = AppRun.signIn("admin@flotta.example", "admin123", "Telefono di prova");
            started.add(screen);
            main = screen.get();
            FleetMapFragment map = (FleetMapFragment) main.getCurrentFragment();
            ((Switch) openSettings().findViewById(R.id.switch1)).performClick();
            // Turning position off must still be stored although the map never got ready.
            assertFalse(GlobalData.prefs.getBoolean("posizione", true));
            // With no key the map never becomes ready, so map() finds none.
            assertEquals(null, map(map));
        } finally {
            synchronized (api) {
                keys.addAll(kept);
            }
        }
    }

    // ---- helpers, shared with HistoryTest ----

    static void destroyActivities() {
        // Each activity runs pause, stop and destroy in the order the lifecycle requires.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        started.clear();
        // Answers still on their way land here, not in the next test.
        long end = System.currentTimeMillis() + 2000;
        // The condition is false until the 2 s have passed, so waitSeconds keeps idling the main
        // looper for about 2 s, with its 5 s limit above that.
        waitSeconds(5, () -> System.currentTimeMillis() > end);
    }

    /** Logs in from the launcher (naming the device at the first login on it) and returns the fleet map with its pins. */
    static FleetMapFragment openMap(String deviceId, String user, String password) {
        // The device id decides whether this is its first login, which brings up the device-name
        // dialog.
        AppRun.prepare(deviceId);
        // A fresh process: the statics the earlier tests of the class left.
        AppRun.freshProcess();
        // These static flags keep their values across tests; they are reset to false so each map
        // starts in the same mode.
        FleetMapFragment.historyShownOnMap = FleetMapFragment.followPushpin = FleetMapFragment.showSinglePushPin = false;
        // setup() runs the splash screen through create, start and resume.
        ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        Intent[] next = new Intent[1];
        // getNextStartedActivity hands each intent out only once, so the first non-null one is
        // latched in next[0] and not read again.
        AppRun.waitFor(() -> next[0] != null || (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        // The main activity is built from the intent the splash screen started.
        ActivityController<FragmentChangeActivity> screen = Robolectric.buildActivity(FragmentChangeActivity.class, next[0]).setup();
        started.add(screen);
        main = screen.get();
        AppRun.login(user, password);
        // Either the map appears directly, or the device-name dialog shows first on a device's
        // first login.
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof FleetMapFragment || deviceNameDialog() != null);
        MaterialDialog name = deviceNameDialog();
        // Only a first login on the device has the naming dialog to answer.
        if (name != null) {
            name.getInputEditText().setText("Telefono di prova");
            name.getActionButton(DialogAction.POSITIVE).performClick();
        }
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof FleetMapFragment && !pins((FleetMapFragment) main.getCurrentFragment()).isEmpty());
        return (FleetMapFragment) main.getCurrentFragment();
    }

    static MaterialDialog deviceNameDialog() {
        // The latest dialog counts only if it is a showing MaterialDialog with an input field;
        // anything else gives null.
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText() != null ? (MaterialDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** The fragment's map once it is ready, else null. */
    static DallaTia map(FleetMapFragment fragment) {
        // The one-element array lets the callback hand the map out of the lambda.
        DallaTia[] map = new DallaTia[1];
        ((MapControl) fragment.getView().findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        // Idling the main looper runs the callback if the map is ready; if it is not, map[0] stays
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static Style style(DallaTia map) {
        // The cast reaches the underlying Mapbox map; getStyle() is null while a style is loading.
        return ((DallaTiaImpl) map).getMapboxMap().getStyle();
    }

    /** The features of every source of the map's style with this geometry type. */
    static List<Feature> features(DallaTia map, String type) {
        List<Feature> all = new ArrayList<>();
        // With no style loaded, the result is empty.
        if (style(map) != null)
            for (Source source : style(map).getSources())
                if (source instanceof GeoJsonSource)
                    for (Feature f : ((GeoJsonSource) source).querySourceFeatures(null))
                        if (f.geometry() != null && f.geometry().type().equals(type)) all.add(f);
        return all;
    }

    /** The live pins by plate. */
    static Map<String, Feature> pins(FleetMapFragment fragment) {
        // A TreeMap orders by plate, and a later feature with the same plate replaces the earlier
        // one.
        Map<String, Feature> pins = new TreeMap<>();
        // No ready map gives an empty result; requiring both title and plate leaves out the user's
        // pin and the style's own points.
        if (map(fragment) != null) for (Feature f : features(map(fragment), "Point"))
            if (f.hasProperty("title") && f.hasProperty("plate")) pins.put(f.getStringProperty("plate"), f);
        return pins;
    }

    /** The accuracy circles drawn around this place (the map's own polygons, e.g. ocean labels, lie elsewhere). */
    static long circlesAround(FleetMapFragment fragment, double lat, double lon) {
        // Each polygon is placed by the first vertex of its outer ring; a circle of some tens of
        // metres around the fix stays within the 0.01-degree window.
        return features(map(fragment), "Polygon").stream().map(f -> ((Polygon) f.geometry()).coordinates().get(0).get(0))
                .filter(p -> Math.abs(p.latitude() - lat) < 0.01 && Math.abs(p.longitude() - lon) < 0.01).count();
    }

    static Feature userPin(FleetMapFragment fragment) {
        for (Feature f : features(map(fragment), "Point"))
            if (f.hasProperty("USER_LOCATION")) return f;
        return null;
    }

    static boolean onScreen(FleetMapFragment fragment, double lat, double lon) {
        // getScreenLocation gives pixel coordinates within the map view.
        PointF p = map(fragment).getScreenLocation(lat, lon);
        View view = fragment.getView().findViewById(R.id.map_view);
        // The bounds are inclusive: a pin exactly on the view's edge counts as on screen.
        return p.x >= 0 && p.y >= 0 && p.x <= view.getWidth() && p.y <= view.getHeight();
    }

    static boolean pinOnScreen(FleetMapFragment fragment, String plate) {
        // The plate must have a pin; a missing one has no geometry to read.
        Point at = (Point) pins(fragment).get(plate).geometry();
        return onScreen(fragment, at.latitude(), at.longitude());
    }

    static void assertCentredOn(FleetMapFragment fragment, double lat, double lon) {
        // A 1e-6 degree tolerance covers floating-point error left by the camera.
        assertEquals(lat, map(fragment).getCamera().center.getLatitude(), 1e-6);
        assertEquals(lon, map(fragment).getCamera().center.getLongitude(), 1e-6);
    }

    /** Taps the map where the vehicle's pin is. */
    static void tapPin(FleetMapFragment fragment, String plate) {
        Point at = (Point) pins(fragment).get(plate).geometry();
        PointF p = map(fragment).getScreenLocation(at.latitude(), at.longitude());
        // The touch goes to the Mapbox MapView nested inside map_view, found by mapView.
        View view = mapView(fragment.getView().findViewById(R.id.map_view));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // A down and an up at the same point, 50 ms apart, make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // The tap counts once the bottom sheet for the vehicle is visible.
        AppRun.waitFor(() -> fragment.getView().findViewById(R.id.bottom_sheet).getVisibility() == View.VISIBLE);
    }

    static View mapView(View view) {
        // Depth-first search for the first MapView under the view, or null if there is none.
        if (view instanceof MapView) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (mapView(((ViewGroup) view).getChildAt(i)) != null) return mapView(((ViewGroup) view).getChildAt(i));
        return null;
    }

    /** The toolbar's refresh, until its answer is drawn. */
    static void refreshed(FleetMapFragment map) {
        // The counter is an array so the anonymous receiver can change it.
        int[] answers = {0};
        BroadcastReceiver answer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers[0]++;
            }
        };
        // The receiver is registered before the refresh starts, so an answer cannot arrive unseen.
        LocalBroadcastManager.getInstance(main).registerReceiver(answer, new IntentFilter("REALTIME_SUCCESS_ACTION_BROADCAST"));
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_refresh, 0);
        AppRun.waitFor(() -> answers[0] > 0);
        // Unregistering keeps later refreshes from being counted by a stale receiver.
        LocalBroadcastManager.getInstance(main).unregisterReceiver(answer);
    }

    static MenuItem searchItem() {
        // Null when the current fragment's toolbar menu has no search item.
        return main.getToolbar().getMenu().findItem(R.id.action_search);
    }

    static SearchView searchView() {
        return (SearchView) searchItem().getActionView();
    }

    /** Opens the settings from the drawer; they stack over the map. */
    static View openSettings() {
        main.navView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof SettingsForm);
        return main.getCurrentFragment().getView();
    }

    /**
     * Elapsed-realtime nanoseconds of the last simulated fix; starts at 0 and grows by 30 s per
     * fix.
     */
    static long fixClock;

    /** A GPS fix, 30 s after the last one (the app asks for one every 20 s). */
    static void fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // The first fix gets 30,000,000,000 ns and the second 60,000,000,000, 30 s apart.
        l.setElapsedRealtimeNanos(fixClock += 30_000_000_000L);
        // Robolectric's location shadow delivers a simulated fix only to registered requests, so
        // the app's GPS request must exist first.
        AppRun.waitFor(() -> !shadowOf(main.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /** For what the app's real-time timers bring about (the 10 s refresh, the 1.5 s playback steps). */
    static void waitSeconds(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Each round advances the main looper by 25 ms of its clock and sleeps 25 ms of real time
        // for background work; a 30 s budget allows at most about 1,200 rounds.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The condition then goes to AppRun.waitFor for its own wait, met or not.
        AppRun.waitFor(condition);
    }

    /** The vehicle reports a new position to the server a minute ago (the server's data, as its devices would). */
    static void serverMoves(String plate, double lat, double lon) {
        try {
            Class<?> api = Class.forName("server.Api");
            Field db = api.getDeclaredField("db");
            db.setAccessible(true);
            // The db JSON is changed only under the Api class lock.
            synchronized (api) {
                for (JsonElement v : ((JsonObject) db.get(null)).getAsJsonArray("vehicles"))
                    if (v.getAsJsonObject().get("plate").getAsString().equals(plate)) {
                        JsonObject p = new JsonObject();
                        p.addProperty("eventId", "T");
                        // The timestamp is local time one minute back, to the second, with no
                        // zone.
                        p.addProperty("localDate", LocalDateTime.now().minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
                        p.addProperty("latitude", lat);
                        p.addProperty("longitude", lon);
                        p.addProperty("speed", 30);
                        ((JsonArray) v.getAsJsonObject().get("points")).add(p);
                    }
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
