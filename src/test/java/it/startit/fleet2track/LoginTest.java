package it.startit.fleet2track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        AppRun.prepare("device-admin-01");
    }

    @Test
    public void adminLogsInFromTheLauncherAndReachesTheFleetMap() {
        FragmentChangeActivity main = AppRun.loggedIn("admin@flotta.example", "admin123");
        assertTrue(AppRun.screen(main) instanceof FleetMapFragment);
    }
}
