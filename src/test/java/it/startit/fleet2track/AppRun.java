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

    /** The launcher, and the main screen it starts. */
    public static FragmentChangeActivity launch() {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(FragmentChangeActivity.class, next[0]).setup().get();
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

    /** Launches the app and logs in; returns the main screen once it shows a screen other than the login. */
    public static FragmentChangeActivity loggedIn(String user, String password) {
        FragmentChangeActivity main = launch();
        login(user, password);
        waitFor(() -> main.getCurrentFragment() != null && !(main.getCurrentFragment() instanceof LoginFragment));
        return main;
    }

    public static Fragment screen(FragmentChangeActivity main) {
        return main.getCurrentFragment();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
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

    /**
     * As launch(), and the launcher, finished, is then destroyed as the system does, so its receivers no longer act on the
     * main screen's login broadcasts.
     */
    public static FragmentChangeActivity launchClosingLauncher() {
        return started(Robolectric.buildActivity(SplashscreenActivity.class).setup());
    }

    /** The main screen the launcher starts (here with the intent a notification's tap gives it), once the launcher is closed. */
    public static FragmentChangeActivity started(org.robolectric.android.controller.ActivityController<SplashscreenActivity> splash) {
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        splash.pause().stop().destroy();
        return Robolectric.buildActivity(FragmentChangeActivity.class, next[0]).setup().get();
    }

    /** As loggedIn(), through launchClosingLauncher(). */
    public static FragmentChangeActivity loggedInClosingLauncher(String user, String password) {
        FragmentChangeActivity main = launchClosingLauncher();
        login(user, password);
        waitFor(() -> main.getCurrentFragment() != null && !(main.getCurrentFragment() instanceof LoginFragment));
        return main;
    }
}
