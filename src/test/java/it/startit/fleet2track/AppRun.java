package it.startit.fleet2track;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a person would: the launcher, the login dialog against the replacement server, then the main
 * screen. The server starts once per test JVM (a JVM for each test class, so its data starts afresh).
 */
public final class AppRun {

    private AppRun() {
    }

    /** Starts the server, grants the launcher's permissions and names the device as the data file knows it. */
    public static Application prepare(String deviceId) {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        return app;
    }

    /**
     * Runs the main looper, with its clock, until the condition holds: the web calls answer on worker threads and
     * the screens post delayed work.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The launcher, and the main screen it starts (see enter). */
    public static FragmentChangeActivity launch() {
        return enter(Robolectric.buildActivity(SplashscreenActivity.class).setup()).get();
    }

    /** Types the user and password into the login dialog and sends them. */
    public static void login(String user, String password) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() != null
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.username) != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.username)).setText(user);
        ((EditText) dialog.getCustomView().findViewById(R.id.password)).setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app and logs in on a device the server knows; returns the main screen once it shows a screen other than the login. */
    public static FragmentChangeActivity loggedIn(String user, String password) {
        return signIn(user, password, null).get();
    }

    public static Fragment screen(FragmentChangeActivity main) {
        return main.getCurrentFragment();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The main screen the started launcher opens; the launcher is then destroyed, as the system destroys a
     * finished activity, so its receivers no longer hear the main screen's login results.
     */
    public static ActivityController<FragmentChangeActivity> enter(ActivityController<SplashscreenActivity> launcher) {
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(launcher.get()).getNextStartedActivity()) != null);
        launcher.pause().stop().destroy();
        return Robolectric.buildActivity(FragmentChangeActivity.class, next[0]).setup();
    }

    /** Names the device in the dialog a device unknown to the server gets after the login, and sends it. */
    public static void registerDevice(String name) {
        waitFor(() -> latestDialog() instanceof MaterialDialog && ((MaterialDialog) latestDialog()).getInputEditText() != null);
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static org.robolectric.android.controller.ActivityController<FragmentChangeActivity> shown;

    /**
     * Closes the main screen of the last signIn, as leaving the app does: its screens stop their timers (the
     * fleet map polls every 10 s on a thread of its own, which would reach into the next test).
     */
    public static void closeApp() {
        if (shown != null && !shown.get().isDestroyed()) shown.pause().stop().destroy();
        shown = null;
    }

    /**
     * Robolectric keeps the app's static fields from one test of a class to the next, where a person's launch is a
     * fresh process: clears the session data, the location request and the local broadcast receivers (those of the
     * last test's screens, which are never destroyed) that a fresh process does not have.
     */
    public static void freshProcess() {
        it.startit.fleet2track.util.GlobalData.resetData();
        it.startit.fleet2track.util.GlobalData.mCurrentLocation = null;
        try {
            java.lang.reflect.Field running = it.startit.fleet2track.util.GlobalData.class.getDeclaredField("isLocationRequestRunning");
            running.setAccessible(true);
            running.setBoolean(null, false);
            java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens an entry of the main screen's drawer, as a tap on it does. */
    public static void openDrawerEntry(FragmentChangeActivity main, int itemId) {
        main.navView.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix of the device's position, handed to the platform location service (the fused provider reads it). */
    public static void moveDeviceTo(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /** The texts of the views shown under a view (those not hidden). */
    public static java.util.List<String> texts(android.view.View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (view.getVisibility() != android.view.View.VISIBLE) return out;
        if (view instanceof android.widget.TextView) out.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Asks the replacement server directly, as another device would (e.g. to see what it keeps); returns its answer. */
    public static String askServer(String path, String json) {
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url("https://api.example" + path)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), json)).build()).execute()) {
            return r.body().string();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Launches the app and logs in, keeping the main screen's controller so that a test can close it (closeApp). When
     * the server does not know the device yet, the first login asks for a name: deviceName is given.
     */
    public static org.robolectric.android.controller.ActivityController<FragmentChangeActivity> signIn(String user, String password, String deviceName) {
        shown = enter(Robolectric.buildActivity(SplashscreenActivity.class).setup());
        FragmentChangeActivity main = shown.get();
        login(user, password);
        waitFor(() -> (main.getCurrentFragment() != null && !(main.getCurrentFragment() instanceof LoginFragment))
                || (latestDialog() instanceof MaterialDialog && ((MaterialDialog) latestDialog()).getInputEditText() != null
                && latestDialog().isShowing()));
        if (deviceName != null && latestDialog() instanceof MaterialDialog && ((MaterialDialog) latestDialog()).getInputEditText() != null
                && latestDialog().isShowing()) {
            registerDevice(deviceName);
            waitFor(() -> main.getCurrentFragment() != null && !(main.getCurrentFragment() instanceof LoginFragment));
        }
        return shown;
    }

    /** What another device would get or do: POSTs the JSON body to /api/<call> of the replacement server. */
    public static String api(String call, String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://services.example/api/" + call).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return c.getResponseCode() + " " + new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of a table of the replacement server's data as it is now (e.g. "userTraces"), read under the server's lock. */
    public static com.google.gson.JsonArray serverTable(String table) {
        try {
            Class<?> api = Class.forName("server.Api");
            java.lang.reflect.Field db = api.getDeclaredField("db");
            db.setAccessible(true);
            synchronized (api) {
                return ((com.google.gson.JsonObject) db.get(null)).getAsJsonArray(table).deepCopy();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs, as the system would, the next service of this class that the app started; null when there is none. */
    public static <T extends android.app.Service> org.robolectric.android.controller.ServiceController<T> runStartedService(Class<T> service) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (service.getName().equals(i.getComponent().getClassName()))
                return Robolectric.buildService(service, i).create().startCommand(0, 1);
        return null;
    }
}
