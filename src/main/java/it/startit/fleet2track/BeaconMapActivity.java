package it.startit.fleet2track;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.azure.android.maps.control.MapControl;
import com.azure.android.maps.control.events.OnClick;
import com.azure.android.maps.control.options.CameraOptions;
import com.mapbox.geojson.Point;

import java.util.List;

/**
 * Picks the position of the beacons being set up: the map opens on EXTRA_LATITUDE/EXTRA_LONGITUDE,
 * a click on the map proposes that point with its address, and confirming returns RESULT_OK with
 * EXTRA_LATITUDE, EXTRA_LONGITUDE and EXTRA_ADDRESS. Leaving with back returns RESULT_CANCELED.
 */
public class BeaconMapActivity extends AppCompatActivity {

    private MapControl mMapControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_map);

        double latitude = getIntent().getDoubleExtra("EXTRA_LATITUDE", 0);
        double longitude = getIntent().getDoubleExtra("EXTRA_LONGITUDE", 0);

        mMapControl = findViewById(R.id.map_view);
        mMapControl.onCreate(savedInstanceState);
        mMapControl.onReady(map -> {
            map.setCamera(CameraOptions.center(Point.fromLngLat(longitude, latitude)), CameraOptions.zoom(17d));
            map.events.add((OnClick) (lat, lng) -> {
                // The address lookup may go over the network, so it runs off the main thread.
                new Thread(() -> confirmPosition(lat, lng)).start();
                return true;
            });
        });
    }

    private void confirmPosition(double latitude, double longitude) {
        String address = null;
        try {
            List<Address> addresses = new Geocoder(this).getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0)
                address = addresses.get(0).getAddressLine(0);
        } catch (Exception ignored) {
        }
        final String chosenAddress = address;
        runOnUiThread(() -> {
            // The screen may have been left or rebuilt during the lookup: then there is nothing to confirm.
            if (isFinishing() || isDestroyed()) return;
            new MaterialDialog.Builder(this)
                .title(R.string.fca_use_this_position)
                .content(chosenAddress != null ? chosenAddress : latitude + ", " + longitude)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> {
                    setResult(RESULT_OK, new Intent()
                            .putExtra("EXTRA_LATITUDE", latitude)
                            .putExtra("EXTRA_LONGITUDE", longitude)
                            .putExtra("EXTRA_ADDRESS", chosenAddress));
                    finish();
                })
                .show();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapControl.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapControl.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapControl.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapControl.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapControl.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapControl.onSaveInstanceState(outState);
    }
}
