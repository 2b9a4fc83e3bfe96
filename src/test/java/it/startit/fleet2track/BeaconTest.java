/*
 * Robolectric tests that drive the beacon inventory screen through the app as a user would. Each
 * test signs in against the replacement server, opens the screen from the main screen's drawer and
 * feeds it Bluetooth LE advertisements through RADIO. Some tests then pick a place on the beacon
 * map and check what the server keeps and what the fleet map shows. setUp must run first: it
 * starts the server, clears the static state left by the previous test, and grants Bluetooth
 * permissions with the adapter on. The static PlacesGeocoder fields carry the picked address from
 * pickOnMap to the geocoder shadow.
 */
package it.startit.fleet2track;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.MapControl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.dallatia.impl.DallaTiaImpl;
import device.Beacons;
import it.startit.fleet2track.util.Functions;

import static it.startit.fleet2track.AppRun.latestDialog;
import static it.startit.fleet2track.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test gets both shadows defined at the end: a geocoder that knows the picked place, and an
 * adapter whose enable() answers late.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BeaconTest.PlacesGeocoder.class, BeaconTest.PhoneBluetooth.class})
public class BeaconTest {

    // Four advertisements heard together; the first test expects only the two BCN tags to be
    // listed, and the second test sends the other two alone and expects the empty state.
    private static final Beacons AROUND = new Beacons().tag("C0:00:00:00:00:01", "C ID BCN001", -58).tag("C0:00:00:00:00:02", "C ID BCN002", -71)
            .tag("C0:00:00:00:00:09", "C ID ZZ999", -60).tag("C0:00:00:00:00:10", "Cuffie", -40);
    private Application app;
    // Null at the start of each test, so the first openInventory signs in and later calls in the
    // same test reuse the screen.
    private FragmentChangeActivity main;
    // Controller of the inventory opened last, kept so a test can destroy or recreate it before
    // opening it again.
    private ActivityController<BeaconInventoryActivity> opened;

    @Before
    public void setUp() {
        app = AppRun.prepare("device-admin-01");
        AppRun.freshProcess();
        // The inventory asks for BLUETOOTH_SCAN when it is missing; the third test revokes it to
        // reach that path.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With LE supported and the adapter on, opening the inventory starts a scan without any
        // dialog; the third test switches the adapter off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    @After
    public void tearDown() {
        // Stops the main screen from the last signIn so the fleet map's polling thread does not
        // run into the next test.
        AppRun.closeApp();
    }

    @Test
    public void twoBeaconsAreSetUpAtAPlacePickedOnTheMapThenOneIsReset() {
        BeaconInventoryActivity inventory = openInventory();
        // Stored in the app's preferences before the fleet map is refreshed and its pins are
        // checked.
        Functions.putBooleanInPrefs(main, "PREFS_SHOW_BEACONS", true);
        AROUND.advertise(RADIO);
        ListView list = inventory.findViewById(R.id.rv_beacons);
        // Scan results reach the list through the main looper, so the rows are awaited; of the
        // four advertisements only two rows appear.
        waitFor(() -> list.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            assertEquals("C ID BCN00" + (i + 1), ((TextView) list.getChildAt(i).findViewById(R.id.plate_beacon)).getText().toString());
            // Row 0 is BCN001 heard at -58, row 1 is BCN002 at -71, and each strength shows as
            // "<rssi> dBm".
            assertEquals(i == 0 ? "-58 dBm" : "-71 dBm", ((TextView) list.getChildAt(i).findViewById(R.id.rssi_beacon)).getText().toString());
            list.getChildAt(i).findViewById(R.id.chk_beacon).performClick();
            ((EditText) list.getChildAt(i).findViewById(R.id.name_beacon)).setText("Carrello " + (i + 1));
        }
        // A new advertisement from an address already listed updates that row in place rather than
        // adding a row.
        new Beacons().tag("C0:00:00:00:00:02", "C ID BCN002", -64).advertise(RADIO);
        waitFor(() -> "-64 dBm".equals(((TextView) list.getChildAt(1).findViewById(R.id.rssi_beacon)).getText().toString()));
        // A change heard within 2 s of the last redraw shows when the scan ends.
        new Beacons().tag("C0:00:00:00:00:02", "C ID BCN002", -66).advertise(RADIO);
        // Runs the clock past the scan's end, when the held-back -66 reading is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> "-66 dBm".equals(((TextView) list.getChildAt(1).findViewById(R.id.rssi_beacon)).getText().toString()));
        // Send does not post anything yet; it starts the beacon map for a result, and the test
        // plays that map itself.
        shadowOf(inventory).clickMenuItem(R.id.action_send);
        ShadowActivity.IntentForResult picking = shadowOf(inventory).getNextStartedActivityForResult();
        Intent picked = pickOnMap(picking.intent, 45.4642, 9.1900);
        assertEquals("Via Roma 1, 20121 Milano", picked.getStringExtra("EXTRA_ADDRESS"));
        // Hands the map's answer back as the system would; the upload follows and ends in the
        // success dialog.
        shadowOf(inventory).receiveResult(picking.intent, Activity.RESULT_OK, picked);
        waitFor(() -> inventory.getString(R.string.send_beacons_success).equals(title()));
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inventory.isFinishing());
        // The finished inventory is destroyed as the system would, before the test goes on from
        // the main screen.
        opened.destroy();
        // The server now lists both beacons with the names typed in the rows and with a position.
        JsonObject first = toInit("BCN001"), second = toInit("BCN002");
        assertEquals("Carrello 1", first.get("name").getAsString());
        assertEquals("Carrello 2", second.get("name").getAsString());
        assertTrue(first.get("hasPosition").getAsBoolean() && second.get("hasPosition").getAsBoolean());

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // Refresh reloads the fleet map; both beacons show as pins once they have a position.
        waitFor(() -> platesOnMap().containsAll(List.of("BCN001", "BCN002")));
        BeaconInventoryActivity resetting = openInventory();
        AROUND.advertise(RADIO);
        ListView again = resetting.findViewById(R.id.rv_beacons);
        waitFor(() -> again.getChildCount() == 2);
        // Both beacons now have a position, so neither row shows the no-position mark.
        for (int i = 0; i < 2; i++) assertEquals(View.GONE, again.getChildAt(i).findViewById(R.id.img_no_position).getVisibility());
        // Only BCN002 is ticked, so the reset and its confirmation touch that beacon alone.
        again.getChildAt(1).findViewById(R.id.chk_beacon).performClick();
        shadowOf(resetting).clickMenuItem(R.id.action_reset);
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> resetting.getString(R.string.reset_beacons_success).equals(title()));
        // Reset drops BCN002's pin and clears its name and position on the server; BCN001 keeps
        // both.
        assertFalse(platesOnMap().contains("BCN002"));
        assertTrue(platesOnMap().contains("BCN001"));
        assertEquals("", toInit("BCN002").get("name").getAsString());
        assertFalse(toInit("BCN002").get("hasPosition").getAsBoolean());
    }

    @Test
    public void aScanThatFindsNoMatchingBeaconShowsTheEmptyState() {
        BeaconInventoryActivity inventory = openInventory();
        // Stopped early by a send and started again, a scan still runs its full time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shadowOf(inventory).clickMenuItem(R.id.action_send);
        inventory.findViewById(R.id.fab_scanner).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // 70 s after opening, a scan still runs, because the restart began its full time anew.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        new Beacons().tag("C0:00:00:00:00:09", "C ID ZZ999", -60).tag("C0:00:00:00:00:10", "Cuffie", -40).advertise(RADIO);
        // Only non-matching tags are heard before the scan ends, so the list stays empty and the
        // scan's callback is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, inventory.findViewById(R.id.text_empty_beacons).getVisibility());
        assertEquals(View.GONE, inventory.findViewById(R.id.rv_beacons).getVisibility());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothOffIsOfferedToTurnOnAndAMissingScanPermissionIsAskedForClosingTheScreenIfRefused() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        openInventory();
        MaterialDialog offer = (MaterialDialog) latestDialog();
        assertEquals(app.getString(R.string.bluetooth_disabled_message), offer.getContentView().getText().toString());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Accepting the offer calls enable(), which PhoneBluetooth answers 500 ms later; until
        // then no scan starts.
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // One second covers the 500 ms delay: the adapter turns on, the state broadcast arrives
        // and the scan starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(adapter.isEnabled());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        opened.pause().stop().destroy();

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        BeaconInventoryActivity refusing = openInventory();
        ShadowActivity.PermissionsRequest asked = shadowOf(refusing).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN), List.of(asked.requestedPermissions));
        // A refused request ends with a toast and the screen closing, with no scan started.
        refusing.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(refusing.isFinishing());
        opened.pause().stop().destroy();

        // BLUETOOTH_SCAN is still denied from the refusal step, so this screen asks again;
        // granting it starts the scan.
        BeaconInventoryActivity asking = openInventory();
        asked = shadowOf(asking).getLastRequestedPermission();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        opened.pause().stop().destroy();

        // A phone without Bluetooth: the screen says so and closes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BeaconInventoryActivity without = openInventory();
        assertEquals(app.getString(R.string.bluetooth_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(without.isFinishing());
    }

    @Test
    public void aPlacePickedWhileTheDeviceTurnedSendsNothingAndAsksForTheBeaconsAgain() {
        BeaconInventoryActivity inventory = openInventory();
        AROUND.advertise(RADIO);
        ListView list = inventory.findViewById(R.id.rv_beacons);
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.chk_beacon).performClick();
        shadowOf(inventory).clickMenuItem(R.id.action_send);
        ShadowActivity.IntentForResult picking = shadowOf(inventory).getNextStartedActivityForResult();
        Intent picked = pickOnMap(picking.intent, 45.4642, 9.1900);
        // Recreating between starting the map and receiving its answer plays a rotation; the new
        // screen has no ticked beacon.
        BeaconInventoryActivity turned = opened.recreate().get();
        shadowOf(turned).receiveResult(picking.intent, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.select_beacons), ShadowToast.getTextOfLatestToast());
        // Nothing was sent, so no dialog is showing and title() returns null.
        assertNull(title());
    }

    /** From the main screen's drawer entry, shown once the server has named beacons to set up; the device is in Milan. */
    private BeaconInventoryActivity openInventory() {
        if (main == null) {
            // The device name is used only if the server does not know this device yet and the
            // login asks for one.
            main = AppRun.signIn("admin@flotta.example", "admin123", "Telefono ufficio").get();
            waitFor(() -> main.navView.getMenu().findItem(R.id.nav_beacons).isVisible());
        }
        AppRun.openDrawerEntry(main, R.id.nav_beacons);
        // Robolectric records the drawer's start request without starting it, so the inventory is
        // built from that intent.
        opened = Robolectric.buildActivity(BeaconInventoryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The fix is given after setup, and idling delivers it to the screen's location request.
        AppRun.moveDeviceTo(45.4642, 9.19);
        shadowOf(Looper.getMainLooper()).idle();
        return opened.get();
    }

    /** Opens the beacon map as asked, clicks the map at the place and confirms it; returns the map's answer. */
    private static Intent pickOnMap(Intent asked, double latitude, double longitude) {
        // Set before the picker is built, because the geocoder shadow returns this object for
        // whatever point is asked.
        PlacesGeocoder.address = new Address(Locale.ITALY);
        PlacesGeocoder.address.setAddressLine(0, "Via Roma 1, 20121 Milano");
        BeaconMapActivity picker = Robolectric.buildActivity(BeaconMapActivity.class, asked).setup().get();
        MapControl control = picker.findViewById(R.id.map_view);
        DallaTia[] ready = new DallaTia[1];
        control.onReady(map -> ready[0] = map);
        waitFor(() -> ready[0] != null);
        // Converts the coordinates to the map's screen point so the touch lands on that place.
        PointF at = ready[0].getScreenLocation(latitude, longitude);
        View map = find(control, MapView.class);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, which opens the confirm
        // dialog.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        waitFor(() -> latestDialog() instanceof MaterialDialog && latestDialog().isShowing());
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The place's address was looked up off the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), PlacesGeocoder.askedOn);
        Intent answer = shadowOf(picker).getResultIntent();
        // The answer must carry the picked point within 1e-4 degrees.
        assertEquals(latitude, answer.getDoubleExtra("EXTRA_LATITUDE", 0), 1e-4);
        assertEquals(longitude, answer.getDoubleExtra("EXTRA_LONGITUDE", 0), 1e-4);
        return answer;
    }

    /** The plates of the pins the fleet map shows. */
    private List<String> platesOnMap() {
        DallaTia[] ready = new DallaTia[1];
        // The map is handed over by onReady through the looper, so idling fills ready before it is
        // read.
        find(main.findViewById(android.R.id.content), MapControl.class).onReady(map -> ready[0] = map);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> plates = new ArrayList<>();
        // Reads every GeoJSON source of the current style without a filter; a plate in several
        // sources is listed more than once.
        for (Source source : ((DallaTiaImpl) ready[0]).getMapboxMap().getStyle().getSources())
            if (source instanceof GeoJsonSource)
                for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null))
                    if (feature.hasProperty("plate")) plates.add(feature.getStringProperty("plate"));
        return plates;
    }

    // Depth-first search that checks the view itself before its children and returns the first
    // match in child order, or null if none.
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static String title() {
        // Null when no MaterialDialog is showing, so an old dismissed dialog's title never counts.
        return latestDialog() instanceof MaterialDialog && latestDialog().isShowing() ? ((MaterialDialog) latestDialog()).getTitleView().getText().toString() : null;
    }

    /** The beacon as the server lists it to set up. */
    private static JsonObject toInit(String plate) {
        // Asks the server directly as another device would; a plate missing from the list fails
        // the test with that plate as the message.
        for (JsonElement beacon : JsonParser.parseString(AppRun.askServer("/api/Device/getBeaconsToInit", "{\"clientCode\":\"C1\"}")).getAsJsonArray())
            if (plate.equals(beacon.getAsJsonObject().get("plate").getAsString())) return beacon.getAsJsonObject();
        throw new AssertionError(plate);
    }

    /** The phone's Bluetooth (Robolectric's shadows): names the device it hears and hands the advertisement to the LE scans. */
    private static final Beacons.Radio RADIO = (address, name, rssi, record) -> {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Walks a copy of the scan callbacks so a scan that stops from inside its callback doesn't
        // change the list being walked.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) scan.onLeScan(device, rssi, record);
    };

    /** The phone's Bluetooth adapter: turning it on takes a moment, and then it says so. */
    @Implements(BluetoothAdapter.class)
    public static class PhoneBluetooth extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            // Answers true at once, but the adapter reports STATE_ON and broadcasts the state
            // change only 500 ms later on the main looper, as a real adapter turning on would.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                setState(BluetoothAdapter.STATE_ON);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            }, 500);
            return true;
        }
    }

    /** The device's geocoder: knows the address of the place the test picks. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Static because the shadow instance belongs to the app's Geocoder: pickOnMap sets the
         * address and the shadow reads it.
         */
        static Address address;
        /**
         * The thread of the last lookup, for the check that the picker does not geocode on the
         * main thread.
         */
        static Thread askedOn;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, which a geocoding caller can check before looking
            // anything up.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            askedOn = Thread.currentThread();
            // Stamps the asked coordinates on the shared Address and returns it as the single
            // result, whatever maxResults is.
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return List.of(address);
        }
    }
}
