/*
 * Login tests against the in-test server. An admin reaches the fleet map, and an external user
 * whose contractCode the test blanks on the server is refused with the invalid-data message.
 * AppRun.prepare sets the device id before each test, and the second test calls it again with
 * another device.
 */
package it.startit.fleet2track;

import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void anExternalUserWhoseContractCodeIsEmptyIsRefused() throws ReflectiveOperationException {
        // Replaces the device id set in setUp for this test only.
        AppRun.prepare("device-sud-01");
        // Reaches the server's static JsonObject field db by reflection and blanks contractCode of
        // person P8 before the app is launched.
        Class<?> api = Class.forName("server.Api");
        Field db = api.getDeclaredField("db");
        db.setAccessible(true);
        // Holds the lock of the server class during the edit, so it can't interleave with code
        // synchronized on that class.
        synchronized (api) {
            for (JsonElement person : ((JsonObject) db.get(null)).getAsJsonArray("persons"))
                if ("P8".equals(person.getAsJsonObject().get("personCode").getAsString()))
                    person.getAsJsonObject().addProperty("contractCode", "");
        }
        FragmentChangeActivity main = AppRun.launch();
        AppRun.login("esterno@sud.example", "sud123");
        EditText password = ((MaterialDialog) AppRun.latestDialog()).getCustomView().findViewById(R.id.password);
        // The refusal shows as the password field's error while the dialog stays open, and the
        // screen stays on login.
        AppRun.waitFor(() -> password.getError() != null);
        assertEquals(main.getString(R.string.dati_non_validi), password.getError().toString());
        assertTrue(AppRun.screen(main) instanceof LoginFragment);
    }
}
