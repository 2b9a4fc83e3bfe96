/*
 * Robolectric tests sign in, wait for the fleet map, tap a vehicle's pin and check what the bottom
 * sheet shows and sends against the server's own data, read back through AppRun. The login helper
 * fills the shared fields (controller, activity, map fragment, map and sheet) that every later
 * helper reads, so each test calls login first, then tap, and only then digout, smartLock or
 * documentRow. Steps that finish asynchronously, such as map loading, icon downloads, dialogs and
 * server replies, are awaited through AppRun.waitFor conditions. GlobalData.realtimeTraceList is
 * the app's vehicle list, which tap and trace read to find pins and expected values.
 */
package it.startit.fleet2track;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.azure.android.maps.control.DallaTia;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.azure.android.maps.control.MapControl;
import com.mapbox.mapboxsdk.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.dallatia.impl.DallaTiaImpl;
import device.VehicleUnit;
import it.startit.fleet2track.beans.Trace;
import it.startit.fleet2track.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The vehicle sheet of the fleet map: a pin tapped, then its details, dashboard and actions. On a phone-sized
 * screen: the map fits its pins inside 100 dp margins and the sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class VehicleSheetTest {

    /**
     * Returned by AppRun.prepare before each test; used for system services, strings and the
     * permission shadows.
     */
    private Application app;
    /**
     * Set only by login; closeApp tears it down after every test, so each test has to log in.
     */
    private ActivityController<FragmentChangeActivity> controller;
    private FragmentChangeActivity main;
    /**
     * The map screen once login sees it; its child fragment manager holds the dialogs the sheet
     * opens, which child searches.
     */
    private FleetMapFragment fleet;
    /**
     * Handed over by getMapAsync; tap turns coordinates into screen points with it and casts it to
     * DallaTiaImpl to reach the Mapbox map.
     */
    private DallaTia map;
    /**
     * Most lookups go through this view, including text(int).
     */
    private View sheet;

    @Before
    public void setUp() {
        // Runs before each test, so each starts from the state AppRun.prepare sets up.
        app = AppRun.prepare("device-admin-01");
    }

    @After
    public void closeApp() {
        // Lifecycle order pause, stop, destroy, as the system would end the activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void detailsShowTheTappedVehicleAndHandItsAddressToMapsAndClipboard() {
        login("admin@flotta.example", "admin123", null);
        tap("AB123CD");
        assertEquals("Corso Buenos Aires 33, Milano", text(R.id.txt_infowindow_adress));
        assertEquals("Furgoni", text(R.id.txt_infowindow_group));
        // The day's km the server gives (3 in the day; less just after midnight, when the trip started yesterday).
        int km = JsonParser.parseString(AppRun.askServer("/api/Location/GetRealtime", "{\"personCode\":\"P1\",\"listPlate\":[\"AB123CD\"]}"))
                .getAsJsonArray().get(0).getAsJsonObject().get("dailyKm").getAsInt();
        // Only the ": <km> Km" tail is checked, so the label before it does not matter.
        assertTrue(text(R.id.txt_infowindow_dailykm).endsWith(": " + km + " Km"));
        assertEquals(View.GONE, sheet.findViewById(R.id.txt_infowindow_speed).getVisibility()); // last event: stop
        sheet.findViewById(R.id.btn_infowindow_navigate).performClick();
        // The navigate button starts an activity whose data is a Google Maps directions URL ending
        // in the pin's latitude,longitude.
        assertEquals("http://maps.google.com/maps?daddr=45.478,9.21", shadowOf(main).getNextStartedActivity().getDataString());

        // Tapping another pin refreshes the same sheet without closing it.
        tap("IJ012KL");
        assertEquals("Piazza del Duomo, Milano", text(R.id.txt_infowindow_adress));
        assertEquals("Auto aziendali", text(R.id.txt_infowindow_group));
        // The expected time comes from the Trace's own getDateFormatted, so it follows whatever
        // format that method uses.
        assertEquals(trace("IJ012KL").getDateFormatted(), text(R.id.txt_infowindow_time));
        // A long press on the address copies it to the clipboard and shows a toast.
        sheet.findViewById(R.id.txt_infowindow_adress).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Piazza del Duomo, Milano", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.address_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dashboardShowsServerValuesWithTheirIconsAndTheTachograph() {
        login("admin@flotta.example", "admin123", null);
        tap("AB123CD");
        // The three grids are flags, CAN values and the device's sensors.
        RecyclerView flags = sheet.findViewById(R.id.grid_dashboard_flags), can = sheet.findViewById(R.id.grid_dashboard_can),
                sensors = sheet.findViewById(R.id.grid_dashboard_device);
        assertEquals(2, flags.getAdapter().getItemCount());
        // Icons arrive asynchronously, so the wait lasts until the first item of each grid holds
        // its final drawable type: bitmaps for flags and sensors, a picture for CAN.
        AppRun.waitFor(() -> icon(flags, 0) instanceof BitmapDrawable && icon(can, 0) instanceof PictureDrawable
                && icon(sensors, 0) instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) icon(flags, 1)).getBitmap().getWidth()); // the server's PNG, not the fallback
        assertEquals(48, ((PictureDrawable) icon(can, 1)).getPicture().getWidth()); // the server's SVG through Sharp
        // A CAN value in range is shown with its unit after a space.
        assertEquals("68 %", text(can.getChildAt(0), R.id.txt_dash_io_value));
        assertEquals("4.5", text(sensors.getChildAt(0), R.id.txt_dash_io_value)); // in error: no unit
        assertEquals("Sopra soglia", text(sensors.getChildAt(0), R.id.txt_dash_io_attach_name));
        // AB123CD has no tachograph, so its block stays hidden.
        assertEquals(View.GONE, sheet.findViewById(R.id.layout_tacho_data).getVisibility());

        tap("EF456GH");
        // EF456GH shows the continental dashboard in place of the CAN grid, plus the tachograph
        // block.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.ll_dashboard_continental).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.ll_dashboard_can).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.layout_tacho_data).getVisibility());
        assertEquals("Carlo Neri", text(R.id.txt_dashboard_tacho_driver1_name));
        assertEquals("Guida", text(R.id.txt_dashboard_tacho_driver1_activity));
        assertEquals("Pausa entro 30 minuti", text(R.id.txt_infowindow_tacho_driver1_warning));
        assertEquals(app.getString(R.string.error_tacho_overspeed) + " (90 km/h)", text(R.id.txt_infowindow_tacho_overspeed));
        View card = sheet.findViewById(R.id.tacho_card_2); // remaining daily driving 04:00 of 09:00
        // The hours part of 04:00 is shown without a leading zero.
        assertEquals("4", text(card, R.id.txt_tacho_counter_hours));
        // 4 h left of 9 h is 44.4 %, which the bar shows as 44.
        assertEquals(44, ((ProgressBar) card.findViewById(R.id.tacho_progress_bar)).getProgress());
    }

    @Test
    public void chosenStatusIsSentKeptByTheServerAndShown() {
        login("admin@flotta.example", "admin123", null);
        for (String plate : new String[]{"AB123CD", "EF456GH"}) {
            tap(plate);
            // Flips a status of 0 to 1 and 1 to 0; this holds only while the trace's status is 0
            // or 1, since it also serves as a list index.
            int status = 1 - trace(plate).getStatus();
            sheet.findViewById(R.id.btn_infowindow_status).performClick();
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            // List position i stands for status i.
            shadowOf(choice.getListView()).performItemClick(status);
            choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // dialogTitle gives "" until the latest dialog is a MaterialDialog, so this waits for
            // the success reply.
            AppRun.waitFor(() -> dialogTitle().equals(app.getString(R.string.change_status_succeded)));
            // The server's vehicles table must now hold the chosen status.
            assertEquals(status, serverVehicle(plate).get("vehicleStatus").getAsInt());
            // The app's own trace is updated too, not only the server.
            assertEquals(status, trace(plate).getStatus());
            sheet.findViewById(R.id.btn_infowindow_status).performClick();
            // Reopening the dialog preselects the status just saved.
            assertEquals(status, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        }
    }

    @Test
    public void digitalOutputCommandsAreSentAndRefusedWhileOneWaitsOrOverTheDailyLimit() {
        login("admin@flotta.example", "admin123", null);
        tap("AB123CD");
        // Spinner position 0 is sent as output number 1; see the "AB123CD 1 true" entry checked
        // below.
        digout(0, R.id.btn_enable_dout);
        assertEquals(app.getString(R.string.command_sent_descr), dialogContent());
        tap("EF456GH");
        digout(1, R.id.btn_enable_dout);
        assertEquals(app.getString(R.string.command_sent_descr), dialogContent());
        // The server table already holds three commands before this test, so its two commands are
        // entries four and five.
        assertEquals(List.of("AB123CD 1 true", "EF456GH 2 true"), serverCommands().subList(3, 5));
        digout(1, R.id.btn_disable_dout); // the enable still waits for the vehicle
        // Refused in the app: the dialog explains that an acknowledgement is still awaited.
        assertEquals(app.getString(R.string.waiting_for_ack), dialogContent());
        digout(0, R.id.btn_disable_dout); // three commands on its first output today
        assertEquals(app.getString(R.string.max_command_reached), dialogContent());
        // Neither refused command reached the server, so the count stays at five.
        assertEquals(5, serverCommands().size());
    }

    @Test
    public void userWithoutOutputOrDocumentPoliciesGetsNeitherButton() {
        // This user names the device at sign-in, as the server does not know it yet.
        login("luca.bianchi@flotta.example", "luca123", "Telefono di Luca"); // policies 2, 3, 9
        tap("AB123CD");
        // Outputs and documents buttons are hidden while the door lock button stays visible.
        assertEquals(View.GONE, sheet.findViewById(R.id.btn_infowindow_dout).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.btn_infowindow_cardocs).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.btn_infowindow_doors_lock).getVisibility());
    }

    @Test
    public void documentsAreListedAndOpenedOrSharedThroughTheFileProvider() throws Exception {
        // as on a device, the public Documents folder lies in external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        login("admin@flotta.example", "admin123", null);
        tap("AB123CD");
        // Opens the documents dialog and asserts that libretto.txt is its first row.
        View row = documentRow("libretto.txt");
        // Share before the storage permission: the permission is asked, nothing is shared.
        row.findViewById(R.id.btn_share_attach).performClick();
        // The share click only requests a permission, recorded by the activity's shadow.
        AppRun.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        // The request carries code 103.
        assertEquals(103, shadowOf(main).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity; consuming it here lets
        // the next line prove nothing else started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // With this permission granted, the following clicks act at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A click on the row opens the file in a viewer.
        row.performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // content checks the URI's provider and root and reads the file behind it.
        assertEquals("Libretto di circolazione AB123CD", content(view.getData()));
        row.findViewById(R.id.btn_share_attach).performClick();
        // Sharing starts a chooser; the actual send intent sits inside it under EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Libretto di circolazione AB123CD", content(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        ((DocumentsDialogFragment) child(DocumentsDialogFragment.class)).dismiss();

        tap("IJ012KL");
        // The permission is still granted, so the click opens the file directly.
        documentRow("polizza.txt").performClick();
        assertEquals("Polizza RCA IJ012KL", content(nextStarted().getData()));
        // Exactly one activity started: no second permission request.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void smartLockLocksAndUnlocksTheDoorsThroughTheVehicleUnit() throws Exception {
        // Bluetooth on and the connect permission granted.
        bluetooth(true, true);
        login("admin@flotta.example", "admin123", null);
        VehicleUnit ab = new VehicleUnit(false), ij = new VehicleUnit(true);
        tap("AB123CD");
        // Connects ab at its MAC address, presses lock and reads the success text.
        assertEquals("Doors locked", smartLock(ab, "AA:BB:CC:00:00:01", R.id.btn_lock_doors, R.id.smart_lock_success_text));
        assertTrue(ab.doorsLocked());
        assertEquals("Doors unlocked", smartLock(ab, "AA:BB:CC:00:00:01", R.id.btn_unlock_doors, R.id.smart_lock_success_text));
        assertFalse(ab.doorsLocked());
        tap("IJ012KL");
        // Each vehicle has its own address; IJ012KL's unit listens on AA:BB:CC:00:00:03.
        assertEquals("Doors unlocked", smartLock(ij, "AA:BB:CC:00:00:03", R.id.btn_unlock_doors, R.id.smart_lock_success_text));
        assertFalse(ij.doorsLocked());
    }

    @Test
    public void smartLockReportsBluetoothOffAndAMissingPermissionAndIsOnlyOfferedForVehiclesThatLock() throws Exception {
        // Bluetooth off while the permission is granted.
        bluetooth(false, true);
        login("admin@flotta.example", "admin123", null);
        tap("AB123CD");
        // No unit and button 0: nothing connects, nothing is pressed, and only the error text is
        // read.
        assertEquals(app.getString(R.string.bluetooth_disabled), smartLock(null, null, 0, R.id.smart_lock_error_text));
        // Bluetooth on, but the connect permission denied.
        bluetooth(true, false);
        assertEquals(app.getString(R.string.permission_missing), smartLock(null, null, 0, R.id.smart_lock_error_text));
        tap("EF456GH");
        // EF456GH is not offered the door lock button at all.
        assertEquals(View.GONE, sheet.findViewById(R.id.btn_infowindow_doors_lock).getVisibility());
    }

    // ---- a person's steps ----

    /** Logs in from the launcher (naming this device when the server does not know it) and waits for the map. */
    private void login(String user, String password, String newDevice) {
        // AppRun.signIn drives the launcher and returns the activity's controller.
        controller = AppRun.signIn(user, password, newDevice);
        main = controller.get();
        // Waits until the activity's current screen is the fleet map.
        AppRun.waitFor(() -> AppRun.screen(main) instanceof FleetMapFragment);
        fleet = (FleetMapFragment) AppRun.screen(main);
        MapControl control = fleet.requireView().findViewById(R.id.map_view);
        // getMapAsync delivers the map through a callback; the one-element array lets the lambda
        // store it, and the wait lasts until it has.
        DallaTia[] ready = new DallaTia[1];
        control.getMapAsync(m -> ready[0] = m);
        AppRun.waitFor(() -> ready[0] != null);
        map = ready[0];
        sheet = fleet.requireView().findViewById(R.id.bottom_sheet);
    }

    /** Taps the vehicle's pin on the map and waits for its sheet and dashboard. */
    private void tap(String plate) {
        // Array so the polling lambda can hand the screen point out.
        PointF[] at = new PointF[1];
        AppRun.waitFor(() -> {
            // Rescans on every poll, since the list can be null before the first realtime load;
            // the last trace matching the plate wins.
            if (GlobalData.realtimeTraceList != null) for (Trace t : GlobalData.realtimeTraceList) if (t.getPlate().equals(plate))
                at[0] = map.getScreenLocation(t.getLocation().getLatitude(), t.getLocation().getLongitude());
            // Waits until a rendered feature with this plate lies at that point, so the pin is
            // drawn and not only listed before it is touched.
            return at[0] != null && ((DallaTiaImpl) map).getMapboxMap().queryRenderedFeatures(at[0], null).stream()
                    .anyMatch(f -> f.hasProperty("plate") && plate.equals(f.getStringProperty("plate")));
        });
        // Touches go to the Mapbox MapView nested inside map_view, found by a recursive search.
        View view = mapView(fleet.requireView().findViewById(R.id.map_view));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0].x, at[0].y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0].x, at[0].y, 0));
        // The sheet must be visible and show this plate, and the dashboard's progress must be
        // gone, meaning the dashboard has loaded.
        AppRun.waitFor(() -> sheet.getVisibility() == View.VISIBLE && text(R.id.txt_infowindow_plate).contains(plate)
                && sheet.findViewById(R.id.progress_dashboard).getVisibility() == View.GONE);
    }

    /** Opens the outputs dialog, picks the output and presses enable or disable; waits for the server's answer. */
    private void digout(int output, int button) {
        sheet.findViewById(R.id.btn_infowindow_dout).performClick();
        // The outputs dialog is a platform AlertDialog, not the androidx one.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_select_dout)).setSelection(output);
        dialog.findViewById(button).performClick();
        // The outputs dialog closes and the server's answer appears as a MaterialDialog, which
        // dialogContent then reads.
        AppRun.waitFor(() -> !dialog.isShowing() && ShadowDialog.getLatestDialog() instanceof MaterialDialog);
    }

    /** Connects the unit on a fresh socket, opens the lock dialog, presses the button; returns the text shown. */
    private String smartLock(VehicleUnit unit, String mac, int button, int result) throws Exception {
        // Clears the Bluetooth device shadows' state left by any earlier call, so each call starts
        // on a fresh socket.
        ShadowBluetoothDevice.reset();
        if (unit != null) {
            // The UUID is the standard Serial Port Profile one.
            BluetoothSocket socket = adapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            // The unit reads what the app writes to the socket and writes its replies into the
            // app's input stream.
            unit.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        }
        sheet.findViewById(R.id.btn_infowindow_doors_lock).performClick();
        AppRun.waitFor(() -> child(SmartLockDialogFragment.class) != null && child(SmartLockDialogFragment.class).getView() != null);
        SmartLockDialogFragment lock = (SmartLockDialogFragment) child(SmartLockDialogFragment.class);
        // Button 0 means press nothing; the buttons are clicked only once their container is
        // visible.
        if (button != 0) {
            AppRun.waitFor(() -> lock.requireView().findViewById(R.id.smart_lock_buttons_container).getVisibility() == View.VISIBLE);
            lock.requireView().findViewById(button).performClick();
        }
        // isShown needs the view and all its ancestors visible.
        AppRun.waitFor(() -> lock.requireView().findViewById(result).isShown());
        String shown = text(lock.requireView(), result);
        lock.dismiss();
        // Idling the main looper lets the dismissal finish before the next call opens a new
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    private void bluetooth(boolean on, boolean permitted) {
        shadowOf(adapter()).setEnabled(on);
        // Grants or denies only BLUETOOTH_CONNECT, leaving other permissions as they are.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        else shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Opens the vehicle's documents and returns the row of the file once listed. */
    private View documentRow(String file) {
        sheet.findViewById(R.id.btn_infowindow_cardocs).performClick();
        AppRun.waitFor(() -> child(DocumentsDialogFragment.class) != null && child(DocumentsDialogFragment.class).getView() != null
                && child(DocumentsDialogFragment.class).requireView().findViewById(R.id.list_attach_vehicle).getVisibility() == View.VISIBLE);
        ListView list = child(DocumentsDialogFragment.class).requireView().findViewById(R.id.list_attach_vehicle);
        // Lays out the ListView's rows so getChildAt returns a view; the wanted file has to be the
        // first row.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals(file, text(row, R.id.title));
        return row;
    }

    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes what it returns, so once an intent is found it is kept
        // and not asked for again.
        AppRun.waitFor(() -> next[0] != null || (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The file a FileProvider URI names (res/xml/file_paths.xml: fleet2track_documents is Documents/Fleet2Track). */
    private static String content(Uri uri) throws Exception {
        // Checks that the URI comes from the app's provider and the documents root before reading
        // the file by its last segment.
        assertEquals("it.startit.fleet2track.provider", uri.getAuthority());
        assertEquals("fleet2track_documents", uri.getPathSegments().get(0));
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "Documents/Fleet2Track/" + uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
    }

    // ---- reading the screen and the server ----

    private Fragment child(Class<?> type) {
        // Returns the first child fragment of that type, or null if none is attached.
        for (Fragment f : fleet.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    private static MapView mapView(ViewGroup group) {
        // Depth-first in child order; returns the first MapView found, or null.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof MapView) return (MapView) child;
            if (child instanceof ViewGroup && mapView((ViewGroup) child) != null) return mapView((ViewGroup) child);
        }
        return null;
    }

    private static Trace trace(String plate) {
        // Throws AssertionError if the plate is absent; the list must already be loaded.
        for (Trace t : GlobalData.realtimeTraceList) if (t.getPlate().equals(plate)) return t;
        throw new AssertionError(plate + " not on the map");
    }

    private String text(int id) {
        return text(sheet, id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Drawable icon(RecyclerView grid, int item) {
        View row = grid.getChildAt(item);
        // Null while the row is not laid out, so waitFor conditions stay false instead of
        // throwing.
        return row == null ? null : ((ImageView) row.findViewById(R.id.img_dash_io)).getDrawable();
    }

    private static String dialogTitle() {
        // "" when the latest dialog is not a MaterialDialog, including when no dialog has been
        // shown.
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog
                ? ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString() : "";
    }

    private static String dialogContent() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private static JsonObject serverVehicle(String plate) {
        // The first vehicle in the server's table with this plate; AssertionError naming the plate
        // if none.
        for (JsonElement v : AppRun.serverTable("vehicles")) if (v.getAsJsonObject().get("plate").getAsString().equals(plate)) return v.getAsJsonObject();
        throw new AssertionError(plate);
    }

    /** The server's digital-output commands, as "plate output enable". */
    private static List<String> serverCommands() {
        List<String> out = new ArrayList<>();
        for (JsonElement c : AppRun.serverTable("digoutCommands"))
            out.add(c.getAsJsonObject().get("plate").getAsString() + " " + c.getAsJsonObject().get("digoutNumber") + " " + c.getAsJsonObject().get("enable"));
        return out;
    }
}
