/*
 * Tests the insert-POI screen under Robolectric with a shadowed Geocoder. Each test signs in,
 * opens the screen from the drawer and fills the form. It gets an address from a device fix or by
 * verifying typed text, picks from the dialog listing geocoder results, and saves. Geocoding.known
 * is static and answers every Geocoder, so a test sets it before the action that geocodes. Saved
 * POIs are checked against the server's search through serverFinds.
 */
package it.startit.fleet2track;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import it.startit.fleet2track.beans.PoiCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The insert-POI screen of a user with the manage-POI policy, the location flow and the geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InsertPoiTest.Geocoding.class)
public class InsertPoiTest {

    /**
     * The geocoding service: the app makes a Geocoder for each question, so the addresses it knows are set here for
     * all of them (Robolectric's ShadowGeocoder keeps them per instance).
     */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Empty by default; both lookups return the whole list whatever the coordinates, name or
         * maxResults. Being static, it keeps the last value a test set.
         */
        static List<Address> known = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return known;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return known;
        }
    }

    private FragmentChangeActivity main;

    @Before
    public void setUp() {
        // Every test starts from a fresh process state.
        freshProcess();
    }

    /**
     * A fresh app process (AppRun.freshProcess: no session data, fix, location request or earlier screens' receivers
     * kept from an earlier test in this JVM), with the contracts map's first-time state.
     */
    static void freshProcess() {
        AppRun.freshProcess();
        // These static fields outlive a test in the same JVM, so they are set back to the values
        // they hold at first use.
        ContractsMapFragment.firstTime = ContractsMapFragment.mustCenterMap = true;
        ContractsMapFragment.waitingForPositionCheckin = ContractsMapFragment.waitingForPositionCheckout = false;
    }

    private void login(String device, String user, String password) {
        AppRun.prepare(device);
        // loggedIn returns the activity itself; the save test uses signIn's controller instead, to
        // rotate the screen.
        main = AppRun.loggedIn(user, password);
    }

    static Address address(String line, double lat, double lon) {
        // Only the first address line, admin area and country are set; the verify flow shows them
        // joined, the fix flow only the line.
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, line);
        a.setAdminArea("Lombardia");
        a.setCountryName("Italia");
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    /** Opens a drawer entry and waits for its screen. */
    static <T> T open(FragmentChangeActivity main, int entry, Class<T> screen) {
        main.navView.getMenu().performIdentifierAction(entry, 0);
        // Waits until the activity's current screen has the wanted class.
        AppRun.waitFor(() -> screen.isInstance(AppRun.screen(main)));
        return screen.cast(AppRun.screen(main));
    }

    /** Waits for a list dialog other than the one given and picks its item. */
    static void choose(MaterialDialog previous, int item) {
        // previous tells the new dialog apart; null accepts any MaterialDialog. The child count
        // check ensures the row for item exists.
        AppRun.waitFor(() -> AppRun.latestDialog() != previous && AppRun.latestDialog() instanceof MaterialDialog
                && ((MaterialDialog) AppRun.latestDialog()).getRecyclerView() != null
                && ((MaterialDialog) AppRun.latestDialog()).getRecyclerView().getChildCount() > item);
        ((MaterialDialog) AppRun.latestDialog()).getRecyclerView().getChildAt(item).performClick();
        // Runs the main-thread work queued by the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses save and returns the message of the dialog it brings. */
    private String save() {
        // Remembered so the wait accepts only a dialog opened by this save.
        android.app.Dialog before = AppRun.latestDialog();
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0);
        AppRun.waitFor(() -> AppRun.latestDialog() != before && AppRun.latestDialog().isShowing());
        return ((MaterialDialog) AppRun.latestDialog()).getContentView().getText().toString();
    }

    private View form() {
        return AppRun.screen(main).getView();
    }

    private void type(int id, String text) {
        ((EditText) form().findViewById(id)).setText(text);
    }

    @Test
    public void categoriesComeWithTheirIconsAndTheAddressFromTheFixOrTheTypedText() {
        login("device-tecnico-01", "tecnico@flotta.example", "tecnico123");
        open(main, R.id.nav_insert_poi, InsertPoiFragment.class);
        Spinner spinner = form().findViewById(R.id.spinnerCateg);
        AppRun.waitFor(() -> spinner.getAdapter() != null);
        // Three categories; the first shown, with its icon, is Clienti.
        assertEquals(3, spinner.getCount());
        assertEquals("Magazzini", ((PoiCategory) spinner.getItemAtPosition(1)).name);
        ImageView icon = spinner.getSelectedView().findViewById(R.id.left_pic);
        AppRun.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        // A pixel of the icon bitmap carries the category's colour.
        assertEquals(Color.parseColor("#E53935"), ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1));
        assertEquals("Clienti", ((TextView) spinner.getSelectedView().findViewById(R.id.text_main_seen)).getText().toString());

        Geocoding.known = Arrays.asList(address("Via Dante 2, Milano", 45.4655, 9.1880), address("Via Dante 4, Milano", 45.4656, 9.1881));
        form().findViewById(R.id.btn_get_position).performClick();
        // The position button waits for a fix; moving the device supplies one, which is then
        // geocoded.
        AppRun.moveDeviceTo(45.4655, 9.1880);
        // Picks the second of the two geocoded addresses.
        choose(null, 1);
        assertEquals("Via Dante 4, Milano", ((EditText) form().findViewById(R.id.editAddress)).getText().toString());

        type(R.id.editAddress, "Via Orefici 5");
        Geocoding.known = Collections.singletonList(address("Via Orefici 5, Milano", 45.4650, 9.1870));
        form().findViewById(R.id.btn_verify_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(null, 0);
        // The verify flow joins line, admin area and country.
        assertEquals("Via Orefici 5, Milano, Lombardia, Italia", ((EditText) form().findViewById(R.id.editAddress)).getText().toString());
    }

    /** The addresses the server's search finds for the text (names of its POIs included). */
    private List<String> serverFinds(String text) {
        List<String> found = new java.util.ArrayList<>();
        // One-element array so the callbacks can set the flag; an error ends the wait with an
        // empty list.
        boolean[] done = new boolean[1];
        it.startit.fleet2track.datasources.AzureSearchAPI.make(main, text, response -> {
            try {
                org.json.JSONArray results = new org.json.JSONObject(response).getJSONArray("results");
                for (int i = 0; i < results.length(); i++)
                    found.add(results.getJSONObject(i).getJSONObject("address").getString("freeformAddress"));
            } catch (org.json.JSONException e) {
                // A malformed response fails the test rather than returning a partial list.
                throw new IllegalStateException(e);
            }
            done[0] = true;
        }, error -> done[0] = true);
        AppRun.waitFor(() -> done[0]);
        return found;
    }

    @Test
    public void twoPoisAreSavedAndKeptByTheServer() {
        AppRun.prepare("device-tecnico-01");
        ActivityController<FragmentChangeActivity> screen = AppRun.signIn("tecnico@flotta.example", "tecnico123", null);
        main = screen.get();
        // The form opened before, left for another screen, hears no more; nor does its view before the device turned.
        open(main, R.id.nav_insert_poi, InsertPoiFragment.class);
        open(main, R.id.nav_notifications, NotificationsFragment.class);
        open(main, R.id.nav_insert_poi, InsertPoiFragment.class);
        // Landscape qualifiers plus configurationChange rebuild the activity; main is taken again
        // from the controller.
        RuntimeEnvironment.setQualifiers("+land");
        main = screen.configurationChange().visible().get();
        AppRun.waitFor(() -> AppRun.screen(main) instanceof InsertPoiFragment);
        AppRun.waitFor(() -> ((Spinner) form().findViewById(R.id.spinnerCateg)).getAdapter() != null);
        type(R.id.editName, "Chiosco Dante");
        type(R.id.editNotes, "Aperto la mattina");
        Geocoding.known = Collections.singletonList(address("Via Dante 2, Milano", 45.4655, 9.1880));
        form().findViewById(R.id.btn_get_position).performClick();
        AppRun.moveDeviceTo(45.4655, 9.1880);
        choose(null, 0);
        int shown = ShadowDialog.getShownDialogs().size();
        assertEquals(main.getString(R.string.insert_poi_success), save());
        // The save brought exactly one new dialog, its success message.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // After a successful save the form is cleared.
        assertEquals("", ((EditText) form().findViewById(R.id.editName)).getText().toString());

        type(R.id.editName, "Edicola Orefici");
        type(R.id.editAddress, "Via Orefici 5");
        Geocoding.known = Collections.singletonList(address("Via Orefici 5, Milano", 45.4650, 9.1870));
        form().findViewById(R.id.btn_verify_address).performClick();
        choose(null, 0);
        assertEquals(main.getString(R.string.insert_poi_success), save());

        // The first POI keeps the fix's address line, the second the verified joined address.
        assertEquals(Collections.singletonList("Via Dante 2, Milano"), serverFinds("Chiosco Dante"));
        assertEquals(Collections.singletonList("Via Orefici 5, Milano, Lombardia, Italia"), serverFinds("Edicola"));
    }

    @Test
    public void anEmptyNameOrAnAddressWithoutPositionShowsItsErrorAndSendsNothing() {
        login("device-tecnico-01", "tecnico@flotta.example", "tecnico123");
        open(main, R.id.nav_insert_poi, InsertPoiFragment.class);
        AppRun.waitFor(() -> ((Spinner) form().findViewById(R.id.spinnerCateg)).getAdapter() != null);
        // Saving with an empty name sets an error on the name field.
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0);
        assertEquals(main.getString(R.string.inserisci_nome), ((EditText) form().findViewById(R.id.editName)).getError().toString());

        type(R.id.editName, "Bancarella Nord");
        Geocoding.known = Collections.emptyList();
        form().findViewById(R.id.btn_get_position).performClick();
        AppRun.moveDeviceTo(45.4655, 9.1880);
        // With no geocoded address the fix gives only a toast, so the address field gets no
        // position.
        AppRun.waitFor(() -> main.getString(R.string.unknown_address).equals(ShadowToast.getTextOfLatestToast()));
        type(R.id.editAddress, "Via Nessuna 1");
        // Verifying with no results leaves the typed address without a position.
        form().findViewById(R.id.btn_verify_address).performClick();
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0);
        // The save is refused with an error on the address field.
        assertEquals(main.getString(R.string.inserisci_indirizzo), ((EditText) form().findViewById(R.id.editAddress)).getError().toString());
        assertTrue(serverFinds("Bancarella").isEmpty());
    }

    @Test
    public void withoutCategoriesOfItsClientThePoiIsNotSent() {
        login("device-sud-01", "esterno@sud.example", "sud123");
        open(main, R.id.nav_insert_poi, InsertPoiFragment.class);
        AppRun.waitFor(() -> ((Spinner) form().findViewById(R.id.spinnerCateg)).getAdapter() != null);
        // This client has no categories, so the spinner stays empty.
        assertEquals(0, ((Spinner) form().findViewById(R.id.spinnerCateg)).getCount());
        type(R.id.editName, "Bancarella Sud");
        // The save dialog asks for a category, and nothing reaches the server.
        assertEquals(main.getString(R.string.seleziona_categ), save());
        assertTrue(serverFinds("Bancarella").isEmpty());
    }
}
