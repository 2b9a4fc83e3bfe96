/*
 * Robolectric tests that launch SplashscreenActivity and log in. Each test calls AppRun.prepare
 * with its own device id. A known device serves the wrong password and the relaunch, and an
 * unknown one serves first logins, which go on through AppRun.registerDevice. The drawer is read
 * as the ids of its visible menu items in order, so the checks cover both which entries a user
 * gets and their order. logout confirms the drawer's logout and waits for LoginFragment, letting
 * one test log in several users in turn.
 */
package it.startit.fleet2track;

import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: the launcher, the login against the replacement server, the first screen and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        AppRun.prepare("device-admin-01");
        FragmentChangeActivity main = launch();
        AppRun.login("admin@flotta.example", "wrong");
        // The custom view may not exist yet, so password() gives null until it does.
        AppRun.waitFor(() -> password() != null && password().getError() != null);
        // The server's message shows as the field's error, the login dialog stays open and the
        // screen stays on login.
        assertEquals("Wrong username or password", password().getError().toString());
        assertTrue(AppRun.latestDialog().isShowing());
        assertTrue(AppRun.screen(main) instanceof LoginFragment);
    }

    @Test
    public void unknownDeviceIsRegisteredAndEachRoleGetsItsFirstScreenAndDrawer() {
        AppRun.prepare("device-new-01");
        FragmentChangeActivity main = launch();
        AppRun.login("contratti@partner.example", "partner123");
        // An unknown device: each first login is followed by naming the device.
        AppRun.registerDevice("Tablet");
        // the client has time tracking, which comes before the contracts map
        AppRun.waitFor(() -> AppRun.screen(main) instanceof TimeTrackingFragment);
        // Comparing the whole list also fixes the order; entries not meant for this user must be
        // hidden.
        assertEquals(Arrays.asList(R.id.nav_time_tracking, R.id.nav_contracts_map, R.id.nav_notifications, R.id.nav_settings, R.id.nav_logout), drawer(main));
        assertEquals("Giulia Partner", ((TextView) main.navView.getHeaderView(0).findViewById(R.id.nav_header_txt_title)).getText().toString());
        assertEquals("Flotta Demo Srl", ((TextView) main.navView.getHeaderView(0).findViewById(R.id.nav_header_txt_subtitle)).getText().toString());

        logout(main);
        AppRun.login("distributore@nord.example", "nord123");
        AppRun.registerDevice("Tablet");
        AppRun.waitFor(() -> AppRun.screen(main) instanceof SalesforceListFragment);
        assertEquals(Arrays.asList(R.id.nav_salesforce, R.id.nav_notifications, R.id.nav_settings, R.id.nav_logout), drawer(main));

        logout(main);
        AppRun.login("luca.bianchi@flotta.example", "luca123");
        AppRun.registerDevice("Tablet");
        AppRun.waitFor(() -> AppRun.screen(main) instanceof FleetMapFragment);
        // the beacons entry shows once the map has found the client's beacons to set up
        AppRun.waitFor(() -> drawer(main).equals(Arrays.asList(R.id.nav_map, R.id.nav_realtime_list, R.id.nav_salesforce, R.id.nav_time_tracking,
                R.id.nav_notifications, R.id.nav_insert_poi, R.id.nav_settings, R.id.nav_beacons, R.id.nav_logout)));

        // The server now knows the device: the next login goes straight in.
        logout(main);
        AppRun.login("contratti@partner.example", "partner123");
        AppRun.waitFor(() -> AppRun.screen(main) instanceof TimeTrackingFragment);
        // No device-name prompt follows this time: the latest dialog has no input field.
        assertNull(((MaterialDialog) AppRun.latestDialog()).getInputEditText());
    }

    @Test
    public void signedUpUserIsLoggedInAgainFromTheLauncherAndLogsOutFromTheDrawer() {
        AppRun.prepare("device-admin-01");
        ActivityController<FragmentChangeActivity> first = AppRun.enter(Robolectric.buildActivity(SplashscreenActivity.class).setup());
        AppRun.login("admin@flotta.example", "admin123");
        AppRun.waitFor(() -> AppRun.screen(first.get()) instanceof FleetMapFragment);
        // The first activity goes through pause, stop and destroy before the data is reset.
        first.pause().stop().destroy();
        GlobalData.resetData(); // as a new process starts

        // No login here: the stored sign-up must lead straight back to the fleet map and restore
        // clientCode.
        FragmentChangeActivity main = launch();
        AppRun.waitFor(() -> AppRun.screen(main) instanceof FleetMapFragment);
        assertEquals("C1", GlobalData.clientCode);
        assertEquals("Paola Admin", ((TextView) main.navView.getHeaderView(0).findViewById(R.id.nav_header_txt_title)).getText().toString());
        // containsAll rather than equals, so only these entries are required and their order isn't
        // checked.
        assertTrue(drawer(main).containsAll(Arrays.asList(R.id.nav_map, R.id.nav_realtime_list, R.id.nav_salesforce, R.id.nav_time_tracking,
                R.id.nav_contracts_map, R.id.nav_insert_poi)));

        logout(main);
        // Logging out clears the stored sign-up.
        assertFalse(Functions.isUserSignedUp(main));
    }

    private static FragmentChangeActivity launch() {
        // AppRun.enter goes from the splash screen's controller to the main activity's controller.
        return AppRun.enter(Robolectric.buildActivity(SplashscreenActivity.class).setup()).get();
    }

    private static EditText password() {
        MaterialDialog d = (MaterialDialog) AppRun.latestDialog();
        // Null while the latest dialog has no custom view.
        return d.getCustomView() == null ? null : d.getCustomView().findViewById(R.id.password);
    }

    private static List<Integer> drawer(FragmentChangeActivity main) {
        List<Integer> ids = new ArrayList<>();
        // Hidden items are skipped, so the list holds only visible ids, in menu order.
        for (int i = 0; i < main.navView.getMenu().size(); i++) {
            MenuItem item = main.navView.getMenu().getItem(i);
            if (item.isVisible())
                ids.add(item.getItemId());
        }
        return ids;
    }

    /** The drawer's logout, confirmed: back to the login screen. */
    private static void logout(FragmentChangeActivity main) {
        main.navView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // The logout opens a confirmation whose positive button is pressed.
        MaterialDialog confirm = (MaterialDialog) AppRun.latestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.waitFor(() -> AppRun.screen(main) instanceof LoginFragment);
    }
}
