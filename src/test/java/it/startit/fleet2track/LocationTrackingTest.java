package it.startit.fleet2track;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Switch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    private Application app;
    private long clock;

    @Before
    public void setUp() {
        app = AppRun.prepare("device-admin-01");
        clock = SystemClock.elapsedRealtimeNanos();
    }

    @Test
    public void eachFixWhileTrackingReachesTheServerAndShowsOnTheMap() {
        FragmentChangeActivity main = NotificationsTest.mapShown(AppRun.loggedInClosingLauncher("admin@flotta.example", "admin123"));
        main.navView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        AppRun.waitFor(() -> main.findViewById(R.id.switch1) != null);
        ((Switch) main.findViewById(R.id.switch1)).setChecked(true);
        main.onBackPressed();
        AppRun.waitFor(() -> AppRun.screen(main) instanceof FleetMapFragment);
        int before = traces();

        ServiceController<LocationUpdatesService> service = startTracking(main);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(shadowOf(notifications()).getNotification(1));
        fix(45.4642, 9.1900);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.layout_progress).getVisibility()); // sent in the background
        fix(45.4700, 9.2000);
        AppRun.waitFor(() -> traces() == before + 2);
        AppRun.waitFor(() -> main.findViewById(R.id.floating_action_btn_map_my_location).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.floating_action_btn_stop_register_location).performClick();
        stopped(service);
        fix(45.4800, 9.2100);
        AppRun.waitFor(() -> true);
        assertEquals(before + 2, traces());
        assertEquals(View.VISIBLE, main.findViewById(R.id.floating_action_btn_register_location).getVisibility());
    }

    @Test
    public void logoutStopsTrackingAndItsNotification() {
        FragmentChangeActivity main = AppRun.loggedInClosingLauncher("admin@flotta.example", "admin123");
        ServiceController<LocationUpdatesService> service = startTracking(main);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationUpdatesService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        main.navView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        stopped(service);
        int before = traces();
        fix(45.4642, 9.1900);
        AppRun.waitFor(() -> AppRun.screen(main) instanceof LoginFragment);
        assertEquals(before, traces());
    }

    @Test
    public void withoutLocationPermissionItAsksAndStartsNothing() {
        FragmentChangeActivity main = AppRun.loggedInClosingLauncher("admin@flotta.example", "admin123");
        shadowOf(app).denyPermissions(FINE);
        main.findViewById(R.id.floating_action_btn_register_location).performClick();
        assertEquals(FINE[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(code, FINE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(AppRun.runStartedService(LocationUpdatesService.class));

        shadowOf(app).grantPermissions(FINE);
        main.onRequestPermissionsResult(code, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(AppRun.runStartedService(LocationUpdatesService.class));
    }

    /** The fleet map's position button; the system then runs the service the app started. */
    private static ServiceController<LocationUpdatesService> startTracking(FragmentChangeActivity main) {
        NotificationsTest.mapShown(main);
        main.findViewById(R.id.floating_action_btn_register_location).performClick();
        ServiceController<LocationUpdatesService> service = AppRun.runStartedService(LocationUpdatesService.class);
        assertNotNull(service);
        return service;
    }

    /** The app asked the system to stop the service: the system ends it. */
    private void stopped(ServiceController<LocationUpdatesService> service) {
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(LocationUpdatesService.class.getName(), stop.getComponent().getClassName());
        service.destroy();
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    /** A GPS fix 30 s after the last one. */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(clock += 30_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The server's position trace of the user P1 from this device. */
    private static int traces() {
        int n = 0;
        for (JsonElement t : AppRun.serverTable("userTraces"))
            if ("P1".equals(t.getAsJsonObject().get("personCode").getAsString()) && "device-admin-01".equals(t.getAsJsonObject().get("deviceId").getAsString()))
                n++;
        return n;
    }
}
