package it.startit.fleet2track;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import it.startit.fleet2track.datasources.WSSetUserPositionTrace;
import it.startit.fleet2track.util.Constants;

/**
 * Records the user's position: every fix of the device goes to the server (WSSetUserPositionTrace)
 * for the person and client of the extras PREFS_PERSON_CODE and PREFS_CLIENT_CODE. With the extra
 * Foreground it runs in the foreground with notification 1, which logout cancels. Its end is
 * broadcast as NOTIFY_LOCATION_UPDATE_SERVICE_STOPPED.
 */
public class LocationUpdatesService extends Service {

    /**
     * Set by the fleet map while the user wants the position recorded, also before the permission
     * is granted.
     */
    public static boolean registerLocation = false;

    private String personCode;
    private String clientCode;
    private FusedLocationProviderClient mFusedLocationClient;

    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            new WSSetUserPositionTrace().setUserPositionTrace(LocationUpdatesService.this, locationResult.getLastLocation(), personCode, clientCode);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        personCode = intent.getStringExtra("PREFS_PERSON_CODE");
        clientCode = intent.getStringExtra("PREFS_CLIENT_CODE");

        if (intent.getBooleanExtra("Foreground", false)) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, Constants.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
            startForeground(1, new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_ic_launcher_notif)
                    .setContentTitle(getString(R.string.fca_tracking_title))
                    .setContentText(getString(R.string.fca_tracking_text))
                    .setOngoing(true)
                    .build());
        }

        // Started again while running, it keeps the updates it already asked for.
        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            LocationRequest request = new LocationRequest();
            request.setInterval(20 * 1000);
            request.setFastestInterval(10 * 1000);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            try {
                mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper());
            } catch (SecurityException e) {
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("NOTIFY_LOCATION_UPDATE_SERVICE_STOPPED"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
