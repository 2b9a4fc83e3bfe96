/*
 * Scans for Bluetooth LE beacons whose advertised name contains a fixed prefix and matches a plate
 * in GlobalData.filterBeacon, and lists them with check boxes so the ticked ones can be sent with
 * a position picked on a map, or reset. onCreate asks for the Bluetooth permissions, checks for LE
 * hardware, GPS and Bluetooth, then starts a 60-second scan whose callback fills beacons and
 * mapDevices on the UI thread. Sending needs a location: if none is known, sendPost makes the next
 * location broadcast call sendBeacons, which opens BeaconMapActivity, and its result is turned
 * into BeaconToInit items for WSSendBeacons. Send and reset outcomes come back as local broadcasts
 * to mReceiver, which closes the screen after a success dialog.
 */
package it.startit.fleet2track;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.startit.fleet2track.beans.Beacon;
import it.startit.fleet2track.beans.BeaconToInit;
import it.startit.fleet2track.datasources.WSResetBeacons;
import it.startit.fleet2track.datasources.WSSendBeacons;
import it.startit.fleet2track.util.BeaconAdapter;
import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconInventoryActivity extends AppCompatActivity implements Constants {

    /**
     * Registered in onCreate and unregistered in onDestroy, and it dispatches on the action
     * string. Success actions show a dialog whose dismissal finishes the activity. Failure actions
     * show the error and hide the loading overlay, which brings the scan button back only if the
     * list is hidden.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("SUCCESS_BEACONS_SEND")) {
                // The OK button only dismisses the dialog; finish runs from the dismiss listener,
                // so the screen closes however the dialog is closed.
                Functions.showDialogWithDismissListener(BeaconInventoryActivity.this, context.getResources().getString(R.string.send_beacons_success), "", context.getResources().getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                }, "", null, dialog -> finish());
            } else if (intent.getAction() != null && intent.getAction().equals("BEACONS_SEND_FAILED")) {
                Functions.showSimpleDialog(BeaconInventoryActivity.this, R.string.unknown_error_send_beacons, -1);
                hideLoading(true);
            } else if (intent.getAction() != null && intent.getAction().equals("SUCCESS_BEACONS_RESET")) {
                Functions.showDialogWithDismissListener(BeaconInventoryActivity.this, context.getResources().getString(R.string.reset_beacons_success), "", context.getResources().getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                }, "", null, dialog -> finish());
            } else if (intent.getAction() != null && intent.getAction().equals("BEACONS_RESET_FAILED")) {
                // A failed reset shows the same message as a failed send.
                Functions.showSimpleDialog(BeaconInventoryActivity.this, R.string.unknown_error_send_beacons, -1);
                hideLoading(true);
            } else if (intent.getAction() != null && intent.getAction().equals("BEACON_CHECK_STATE_CHANGE")) {
                // Counting unticked rows keeps select-all in step with the per-row ticks.
                // Select-all is ticked only when no row is unticked, which is also the case for an
                // empty list. For example, 3 beacons with 1 unticked give count 1, so the box is
                // cleared.
                int count = 0;
                for (Beacon b : beacons) {
                    if (!b.isChecked()) {
                        count++;
                    }
                }
                // This setChecked runs the checkAll listener, but isPressed is false for a
                // programmatic change, so only the label changes and the rows are left alone.
                checkAll.setChecked(count != 0 ? false : true);
            } else if (intent.getAction() != null && intent.getAction().equals("UPDATE_LOCATION_ACTION_BROADCAST")) {
                // A send that was waiting for a position resumes on the first location update.
                // Clearing sendPost first stops later updates from opening the map again.
                location = GlobalData.mCurrentLocation;
                if (sendPost) {
                    sendPost = false;
                    sendBeacons();
                }
            }
        }
    };

    private SpinKitView progress;
    private FloatingActionButton fab;

    private CheckBox checkAll;
    private ListView rv;
    private TextView emptyText;

    /**
     * Last known position, taken from GlobalData when still valid or from the location broadcast.
     * sendBeacons reads it without a null check, so a send only reaches it once this is set.
     */
    private Location location;
    /**
     * Request codes that onActivityResult compares against to tell the map result from the return
     * from location settings.
     */
    private int LAUNCH_BEACON_MAP_ACTIVITY = 1;
    private int ACTIVATE_GPS = 2;

    // Beacon List
    public BeaconAdapter ba;
    /**
     * beacons and mapDevices hold the same Beacon objects. The list is what the adapter shows; the
     * map keys each beacon by device address, so repeated advertisements update a row instead of
     * adding a duplicate.
     */
    private ArrayList<Beacon> beacons = new ArrayList<>();
    private Map<String, Beacon> mapDevices = new HashMap<>();
    /**
     * An empty value accepts every matching beacon. Otherwise a beacon is added only if its CSV
     * text contains this value, ignoring case.
     */
    private String filter = "";
    /**
     * A device is looked at only if its name contains this text, and it matches a listed beacon
     * only if its name equals this text followed by the plate.
     */
    private String prefix = "C ID ";

    // Stops scanning after 60 seconds.
    private static final long SCAN_PERIOD = 60000;
    // Holds the pending end of the scan; a new scan replaces it, so it runs its full period.
    private final Handler scanStop = new Handler(Looper.getMainLooper());

    /**
     * Together with timeStart, this throttles list refreshes caused by RSSI updates to at most one
     * every 2000 ms. Because timeStart starts at 0, the first update refreshes at once.
     */
    private long timeCurrent = 2000;
    private long timeStart = 0;

    /**
     * True while a send is waiting for a location. A second tap on send is ignored while it is
     * set.
     */
    private boolean sendPost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_inventory);

        // On API 31+ the name read from scan results needs BLUETOOTH_CONNECT, and scanning needs
        // BLUETOOTH_SCAN; each is asked for in turn, and onCreate stops before views and the
        // receiver are set up until both are granted (a grant recreates the activity).
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
            return;
        }else{
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 2);
                return;
            }
        }

        for (Beacon b : beacons) {
            b.setChecked(false);
        }

        Toolbar toolbar = findViewById(R.id.toolbar_beacons);
        setSupportActionBar(toolbar);
        // Show back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        checkBluetooth();
        // finish does not stop onCreate, so this return keeps it from registering the receiver and
        // building views for a screen that is already closing.
        if (isFinishing()) return;


        // Listen for send/reset results, check state changes and location updates
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SUCCESS_BEACONS_SEND");
        intentFilter.addAction("SUCCESS_BEACONS_RESET");
        intentFilter.addAction("BEACONS_RESET_FAILED");
        intentFilter.addAction("BEACONS_SEND_FAILED");
        intentFilter.addAction("BEACON_CHECK_STATE_CHANGE");
        intentFilter.addAction("UPDATE_LOCATION_ACTION_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);

        rv = findViewById(R.id.rv_beacons);
        fab = findViewById(R.id.fab_scanner);
        progress = findViewById(R.id.progess_bar);
        emptyText = findViewById(R.id.text_empty_beacons);

        checkAll = findViewById(R.id.chk_all_beacon);
        // The label always follows the box. Only a real tap (isPressed) ticks or unticks every
        // row; changes made in code, from the receiver or clearAll, only relabel.
        checkAll.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                checkAll.setText(R.string.deselect_all);
            } else {
                checkAll.setText(R.string.select_all);
            }
            if (compoundButton.isPressed()) {
                for (Beacon beacon : beacons) {
                    beacon.setChecked(b);
                }
                ba.notifyDataSetChanged();
            }
        });

        // Each tap starts a fresh scan that empties the list first.
        fab.setOnClickListener(v -> {
            scanLeDevice(true);
        });

        // ListView adapter for the found beacons
        ba = new BeaconAdapter(this, beacons);
        // The adapter wraps the same beacons list that the scan callback changes, so each change
        // must be followed by notifyDataSetChanged.
        rv.setAdapter(ba);

        // Position enabled?
        boolean positionEnabled = checkPositionEnabled();
        // With GPS off, a dialog is shown and neither location nor scanning starts here. The scan
        // then starts from onActivityResult after the user returns from settings with GPS on.
        if (positionEnabled) {
            // Try to get last location, if not available get request a new one
            if (GlobalData.isLastLocationStillValid(10000)) {
                // A location GlobalData still accepts for the 10000 argument is reused. Otherwise
                // updates are started, and the position arrives later through
                // UPDATE_LOCATION_ACTION_BROADCAST in mReceiver.
                location = GlobalData.mCurrentLocation;
            } else {
                // obtain setup location updates from Global data
                ((GlobalData) getApplicationContext()).startLocationUpdates(this);
            }
        }
        // Start bluetooth scan for beacons
        if (positionEnabled) {
            // When Bluetooth is off, the dialog shown by checkBluetoothEnabled starts the scan
            // itself once the user turns Bluetooth on.
            boolean bluetoothEnabled = checkBluetoothEnabled();
            if (bluetoothEnabled) {
                scanLeDevice(true);
            }
        }
    }

    /**
     * Either check can call finish, and execution carries on afterwards, so callers must test
     * isFinishing.
     */
    private void checkBluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.bluetooth_unavailable, Toast.LENGTH_SHORT).show();
            finish();
        }
        if (getBleScanner() == null) {
            Toast.makeText(this, R.string.bluetooth_unavailable, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Returns the adapter used both for the availability check and for startLeScan and stopLeScan;
     * a null result means the device has no adapter.
     */
    private BluetoothAdapter getBleScanner() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Asks for the permission under the given request code only if it is denied, otherwise shows a
     * toast. The answer is handled in onRequestPermissionsResult.
     */
    public void checkPermission(String permission, int requestCode) {
        // Checking if permission is not granted
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        } else {
            Toast.makeText(this, "Permission already granted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With true, it cancels any pending stop, posts a new stop SCAN_PERIOD later, empties the
     * list, starts the LE scan, and shows the overlay and spinner while hiding the button. With
     * false, it only stops the scan and restores the button. The posted stop stays queued, so it
     * still runs later and resets the empty-state views.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            scanStop.removeCallbacksAndMessages(null);
            emptyText.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);

            // Stops scanning after a pre-defined scan period.
            scanStop.postDelayed(() -> {
                getBleScanner().stopLeScan(mLeScanCallback);
                runOnUiThread(() -> {
                    // Show
                    fab.show();
                    progress.setVisibility(View.GONE);
                    ba.notifyDataSetChanged();
                    // When the period ends with no beacons, the empty text replaces the list.
                    // Otherwise the list stays visible.
                    if (beacons.size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                        hideLoading(false);
                        rv.setVisibility(View.GONE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                        rv.setVisibility(View.VISIBLE);
                    }
                });
            }, SCAN_PERIOD);
            // The list and address map are emptied before the scan starts, so each scan shows only
            // devices heard during it.
            clearAll();
            clearAll();
            getBleScanner().startLeScan(mLeScanCallback);
            // The search overlay stays until the first matching beacon arrives, where the callback
            // hides it, or until the scan period ends.
            showLoading(R.string.search_for_beacon);

            fab.hide();
            progress.setVisibility(View.VISIBLE);
        } else {
            getBleScanner().stopLeScan(mLeScanCallback);
            // Show
            fab.show();
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the scanner off the main thread. Posting to the UI thread keeps every change to
     * beacons and mapDevices on the same thread as the adapter. Each advertisement becomes a
     * Beacon and is kept only if the name check and search_beacon_to_init both pass. It is then
     * either added as a new address or merged into the existing row.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) -> {
        runOnUiThread(() -> {
            try {
                    Beacon b = new Beacon(device, rssi, scanRecord);
                    // If anything in this block throws, for example for a device that reports no
                    // name, the catch below drops that advertisement.
                    if (b.getDevice().getName().contains(prefix)) {
                        if (search_beacon_to_init(b, GlobalData.filterBeacon)) {
                            if (!mapDevices.containsKey(device.getAddress())) {
                                // For example, a filter of "ab" accepts a beacon whose CSV text is
                                // "xAByz", because both sides are lower-cased.
                                if (filter.equals("")) {
                                    mapDevices.put(device.getAddress(), b);
                                    beacons.add(b);
                                    // The first beacon added reveals select-all and hides the
                                    // search overlay; later ones only refresh the list.
                                    if (beacons.size() == 1) {
                                        checkAll.setVisibility(View.VISIBLE);
                                        hideLoading(false);
                                    }
                                    ba.notifyDataSetChanged();
                                } else {
                                    if (b.getCsv().toLowerCase().contains(filter.toLowerCase())) {
                                        mapDevices.put(device.getAddress(), b);
                                        beacons.add(b);
                                        if (beacons.size() == 1) {
                                            checkAll.setVisibility(View.VISIBLE);
                                            hideLoading(false);
                                        }
                                        ba.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                // A repeat advertisement updates the stored beacon's RSSI, but the
                                // list is redrawn at most every 2 s. For example, with timeStart
                                // 10000, an update at 11500 (difference 1500) is not drawn; one at
                                // 12100 (difference 2100) is drawn and sets timeStart to 12100.
                                int index = beacons.indexOf(mapDevices.get(device.getAddress()));
                                if (index >= 0 && index < beacons.size()) {
                                    beacons.get(index).updateRssi(b);
                                    timeCurrent = System.currentTimeMillis();
                                    if (Math.abs(timeCurrent - timeStart) > 2000) {
                                        timeStart = System.currentTimeMillis();
                                        timeCurrent = System.currentTimeMillis();
                                        ba.notifyDataSetChanged();
                                    }

                                }
                            }
                        }
                    }
                }catch(Exception ex){
                    ex.getMessage();
                }
        });
    };

    /**
     * Searches the filter list for an entry whose prefix plus plate equals the device name
     * exactly. On a match it copies that entry's imei, id, plate, name and position flag into the
     * scanned beacon and returns true. An empty filter list rejects every device. On API 31+
     * without BLUETOOTH_CONNECT, it asks for that permission and rejects the device.
     */
    private boolean search_beacon_to_init(Beacon b, List<Beacon> beaconFilter) {
        for (Beacon beac : beaconFilter) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                return false;
            }else{
                if ((prefix + beac.getPlate()).equals(b.getDevice().getName())) {
                    b.setImei(beac.getImei());
                    b.setId(beac.getId());
                    b.setPlate(beac.getPlate());
                    b.setName(beac.getName());
                    b.setHasPosition(beac.hasPosition());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the GPS provider counts. When it is off, the settings dialog is shown and false is
     * returned, so the caller skips location and scanning.
     */
    private boolean checkPositionEnabled() {
        // Positiion enabled?
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Build the alert dialog
            buildAlertMessageNoGps(locationManager);
            return false;
        }
        return true;
    }

    /**
     * Used before scanning and before a reset. When Bluetooth is off, it shows a dialog offering
     * to turn it on and returns false.
     */
    private boolean checkBluetoothEnabled() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            // Build the alert dialog
            buildAlertMessageNoBluetooth(bluetoothAdapter);
            return false;
        }
        return true;
    }

    private void buildAlertMessageNoBluetooth(final BluetoothAdapter bluetoothAdapter) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.bluetooth_disabled);
        builder.content(R.string.bluetooth_disabled_message);
        builder.positiveText(R.string.yes).negativeText(R.string.no)
                .onPositive((dialog, which) -> {
                    // On API 31+ without BLUETOOTH_CONNECT, the permission is requested instead,
                    // and its result recreates or closes the screen.
                    if (!bluetoothAdapter.isEnabled()) {
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 2);
                            return;
                        }else{
                            bluetoothAdapter.enable();
                        }
                    }
                    if (bluetoothAdapter.isEnabled()) {
                        scanLeDevice(true);
                        return;
                    }
                    // enable() only starts turning Bluetooth on, so the scan waits until it is on.
                    registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // The receiver unregisters itself at STATE_ON, so the scan starts
                            // once. Other state changes, such as turning on or off, are ignored.
                            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                                unregisterReceiver(this);
                                scanLeDevice(true);
                            }
                        }
                    }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                }).show();
    }

    /**
     * Yes opens the system location settings under ACTIVATE_GPS, and onActivityResult checks GPS
     * again on return. No leaves the screen idle until the scan button is tapped.
     */
    private void buildAlertMessageNoGps(final LocationManager locationManager) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.gps_disabled);
        builder.content(R.string.gps_disabled_message_beacon);
        builder.positiveText(R.string.yes).negativeText(R.string.no)
                .onPositive((dialog, which) -> {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ACTIVATE_GPS);
                    }
                }).show();
    }

    /**
     * Both collections are emptied together, so the map never points at a beacon no longer in the
     * list. Unticking select-all here only relabels it, because the change is not a tap.
     */
    private void clearAll() {
        mapDevices.clear();
        beacons.clear();
        ba.notifyDataSetChanged();
        checkAll.setVisibility(View.INVISIBLE);
        checkAll.setChecked(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_beacon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // finish this activity if back arrow is pressed
            case android.R.id.home:
                finish();
                break;
            // The scan is stopped first so the list stays fixed while sending. A send needs at
            // least one beacon and at least one ticked. With a known location it goes straight to
            // the map; otherwise it shows the waiting overlay and sets sendPost.
            case R.id.action_send:
                scanLeDevice(false);
                if (beacons.size() > 0) {
                    if (isAnyBeaconChecked()) {
                        if (!sendPost) {
                            if (location != null) {
                                sendBeacons();
                            } else {
                                showLoading(R.string.waiting_for_position);
                                fab.hide();
                                sendPost = true;
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.select_beacons, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_beacon_found, Toast.LENGTH_SHORT).show();
                }
                break;
            // A reset needs Bluetooth on; if it is off, the enable dialog appears and nothing else
            // happens. Only ticked beacons are reset.
            case R.id.action_reset:
                if (checkBluetoothEnabled()) {
                    scanLeDevice(false);
                    if (beacons.size() > 0) {
                        resetBeacons();
                    } else {
                        Toast.makeText(this, R.string.no_beacon_found, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A scan only runs once set up (not while a permission is asked for) and while GPS is on,
        // so it is stopped only in that case.
        if (fab != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            scanLeDevice(false);
        }
    }

    /**
     * Returns at the first ticked beacon. An empty list gives false.
     */
    private boolean isAnyBeaconChecked() {
        for (Beacon beac : beacons) {
            if (beac.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selection is checked again because this may run later from the location broadcast. The
     * current position is passed as the map's starting point, and the chosen place comes back in
     * onActivityResult.
     */
    private void sendBeacons() {
        // Check if beac is selected
        boolean sel = false;
        for (Beacon b : beacons) {
            if (b.isChecked()) {
                sel = true;
                break;
            }
        }
        if (sel) {
            // Open beacon map activity
            Intent i = new Intent(this, BeaconMapActivity.class);
            i.putExtra("EXTRA_LATITUDE", location.getLatitude());
            i.putExtra("EXTRA_LONGITUDE", location.getLongitude());
            startActivityForResult(i, LAUNCH_BEACON_MAP_ACTIVITY);
        } else {
            Toast.makeText(this, R.string.select_beacons, Toast.LENGTH_SHORT).show();
            hideLoading(true);
        }
    }


    /**
     * Builds one item per ticked beacon with no address and zero coordinates, passing the plate in
     * the fourth argument where sending passes the name. The web call starts only after the user
     * confirms. Its outcome comes back as SUCCESS_BEACONS_RESET or BEACONS_RESET_FAILED.
     */
    private void resetBeacons() {
        List<BeaconToInit> toInit = new ArrayList<>();
        for (Beacon b : beacons) {
            if (b.isChecked()) {
                toInit.add(new BeaconToInit(b.getId(), b.getPlate(), b.getImei(), b.getPlate(), null, 0, 0));
            }
        }
        if (toInit.size() > 0) {
            MaterialDialog.SingleButtonCallback callback1 = (dialog, which) -> {
                dialog.dismiss();
                showLoading(-1);
                WSResetBeacons resetB = new WSResetBeacons();
                resetB.resetBeacons(this, toInit);
            };

            MaterialDialog.SingleButtonCallback callback2 = (dialog, which) -> {
                dialog.dismiss();
            };
            Functions.showDialog(this, getResources().getString(R.string.confirm_reset_beacon), "",
                    getResources().getString(R.string.ok), callback1, getResources().getString(R.string.cancel), callback2);
        } else {
            Toast.makeText(this, R.string.select_beacons, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * -1 shows the overlay with a blank message; any other value is used as a string resource id.
     */
    private void showLoading(int res) {
        if (res == -1) {
            ((TextView) findViewById(R.id.txt_loading)).setText("");
        } else {
            ((TextView) findViewById(R.id.txt_loading)).setText(res);
        }
        findViewById(R.id.rl_loading_location).setVisibility(View.VISIBLE);
    }

    /**
     * The overlay is always hidden. With show true, the button comes back only if the list is
     * GONE; for example, after a failed send with beacons listed, the button stays hidden.
     */
    private void hideLoading(boolean show) {
        findViewById(R.id.rl_loading_location).setVisibility(View.GONE);
        if (show && rv.getVisibility() == View.GONE) {
            fab.show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the focused text field clears its focus and hides the keyboard. The
        // event is still passed on to super, so the touch also reaches the view under it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LAUNCH_BEACON_MAP_ACTIVITY) {
            // Missing coordinate extras read as 0. Each ticked beacon becomes an item carrying its
            // name, the address and the chosen point. The web result comes back through
            // SUCCESS_BEACONS_SEND or BEACONS_SEND_FAILED.
            if (resultCode == RESULT_OK) {
                // Get latitude and longitude
                double latitude = data.getDoubleExtra("EXTRA_LATITUDE", 0);
                double longitude = data.getDoubleExtra("EXTRA_LONGITUDE", 0);
                String address = data.getStringExtra("EXTRA_ADDRESS");

                // Call WebService
                List<BeaconToInit> toInit = new ArrayList<>();
                for (Beacon b : beacons) {
                    if (b.isChecked()) {
                        toInit.add(new BeaconToInit(b.getId(), b.getPlate(), b.getImei(), b.getName(), address, latitude, longitude));
                    }
                }
                // A screen rebuilt while the map was open (the device turned) has lost the ticks.
                if (toInit.isEmpty()) {
                    Toast.makeText(this, R.string.select_beacons, Toast.LENGTH_SHORT).show();
                    return;
                }
                showLoading(-1);
                WSSendBeacons send = new WSSendBeacons();
                send.sendBeacon(this, toInit);
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled map hides the overlay, and shows the button again only if the list
                // is hidden.
                hideLoading(true);
                Toast.makeText(this, R.string.init_cancelled, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ACTIVATE_GPS) {
            // The result code is ignored: only the current GPS state counts. If GPS is now on,
            // location is set up as in onCreate, and the scan starts if Bluetooth is on; otherwise
            // the enable dialog appears.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (GlobalData.isLastLocationStillValid(10000)) {
                    location = GlobalData.mCurrentLocation;
                } else {
                    // obtain setup location updates from Global data
                    ((GlobalData) getApplicationContext()).startLocationUpdates(this);
                }
                if (checkBluetoothEnabled()) {
                    scanLeDevice(true);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // onCreate stopped before the set-up to ask for the permission: once granted, it runs again;
        // refused, the screen cannot scan and closes, as when Bluetooth LE is unavailable.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        } else {
            Toast.makeText(this, R.string.permission_missing, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop listening for broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
