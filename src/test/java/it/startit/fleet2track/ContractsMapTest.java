/*
 * Exercises the contracts map under Robolectric, for a contracts technician and for external
 * users. Each test logs in through AppRun on a prepared device, opens ContractsMapFragment from
 * the drawer, then acts on the map, its bottom sheet, the alerts list and the dialogs as a user
 * would. Pins are read back from the Mapbox style's GeoJSON sources, keyed by their codePoi
 * property, so their icons and screen positions can be checked. Taps are sent as touch events at a
 * pin's projected pixel. Results are checked in the views and dialogs, in GlobalData's lists, and
 * in the server's tables read through AppRun.serverTable. The main and map fields are reassigned
 * whenever a test reopens the activity or the map, and the helpers read them at each call.
 */
package it.startit.fleet2track;

import android.content.Intent;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vincent.filepicker.activity.ImagePickActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import it.startit.fleet2track.beans.Attachment;
import it.startit.fleet2track.beans.ContractIntervention;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.datasources.WSGetAttachments;
import it.startit.fleet2track.util.GlobalData;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import it.startit.fleet2track.beans.AzurePlace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contracts map of a contracts technician and of an external user, its alerts and address search. */
@RunWith(RobolectricTestRunner.class)
public class ContractsMapTest {

    /**
     * The activity the helpers read from. login sets it, and the notification test replaces it
     * with the activity the splash starts.
     */
    private FragmentChangeActivity main;
    /**
     * Filled asynchronously by getMapAsync and null until that callback runs, a case pins() allows
     * for.
     */
    private MapboxMap map;

    @Before
    public void setUp() {
        // Each test starts as a new process would, using the same reset as InsertPoiTest.
        InsertPoiTest.freshProcess();
    }

    private void login(String device, String user, String password) {
        AppRun.prepare(device);
        main = AppRun.loggedIn(user, password);
    }

    /** Opens the contracts map from the drawer and waits for its pins. */
    private ContractsMapFragment openMap() {
        // Opens the fragment through the drawer entry and returns it once it is on screen.
        ContractsMapFragment f = InsertPoiTest.open(main, R.id.nav_contracts_map, ContractsMapFragment.class);
        // The MapView is found by type anywhere in the fragment's view tree.
        MapView view = find(f.getView(), MapView.class);
        // Cleared first so the wait below sees this map's callback, not a map left from an earlier
        // open.
        map = null;
        view.getMapAsync(x -> map = x);
        // Waiting for pins as well as the map means the POIs have been loaded and placed in a
        // source.
        AppRun.waitFor(() -> map != null && !pins().isEmpty());
        return f;
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when there is none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The pins the renderer holds, by POI code. */
    private Map<String, Feature> pins() {
        // Empty before the style has loaded. Only features with a codePoi property count, and a
        // later feature with the same code replaces an earlier one.
        Map<String, Feature> pins = new HashMap<>();
        if (map != null && map.getStyle() != null)
            for (Source s : map.getStyle().getSources())
                if (s instanceof GeoJsonSource)
                    for (Feature f : ((GeoJsonSource) s).querySourceFeatures(null))
                        if (f.hasProperty("codePoi"))
                            pins.put(f.getStringProperty("codePoi"), f);
        return pins;
    }

    private String icon(String poi) {
        // Throws when the POI has no pin, since get then returns null.
        return pins().get(poi).getStringProperty("icon");
    }

    /** Where the pin is on the map view, in pixels. */
    private PointF onScreen(String poi) {
        Feature f = pins().get(poi);
        // Projects the pin's own latitude and longitude properties, not its geometry, to pixels in
        // the map view.
        return map.getProjection().toScreenLocation(new LatLng(f.getNumberProperty("latitude").doubleValue(), f.getNumberProperty("longitude").doubleValue()));
    }

    @Test
    public void poisShowColouredByContractFittingTheViewAndANotificationCentresItsPoi() {
        login("device-tecnico-01", "tecnico@flotta.example", "tecnico123");
        ContractsMapFragment f = openMap();
        // Four pins for this technician, each compared by the icon name its feature carries.
        assertEquals(4, pins().size());
        assertEquals("circle_blue", icon("poi-0001"));
        assertEquals("circle_red_blue", icon("poi-0002"));
        assertEquals("circle_red_orange", icon("poi-0003"));
        View view = find(f.getView(), MapView.class);
        // Every pin must lie strictly inside the view, which shows the camera was fitted to all
        // the POIs.
        for (String poi : pins().keySet()) {
            PointF p = onScreen(poi);
            assertTrue(poi, p.x > 0 && p.x < view.getWidth() && p.y > 0 && p.y < view.getHeight());
        }

        String message = "Intervento bloccato";
        // The extras a tapped notification brings: the flag to open unread notifications and a
        // JSON payload whose elementId poi-0003 is the POI expected to be centred.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashscreenActivity.class).putExtra("openUnreadNotifications", true)
                .putExtra("notification", "{\"version\":2,\"title\":\"Intervento\",\"message\":\"" + message + "\",\"elementId\":\"poi-0003\",\"target\":1}");
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class, tap).setup().get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array keeps it once caught
        // and the left side stops further calls.
        AppRun.waitFor(() -> next[0] != null || (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // Robolectric does not start the next activity by itself, so the forwarded intent is built
        // by hand and main now points at it.
        main = Robolectric.buildActivity(FragmentChangeActivity.class, next[0]).setup().get();
        AppRun.waitFor(() -> AppRun.screen(main) instanceof ContractsMapFragment && sheet(R.id.txt_infowindow_poi_name).isShown());
        assertEquals("Deposito Est", sheet(R.id.txt_infowindow_poi_name).getText().toString());
        // The notification's message is shown in a dialog over the map.
        assertEquals(message, ((MaterialDialog) AppRun.latestDialog()).getContentView().getText().toString());
        // The new activity has its own map. Idling the main looper runs the getMapAsync callback
        // before the camera is read.
        find(AppRun.screen(main).getView(), MapView.class).getMapAsync(x -> map = x);
        shadowOf(Looper.getMainLooper()).idle();
        CameraPosition camera = map.getCameraPosition();
        // Zoom 15, centred on the notified POI's coordinates.
        assertEquals(15, camera.zoom, 0.01);
        assertEquals(45.4950, camera.target.getLatitude(), 1e-4);
        assertEquals(9.2450, camera.target.getLongitude(), 1e-4);
    }

    private TextView sheet(int id) {
        // Looks in whichever screen is in front, so it follows the fragment the activity currently
        // shows.
        return AppRun.screen(main).getView().findViewById(id);
    }

    @Test
    public void addressSearchFromThreeLettersMovesTheMapAndSearchHereAddsThePoisAround() {
        login("device-tecnico-01", "tecnico@flotta.example", "tecnico123");
        ContractsMapFragment f = openMap();
        AutoCompleteTextView box = f.getView().findViewById(R.id.searchbox);
        // The search button is pressed first to open the search box.
        f.getView().findViewById(R.id.btn_searchbox_search).performClick();
        // Two letters stay under the three-letter threshold. After a second, no progress bar shows
        // and no suggestion is listed.
        box.setText("Pa");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, f.getView().findViewById(R.id.progress_horizontal).getVisibility());
        assertEquals(0, box.getAdapter().getCount());

        box.setText("Padova");
        // With enough letters the suggestions arrive asynchronously, so the test waits for them.
        AppRun.waitFor(() -> box.getAdapter().getCount() > 0);
        box.performClick();
        assertTrue(box.isPopupShowing());
        assertEquals("Via Padova 50, Milano", ((AzurePlace) box.getAdapter().getItem(0)).freeformAddress);
        // Idling lets the popup settle. Then the first suggestion is selected and completed, which
        // moves the camera to that address at zoom 15.
        shadowOf(Looper.getMainLooper()).idle();
        box.setListSelection(0);
        box.performCompletion();
        CameraPosition camera = map.getCameraPosition();
        assertEquals(15, camera.zoom, 0.01);
        assertEquals(45.4960, camera.target.getLatitude(), 1e-4);
        assertEquals(9.2270, camera.target.getLongitude(), 1e-4);

        View searchHere = f.getView().findViewById(R.id.btn_searchbox_search_poi_here);
        // Search here is shown after the map has moved to the address.
        assertTrue(searchHere.isShown());
        searchHere.performClick();
        AppRun.waitFor(() -> pins().containsKey("poi-0005"));
        // The four earlier pins stay and the new POI makes five.
        assertEquals(5, pins().size());
        assertEquals("circle_gray", icon("poi-0005"));
        // The camera is unchanged, so adding the nearby POIs did not refit the map.
        assertEquals(camera, map.getCameraPosition());
    }

    /** A finger's tap on the pin. */
    private void tap(String poi) {
        PointF p = onScreen(poi);
        MapView view = find(AppRun.screen(main).getView(), MapView.class);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same pixel. Idling the main looper lets the map
        // handle them before the caller reads the sheet.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        AppRun.screen(main).getView().findViewById(id).performClick();
        // Idling after the click lets posted work, such as a dialog opening, run before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int id) {
        return AppRun.screen(main).getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Answers the latest dialog with its positive button, after typing the text into its input if there is one. */
    private void answer(String input) {
        MaterialDialog dialog = (MaterialDialog) AppRun.latestDialog();
        // A null input skips typing, for confirmation dialogs that have no input field.
        if (input != null)
            dialog.getInputEditText().setText(input);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog with this title (the app's notices have no other text), and closes it. */
    private void waitMessage(int title) {
        // Matches on the title text, since these notices carry no other text to tell them apart.
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog && AppRun.latestDialog().isShowing()
                && main.getString(title).equals(((MaterialDialog) AppRun.latestDialog()).getTitleView().getText().toString()));
        answer(null);
    }

    /** The attachments the server keeps for the intervention. */
    private List<String> attachments(int intervention) {
        // A one-element array serves as the flag the receiver sets and the wait polls.
        boolean[] done = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        };
        // Registered before the request, so the success broadcast cannot arrive before anyone
        // listens.
        LocalBroadcastManager.getInstance(main).registerReceiver(receiver, new IntentFilter("GET_ATTACHMENTS_SUCCESS"));
        // Fetches straight from the server for the intervention, without going through any screen.
        new WSGetAttachments().getAttach(main, String.valueOf(intervention));
        AppRun.waitFor(() -> done[0]);
        // Unregistered so that calling this twice in one test does not stack receivers.
        LocalBroadcastManager.getInstance(main).unregisterReceiver(receiver);
        List<String> names = new ArrayList<>();
        // Reads the names from GlobalData.mAttachmentsList, where the fetch leaves them. Each
        // entry becomes its type and file name joined by a space.
        for (Attachment a : GlobalData.mAttachmentsList)
            names.add(a.type + " " + a.fileName);
        return names;
    }

    @Test
    public void technicianChecksInAndOutEditsNotesAddsImagesAndBlocksThroughTheSheet() throws Exception {
        login("device-tecnico-01", "tecnico@flotta.example", "tecnico123");
        // Granted for the image step later in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMap();
        tap("poi-0007");
        assertEquals("Centrale Termica", sheet(R.id.txt_infowindow_poi_name).getText().toString());
        assertEquals(main.getString(R.string.interv_status_planned), sheet(R.id.txt_infowindow_inverv_status).getText().toString());
        // The sheet offers check-in and hides check-out for this planned intervention.
        assertTrue(shown(R.id.btn_infowindow_checkin) && !shown(R.id.btn_infowindow_checkout));
        click(R.id.btn_infowindow_checkin);
        // Confirms the check-in dialog.
        answer(null);
        // The check-in waits for a location fix, shown by the loading panel, until moveDeviceTo
        // provides one.
        assertTrue(shown(R.id.rl_loading_location));
        AppRun.moveDeviceTo(45.4531, 9.1651);
        waitMessage(R.string.success_edit_intervention);
        assertEquals(main.getString(R.string.interv_status_inprogress), sheet(R.id.txt_infowindow_inverv_status).getText().toString());
        // The time shown ends with the ongoing label while there is no check-out.
        assertTrue(sheet(R.id.txt_infowindow_inverv_time).getText().toString().endsWith(main.getString(R.string.ongoing)));
        assertTrue(!shown(R.id.btn_infowindow_checkin) && shown(R.id.btn_infowindow_checkout));
        assertEquals("circle_blue", icon("poi-0007"));

        click(R.id.btn_infowindow_notes);
        // The notes are typed into the input dialog and saved.
        answer("Bruciatore pulito");
        waitMessage(R.string.success_edit_intervention);
        assertEquals("Bruciatore pulito", sheet(R.id.txt_infowindow_notes).getText().toString());
        click(R.id.btn_infowindow_checkout);
        answer(null);
        waitMessage(R.string.success_edit_intervention);
        assertEquals(main.getString(R.string.interv_status_done), sheet(R.id.txt_infowindow_inverv_status).getText().toString());
        // Neither check-out nor block is offered once the intervention is done.
        assertTrue(!shown(R.id.btn_infowindow_checkout) && !shown(R.id.btn_infowindow_blocked));
        assertEquals("circle_green", icon("poi-0007"));
        // A later read: the server kept the check-in's place and both times.
        List<Poi> before = GlobalData.mPoiInterventions;
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_refresh, 0);
        AppRun.waitFor(() -> GlobalData.mPoiInterventions != before);
        ContractIntervention done = null;
        for (Poi p : GlobalData.mPoiInterventions)
            if ("poi-0007".equals(p.code))
                done = p.interventions.get(0);
        // The stored check-in place matches the fix given above, so the location went to the
        // server with the check-in.
        assertEquals(45.4531, done.checkInLocation.getLatitude(), 1e-6);
        assertTrue(done.localCheckin != null && done.localCheckout != null && "Bruciatore pulito".equals(done.notes));

        tap("poi-0003");
        assertEquals(main.getString(R.string.interv_status_blocked), sheet(R.id.txt_infowindow_inverv_status).getText().toString());
        click(R.id.btn_infowindow_add_image);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(256, pick.requestCode);
        // Two photos in the device's media store, as the camera would leave them.
        for (String name : new String[]{"serranda.png", "binario.png"}) {
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            Uri uri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            try (Cursor c = main.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                c.moveToFirst();
                File file = new File(c.getString(0));
                // The folder the store reports may not exist yet, so it is created before the
                // write.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            }
        }
        // The picker is built from the intent the app started it with, so it sees the options the
        // app asked for.
        ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class, pick.intent).setup().get();
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        // Rows 0 and 1 are selected, and the first Button in the picker's window then confirms
        // them.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        // The picker's result code and intent are handed back to main, as the system would return
        // them.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitMessage(R.string.insert_attach_success);
        List<String> kept = attachments(104);
        Collections.sort(kept);
        // The stored names keep the original name and extension with other text between, so only
        // those parts are matched. Sorting fixes the order for the check.
        assertTrue(kept.toString(), kept.size() == 2 && kept.get(0).matches("INTERVENTION binario.*png") && kept.get(1).matches("INTERVENTION serranda.*png"));

        // Undoing the block returns the intervention to planned.
        click(R.id.btn_infowindow_undo_blocked);
        answer(null);
        waitMessage(R.string.success_edit_intervention);
        assertEquals(main.getString(R.string.interv_status_planned), sheet(R.id.txt_infowindow_inverv_status).getText().toString());
        assertEquals("circle_red_blue", icon("poi-0003"));
        // Undoing the block also left the server with none of the intervention's images.
        assertEquals(Collections.emptyList(), attachments(104));
        // Blocking again restores the blocked status and its icon.
        click(R.id.btn_infowindow_blocked);
        answer(null);
        waitMessage(R.string.success_edit_intervention);
        assertEquals(main.getString(R.string.interv_status_blocked), sheet(R.id.txt_infowindow_inverv_status).getText().toString());
        assertEquals("circle_red_orange", icon("poi-0003"));
    }

    @Test
    public void aCheckInWaitingForAFixIsLeftWhenTheSheetCloses() {
        login("device-tecnico-01", "tecnico@flotta.example", "tecnico123");
        openMap();
        tap("poi-0007");
        String planned = icon("poi-0007");
        click(R.id.btn_infowindow_checkin);
        answer(null);
        assertTrue(shown(R.id.rl_loading_location));
        // Back closes the sheet while the fix is still awaited.
        main.onBackPressed();
        // A fix that arrives after the sheet closed must not complete the check-in, so the pin
        // keeps its planned icon.
        AppRun.moveDeviceTo(45.4531, 9.1651);
        AppRun.waitFor(() -> !shown(R.id.rl_loading_location) && !shown(R.id.bottom_sheet));
        assertEquals(planned, icon("poi-0007"));
    }

    /** The server's row of the intervention with these alert notes, null when it keeps none. */
    private static JsonObject kept(String notesAlert) {
        // Returns the first server row whose notes match exactly.
        for (JsonElement e : AppRun.serverTable("interventions"))
            if (notesAlert.equals(e.getAsJsonObject().get("notesAlert").getAsString()))
                return e.getAsJsonObject();
        return null;
    }

    private ListView alerts() {
        return AppRun.screen(main).getView().findViewById(R.id.list_intervention_alerts);
    }

    /** The alerts list opened from the map's button, once the server's alerts are in. */
    private ListView openAlerts() {
        click(R.id.floating_action_btn_map_interv_alerts);
        // Waits until the alerts screen is in front and its adapter has been set.
        AppRun.waitFor(() -> AppRun.screen(main) instanceof InterventionAlertsFragment && alerts().getAdapter() != null);
        return alerts();
    }

    private static String rowText(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter instead of reading on-screen children, so rows
        // outside the visible area can be read too.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** The row of the alert whose notes start so, -1 when it is not listed. */
    private static int row(ListView list, String notesAlert) {
        // startsWith lets a test name an alert by the start of its notes; the first matching row
        // wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (rowText(list, i, R.id.txt_alert).startsWith(notesAlert))
                return i;
        return -1;
    }

    /** Fills the weather alert dialog and saves it. */
    private void weatherAlert(String description, String from, String to) {
        // The description and both ends of the period are typed straight into their fields, then
        // answer presses save.
        MaterialDialog dialog = (MaterialDialog) AppRun.latestDialog();
        ((TextView) dialog.getCustomView().findViewById(R.id.txt_weather_alert_description)).setText(description);
        ((TextView) dialog.getCustomView().findViewById(R.id.edit_storico_dal)).setText(from);
        ((TextView) dialog.getCustomView().findViewById(R.id.edit_storico_al)).setText(to);
        answer(null);
    }

    @Test
    public void externalUserAddsEditsAndRemovesAlertsThatTheServerKeeps() {
        AppRun.prepare("device-partner-01");
        // signIn logs in and names the new device in one step.
        main = AppRun.signIn("contratti@partner.example", "partner123", "Telefono partner").get();
        openMap();
        // Two pins for this user.
        assertEquals(2, pins().size());
        tap("poi-0001");
        assertTrue(shown(R.id.btn_infowindow_external_add_alert) && !shown(R.id.btn_infowindow_external_remove_alert));
        click(R.id.btn_infowindow_external_add_alert);
        answer("Scala inagibile");
        waitMessage(R.string.alert_added_successfully);
        assertEquals("Scala inagibile", sheet(R.id.txt_infowindow_notes_alert).getText().toString());
        assertTrue(shown(R.id.btn_infowindow_external_remove_alert) && !shown(R.id.btn_infowindow_external_add_alert));
        assertEquals("circle_red_blue", icon("poi-0001"));
        JsonObject added = kept("Scala inagibile");
        // The row's POI code, type and creator are compared as one string. type is printed as
        // JSON, so a number such as 1 appears without quotes.
        assertEquals("poi-0001 1 P3", added.get("codePoi").getAsString() + " " + added.get("type") + " " + added.get("createdBy").getAsString());
        click(R.id.btn_infowindow_external_remove_alert);
        answer(null);
        waitMessage(R.string.alert_deleted_successfully);
        assertTrue(!shown(R.id.layout_alert) && shown(R.id.btn_infowindow_external_add_alert));
        assertEquals("circle_blue", icon("poi-0001"));
        // Removing the alert deleted its server row.
        assertEquals(null, kept("Scala inagibile"));

        tap("poi-0002");
        assertEquals("Accesso carraio chiuso fino alle 14", sheet(R.id.txt_infowindow_notes_alert).getText().toString());
        assertTrue(shown(R.id.btn_infowindow_external_notes_alert) && !shown(R.id.btn_infowindow_external_add_alert));
        click(R.id.btn_infowindow_external_notes_alert);
        answer("Accesso carraio chiuso fino alle 16");
        waitMessage(R.string.success_edit_alert);
        assertEquals("Accesso carraio chiuso fino alle 16", sheet(R.id.txt_infowindow_notes_alert).getText().toString());
        // The edited alert keeps its id 105, so the existing row was changed rather than a new one
        // added.
        assertEquals(105, kept("Accesso carraio chiuso fino alle 16").get("id").getAsInt());

        // A weather alert has a period and no POI: no pin, but the alerts list shows it, and opens an open one for editing.
        LocalDate today = LocalDate.now();
        // Today and tomorrow in the dialog's dd/MM/yyyy form.
        String day = today.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), next = today.plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // The add button offers a choice; item 1 opens the weather alert form that the next steps
        // fill.
        click(R.id.floating_action_btn_map_add_interv_alert);
        ((AlertDialog) AppRun.latestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // An end of domani is not a date. The dialog stays open with missing_required_fields, and
        // no row reaches the server.
        weatherAlert("Neve in collina", day + " 00:00", "domani");
        assertEquals(main.getString(R.string.missing_required_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.latestDialog().isShowing() && kept("Neve in collina") == null);
        weatherAlert("Neve in collina", day + " 00:00", next + " 23:00");
        waitMessage(R.string.alert_added_successfully);
        JsonObject weather = kept("Neve in collina");
        // The server keeps the period as ISO local date-times, so today's midnight reads as
        // today's date followed by T00:00:00. type prints as 2 for the weather alert.
        assertEquals("2 " + today + "T00:00:00 " + today.plusDays(1) + "T23:00:00", weather.get("type") + " " + weather.get("localCheckin").getAsString() + " " + weather.get("localCheckout").getAsString());
        // Still two pins, because a weather alert has no POI to place.
        assertEquals(2, pins().size());
        ListView list = openAlerts();
        int row = row(list, "Neve in collina");
        // The period covers now, so the title carries the ongoing label in lower case.
        assertEquals(main.getString(R.string.weather_alert) + " (" + main.getString(R.string.ongoing).toLowerCase() + ")", rowText(list, row, R.id.txt_title));
        assertEquals(day + " 00:00 - " + next + " 23:00", rowText(list, row, R.id.txt_datetime));
        // Tapping an open weather alert from the list opens its edit dialog.
        list.performItemClick(null, row(list, "Allerta meteo: temporali forti"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog edit = (MaterialDialog) AppRun.latestDialog();
        assertEquals(main.getString(R.string.edit_weather_alert), edit.getTitleView().getText().toString());
        ((TextView) edit.getCustomView().findViewById(R.id.txt_weather_alert_description)).setText("Allerta meteo: grandine");
        // The period's end through its date and time pickers: two days on, at the time it had.
        edit.getCustomView().findViewById(R.id.btn_storico_al).performClick();
        // The picker takes a zero-based month, so the month value is reduced by one.
        LocalDate end = today.plusDays(2);
        confirmPicker("Datepickerdialog", d -> ((DatePickerDialog) d).onDayOfMonthSelected(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth()));
        // The time picker is confirmed unchanged, keeping the time the period already had.
        confirmPicker("Timepickerdialog", t -> { });
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        waitMessage(R.string.success_edit_alert);
        AppRun.waitFor(() -> row(alerts(), "Allerta meteo: grandine") >= 0);
        weather = kept("Allerta meteo: grandine");
        // The start stays at today 00:00 and the end becomes two days on at 23:59. The id 106 is
        // the edited row's.
        assertEquals("106 " + today + "T00:00:00 " + end + "T23:59:00", weather.get("id") + " " + weather.get("localCheckin").getAsString() + " " + weather.get("localCheckout").getAsString());
    }

    /** Confirms the picker the weather alert dialog opened under this tag, after the change given. */
    private void confirmPicker(String tag, Consumer<DialogFragment> change) {
        // Idling lets the picker fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        change.accept(picker);
        // The picker's own OK button applies the change, as a user's tap would.
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertsListHidesCompletedAlertsAndARowShowsItsPoiOnTheMap() {
        login("device-tecnico-01", "tecnico@flotta.example", "tecnico123");
        openMap();
        ListView list = openAlerts();
        // The full count is kept so the filter can be checked to drop exactly one row.
        int all = list.getAdapter().getCount();
        assertTrue(row(list, "Allerta meteo") >= 0);
        assertEquals(main.getString(R.string.intervention_alert) + " (" + main.getString(R.string.interv_status_done) + ")", rowText(list, row(list, "Serranda da sostituire"), R.id.txt_title));
        // Hiding completed alerts should remove only the done intervention alert.
        AppRun.screen(main).getView().findViewById(R.id.chk_hide_completed).performClick();
        AppRun.waitFor(() -> list.getAdapter().getCount() == all - 1);
        // Rows remain after the filter, so the no-result label stays hidden.
        assertTrue(row(list, "Serranda da sostituire") < 0 && row(list, "Cane libero nel cortile") >= 0 && !shown(R.id.txt_no_intervention_alerts));
        // Tapping an alert's row goes back to the map with that POI's sheet open.
        list.performItemClick(null, row(list, "Cane libero nel cortile"), 0);
        shownOnMap("Deposito Est", 45.4950, 9.2450);
        // The tap left the alerts screen, so the list is opened again for the second row.
        ListView again = openAlerts();
        again.performItemClick(null, row(again, "Accesso carraio chiuso"), 0);
        shownOnMap("Cantiere Nord", 45.5040, 9.2230);
    }

    /** Waits for the map to show the POI's sheet, centred on it. */
    private void shownOnMap(String poi, double latitude, double longitude) {
        // Waits for the map screen with the named POI's sheet shown; the camera must then be
        // centred on it.
        AppRun.waitFor(() -> AppRun.screen(main) instanceof ContractsMapFragment && sheet(R.id.txt_infowindow_poi_name).isShown()
                && poi.equals(sheet(R.id.txt_infowindow_poi_name).getText().toString()));
        assertEquals(latitude, map.getCameraPosition().target.getLatitude(), 1e-4);
        assertEquals(longitude, map.getCameraPosition().target.getLongitude(), 1e-4);
    }

    @Test
    public void aWeatherAlertWithoutPoisIsListedAndOnceEndedHidingCompletedLeavesTheNoResultLabel() {
        login("device-sud-01", "esterno@sud.example", "sud123");
        // Opened without openMap, which would wait for pins that this user's weather alert does
        // not add.
        InsertPoiTest.open(main, R.id.nav_contracts_map, ContractsMapFragment.class);
        ListView list = openAlerts();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Nebbia", rowText(list, 0, R.id.txt_alert));
        // The alert's period is over, so its title carries the finished label.
        assertEquals(main.getString(R.string.weather_alert) + " (" + main.getString(R.string.finished) + ")", rowText(list, 0, R.id.txt_title));
        AppRun.screen(main).getView().findViewById(R.id.chk_hide_completed).performClick();
        // Hiding completed alerts removes the only row and shows the no-result label.
        AppRun.waitFor(() -> list.getAdapter().getCount() == 0 && shown(R.id.txt_no_intervention_alerts));
    }
}
