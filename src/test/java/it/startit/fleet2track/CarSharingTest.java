/*
 * Drives the car-sharing flavor end to end under Robolectric. Each test starts the launcher, logs
 * in through AppRun, opens the reservations from the drawer and taps a plate to open its
 * TerminalDialogFragment. It then checks what the views, toasts, local broadcasts and the Room
 * history table show. The system property stub.offline makes the server drop its calls. setUp
 * turns Bluetooth on and grants the Bluetooth and media permissions before every test, and
 * tearDown clears stub.offline so a test that ends offline does not leave it set for the next. The
 * helpers read plates and attachment names straight from the list adapters, and callers poll them
 * with AppRun.waitFor rather than counting looper turns.
 */
package it.startit.fleet2track;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import device.VehicleUnit;
import it.startit.fleet2track.beans.VehicleAttachment;
import it.startit.fleet2track.database.F2TRoomDatabase;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car-sharing flavor (mvn test -Pcarsharing): offline login, reservations, the vehicle's terminal. */
@RunWith(RobolectricTestRunner.class)
public class CarSharingTest {

    /**
     * The application prepared in setUp. The Bluetooth adapter, permissions, connectivity, local
     * broadcasts and Room database that the helpers use are all taken from it.
     */
    private Application app;

    @Before
    public void setUp() {
        // Stops every test at once in a build of another flavor, with a message naming the profile
        // to build with.
        assertTrue("the car-sharing flavor's tests run in its build: -Pcarsharing", Functions.isFlavorCarSharing());
        // Each test starts from the device-new preparation. Tests that need another device prepare
        // again, and reservations relies on the last prepare when it is given no device.
        app = AppRun.prepare("device-new");
        // Granted up front so the terminal can connect and pick images without a prompt. The
        // Bluetooth test denies BLUETOOTH_CONNECT itself to reach the prompt, then grants it
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_MEDIA_IMAGES);
        // Bluetooth starts enabled; a test that needs it off calls bluetooth(false) itself.
        bluetooth(true);
    }

    @After
    public void tearDown() {
        // System.clearProperty simply returns null when the property was never set, so it can run
        // after every test.
        System.clearProperty("stub.offline");
    }

    @Test
    public void startedAgainWithoutAConnectionTheLauncherOffersTheOfflineLoginWithTheStoredReservations() {
        // This device is logged in online once, so that its reservations are stored before the
        // process is restarted without a network.
        AppRun.prepare("device-anna-01");
        ActivityController<FragmentChangeActivity> online = AppRun.enter(Robolectric.buildActivity(SplashscreenActivity.class).setup());
        AppRun.login("anna.verdi@flotta.example", "anna123");
        AppRun.registerDevice("Telefono Anna");
        // Waiting for the fleet map makes sure the online session has finished before the activity
        // is torn down.
        mapShown(online.get());
        // Destroying the activity and resetting GlobalData below acts out a process death. Only
        // what the app persisted reaches the offline launch.
        online.pause().stop().destroy();
        // as a new process starts
        GlobalData.resetData();
        // Set again after resetData, so the new launch starts with time tracking off.
        GlobalData.clientHasTimeTracking = false;

        // Both the network and the server are down, so the launcher cannot log in online.
        offline();
        // Kept so the wait below recognises a dialog opened by this launch, not one left over from
        // the online run.
        Dialog before = AppRun.latestDialog();
        ActivityController<SplashscreenActivity> launcher = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        // The positive button of the dialog this launch shows accepts the offline login the
        // launcher offers.
        AppRun.waitFor(() -> AppRun.latestDialog() != before && AppRun.latestDialog().isShowing());
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        FragmentChangeActivity main = AppRun.enter(launcher).get();
        // The server answers nothing now, so both plates can only come from what the online
        // session stored.
        AppRun.waitFor(() -> plates(main).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("AB123CD", "IJ012KL")), new HashSet<>(plates(main)));
        assertTrue(GlobalData.isOfflineLoginMode);
    }

    @Test
    public void aReservationOpensItsTerminalWhoseDoorsOpenAndCloseOverBluetoothAndEachEventIsUploaded() throws Exception {
        // Each test registers a device name of its own, so each run gets a fresh registration.
        FragmentChangeActivity main = reservations("anna.verdi@flotta.example", "anna123", "device-anna-02");
        assertEquals(new HashSet<>(Arrays.asList("AB123CD", "IJ012KL")), new HashSet<>(plates(main)));

        // With Bluetooth off, the terminal only reports it in its subtitle and keeps unlock
        // disabled. Dismissing it lets the next terminal call open a new fragment.
        bluetooth(false);
        TerminalDialogFragment off = terminal(main, "AB123CD");
        AppRun.waitFor(() -> main.getString(R.string.bluetooth_disabled).equals(toolbar(off).getSubtitle()));
        assertFalse(off.getView().findViewById(R.id.btn_unlock).isEnabled());
        off.dismiss();

        bluetooth(true);
        // With BLUETOOTH_CONNECT denied, the terminal shows permission_missing and asks the
        // activity for the permission, as the request read below shows.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The unit is wired to the socket before the terminal opens, so it is already answering
        // when the connection follows the grant.
        VehicleUnit unit = vehicleUnit("AA:BB:CC:00:00:01");
        TerminalDialogFragment terminal = terminal(main, "AB123CD");
        assertEquals(main.getString(R.string.permission_missing), toolbar(terminal).getSubtitle().toString());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The system's answer is replayed by hand. The activity's last request is taken and
        // reported as granted, and that is what lets the terminal connect.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.waitFor(() -> terminal.getView().findViewById(R.id.btn_unlock).isEnabled());
        assertEquals("AB123CD", toolbar(terminal).getTitle().toString());
        assertEquals(main.getString(R.string.connected), toolbar(terminal).getSubtitle().toString());

        // Counters for the two local broadcasts that end an event's upload. They are registered
        // before the first click so that no broadcast is missed.
        AtomicInteger accepted = heard("SEND_CAR_SHARING_COMMAND_SUCCESS"), failed = heard("SEND_CAR_SHARING_COMMAND_FAILED");
        terminal.getView().findViewById(R.id.btn_unlock).performClick();
        // An accepted upload leaves the history table empty, so the event is removed once the
        // server takes it.
        AppRun.waitFor(() -> accepted.get() == 1 && storedEvents() == 0);
        assertEquals(main.getString(R.string.doors_opened_correctly), ShadowToast.getTextOfLatestToast());
        // The unit's own state shows that the command really went over the serial link.
        assertFalse(unit.doorsLocked());

        // Without a connection the event waits in Room, and goes up with the next one.
        System.setProperty("stub.offline", "true");
        // With the server down, the lock still works over Bluetooth, but the upload fails and the
        // event stays stored. That gives one failed broadcast and one row.
        terminal.getView().findViewById(R.id.btn_lock).performClick();
        AppRun.waitFor(() -> failed.get() == 1 && storedEvents() == 1);
        assertTrue(unit.doorsLocked());
        System.clearProperty("stub.offline");
        // The next command with the server back sends the stored event too. accepted goes from 1
        // to 2 and the row count drops from 1 to 0.
        terminal.getView().findViewById(R.id.btn_unlock).performClick();
        AppRun.waitFor(() -> accepted.get() == 2 && storedEvents() == 0);
        assertFalse(unit.doorsLocked());
    }

    @Test
    public void theTerminalListsTheVehiclesAndTheReservationsDocumentsAddsAPhotoAndDeletesOne() throws Exception {
        FragmentChangeActivity main = reservations("anna.verdi@flotta.example", "anna123", "device-anna-03");
        TerminalDialogFragment closed = terminal(main, "IJ012KL");
        // IJ012KL is opened and closed first: its vehicle list holds only its own document, so
        // each terminal lists the documents of its own vehicle.
        AppRun.waitFor(() -> names(closed, R.id.list_attach_vehicle).equals(Collections.singletonList("polizza.txt")));
        closed.dismiss();
        TerminalDialogFragment terminal = terminal(main, "AB123CD");
        // The second terminal must show its vehicle's document and, in the car-sharing list, the
        // reservation's attachment.
        AppRun.waitFor(() -> names(terminal, R.id.list_attach_vehicle).equals(Collections.singletonList("libretto.txt"))
                && names(terminal, R.id.list_attach_carsharing).equals(Collections.singletonList("graffio.png")));

        // Registers an activity for ACTION_IMAGE_CAPTURE so that the capture intent resolves to a
        // camera the app can start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // the public Documents folder inside external storage, as on a device (the photo's FileProvider root)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        // The add button opens a chooser. Position 1 in it is the entry that starts the camera, as
        // the intent checked below shows.
        terminal.getView().findViewById(R.id.btn_attach_add).performClick();
        ((AlertDialog) AppRun.latestDialog()).getListView().performItemClick(null, 1, 1);
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // No camera runs, so the test writes a few bytes to the path the app prepared in
        // GlobalData.currentPhotoPath before returning RESULT_OK.
        Files.write(new File(GlobalData.currentPhotoPath).toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // Counted before the result, so that the upload can be checked to show exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, new Intent());
        // The app names the photo file itself; the test reads the name back so it can expect it
        // after graffio.png.
        String photo = new File(GlobalData.currentPhotoPath).getName();
        AppRun.waitFor(() -> names(terminal, R.id.list_attach_carsharing).equals(Arrays.asList("graffio.png", photo)));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        ListView list = terminal.getView().findViewById(R.id.list_attach_carsharing);
        // Row 0 is graffio.png. Its delete button asks for confirmation, which the positive button
        // of the latest dialog gives.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete_attach).performClick();
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Only the new photo is left, so the confirmation deleted the right row.
        AppRun.waitFor(() -> names(terminal, R.id.list_attach_carsharing).equals(Collections.singletonList(photo)));
    }

    @Test
    public void endingAnExpiredReservationRecordsItsEventAndTheServerEndsIt() {
        AppRun.prepare("device-admin-01");
        // With a null device, reservations logs in on the device prepared just above and skips the
        // device naming.
        FragmentChangeActivity main = reservations("admin@flotta.example", "admin123", null);
        assertEquals(Collections.singletonList("EF456GH"), plates(main));
        TerminalDialogFragment terminal = terminal(main, "EF456GH");
        View end = terminal.getView().findViewById(R.id.btn_end_reservation);
        // The end button is both visible and enabled for this reservation.
        assertTrue(end.isShown() && end.isEnabled());
        // First attempt with the server down. The app shows err_sending_command in a dialog, and
        // the test closes that dialog before retrying.
        System.setProperty("stub.offline", "true");
        end.performClick();
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog && AppRun.latestDialog().isShowing()
                && main.getString(R.string.err_sending_command).equals(((MaterialDialog) AppRun.latestDialog()).getContentView().getText().toString()));
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        System.clearProperty("stub.offline");
        // The second attempt reaches the server. The toast, the emptied reservation list and the
        // empty history table are awaited together, since they arrive asynchronously.
        end.performClick();
        AppRun.waitFor(() -> main.getString(R.string.success_sending_command).equals(ShadowToast.getTextOfLatestToast())
                && plates(main).isEmpty() && storedEvents() == 0);
        assertFalse(end.isEnabled());
        // The unit's link coming up again, as it does on each return to the app, leaves the returned vehicle's
        // lock and unlock off.
        terminal.onSerialConnected();
        assertFalse(terminal.getView().findViewById(R.id.btn_lock).isEnabled() || terminal.getView().findViewById(R.id.btn_unlock).isEnabled());

        // The server ended it: the next login hands out no reservation.
        terminal.dismiss();
        // Logging out asks for confirmation. The login after it reloads the reservations from the
        // server.
        main.navView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.login("admin@flotta.example", "admin123");
        // Any screen other than LoginFragment means the login has finished.
        AppRun.waitFor(() -> AppRun.screen(main) != null && !(AppRun.screen(main) instanceof LoginFragment));
        main.navView.getMenu().performIdentifierAction(R.id.nav_car_sharing, 0);
        AppRun.waitFor(() -> AppRun.screen(main) instanceof CarSharingFragment);
        // An empty list after a new login shows that the reservation ended on the server, not only
        // in the local list.
        assertTrue(plates(main).isEmpty());
    }

    /**
     * Logs in from the launcher (on a new device, named when the server asks; else on the device of the last
     * prepare) and opens the reservations from the drawer.
     */
    private static FragmentChangeActivity reservations(String user, String password, String newDevice) {
        // A non-null device replaces the one from setUp and is named when the server asks. With
        // null, the device of the last prepare is kept and naming is skipped.
        if (newDevice != null)
            AppRun.prepare(newDevice);
        FragmentChangeActivity main = AppRun.enter(Robolectric.buildActivity(SplashscreenActivity.class).setup()).get();
        AppRun.login(user, password);
        if (newDevice != null)
            AppRun.registerDevice("Telefono");
        mapShown(main);
        // Fails here, rather than in a later wait, if the drawer has no visible car-sharing entry.
        assertTrue(main.navView.getMenu().findItem(R.id.nav_car_sharing).isVisible());
        main.navView.getMenu().performIdentifierAction(R.id.nav_car_sharing, 0);
        // Callers can rely on at least one plate being listed when this returns.
        AppRun.waitFor(() -> !plates(main).isEmpty());
        return main;
    }

    /** The first screen, the fleet map, once its map is ready. */
    private static void mapShown(FragmentChangeActivity main) {
        // The fleet map is the first screen after login, so reaching it means the login flow has
        // finished.
        AppRun.waitFor(() -> AppRun.screen(main) instanceof FleetMapFragment);
        AppRun.waitFor(() -> main.findViewById(R.id.map_view).getVisibility() == View.VISIBLE);
    }

    /** The plates listed by the reservations screen. */
    @SuppressWarnings("unchecked")
    private static List<String> plates(FragmentChangeActivity main) {
        List<String> plates = new ArrayList<>();
        // Returns an empty list while another screen is in front or the fragment has no view yet,
        // so polling lambdas can call it at any time.
        if (AppRun.screen(main) instanceof CarSharingFragment && AppRun.screen(main).getView() != null) {
            ListView list = AppRun.screen(main).getView().findViewById(R.id.list_reservations);
            // Each adapter item is a map whose plate key holds the reservation's plate, read in
            // list order.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                plates.add(((Map<String, String>) list.getAdapter().getItem(i)).get("plate"));
        }
        return plates;
    }

    /** Taps a plate's reservation: its terminal opens. */
    private static TerminalDialogFragment terminal(FragmentChangeActivity main, String plate) {
        // indexOf gives -1 for a plate that is not listed, so callers pass only plates they have
        // already seen in the list.
        int row = plates(main).indexOf(plate);
        CarSharingFragment screen = (CarSharingFragment) AppRun.screen(main);
        ListView list = screen.getView().findViewById(R.id.list_reservations);
        // Passing the row's view to performItemClick runs the list's item listener the way a tap
        // would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The terminal is the child fragment tagged terminal. The wait also needs its view,
        // because every caller reads views from it at once.
        AppRun.waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("terminal") != null
                && screen.getChildFragmentManager().findFragmentByTag("terminal").getView() != null);
        return (TerminalDialogFragment) screen.getChildFragmentManager().findFragmentByTag("terminal");
    }

    private static Toolbar toolbar(TerminalDialogFragment terminal) {
        return terminal.getView().findViewById(R.id.toolbar);
    }

    private static List<String> names(TerminalDialogFragment terminal, int listId) {
        List<String> names = new ArrayList<>();
        ListView list = terminal.getView().findViewById(listId);
        // A list that is not visible counts as empty, so a hidden list reads the same as one with
        // no attachments.
        for (int i = 0; list.getVisibility() == View.VISIBLE && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(((VehicleAttachment) list.getAdapter().getItem(i)).fileName);
        return names;
    }

    /** The vehicle unit stand-in on the serial socket the app gets for that address. */
    private VehicleUnit vehicleUnit(String mac) throws Exception {
        // Creates the socket for this address and service UUID through the shadowed Bluetooth
        // adapter.
        BluetoothSocket socket = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        VehicleUnit unit = new VehicleUnit(true);
        // The unit reads what the app writes to the socket and answers through the socket's input.
        // It also keeps its door state for the tests to read.
        unit.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return unit;
    }

    private void bluetooth(boolean on) {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Only the shadow adapter's enabled flag changes; the terminal reads it when it opens.
        shadowOf(adapter).setEnabled(on);
    }

    /** The device loses its network; the server drops its calls. */
    private void offline() {
        // The connectivity shadow reports no active network, while the property makes the server
        // drop its calls.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        System.setProperty("stub.offline", "true");
    }

    private AtomicInteger heard(String action) {
        // An AtomicInteger works as a holder: the receiver increments it, and the waitFor lambdas
        // read it.
        AtomicInteger count = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        }, new IntentFilter(action));
        return count;
    }

    /** History events kept in Room, waiting to be accepted by the server. */
    private int storedEvents() {
        // Counts the rows through Room's open helper with raw SQL, so the test sees exactly what
        // is stored in historyevent_table.
        try (Cursor c = F2TRoomDatabase.getDatabase(app).getOpenHelper().getReadableDatabase().query("SELECT COUNT(*) FROM historyevent_table")) {
            // COUNT(*) always yields exactly one row, so moveToFirst finds it even when the table
            // is empty.
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
