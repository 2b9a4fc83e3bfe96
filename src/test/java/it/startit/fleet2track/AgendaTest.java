/*
 * Robolectric tests that drive the agenda and the distributor's visit list through the real
 * screens, then check the result both on screen and on the server through AppRun.api. Each test
 * signs in with AppRun.signIn, which sets the main and screen fields, and then moves through the
 * drawer, the week view, the bottom sheet, the details screen and the dialogs. The step helpers
 * poll with AppRun.waitFor, because server replies and dialogs arrive later.
 * DeviceGeocoder.addresses is static and shared, so a test sets it before the tap that asks for a
 * position, and only then moves the device with AppRun.moveDeviceTo. setUp must reset GlobalData
 * and clear FileProvider's cache before any sign-in.
 */
package it.startit.fleet2track;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import it.startit.fleet2track.beans.Salesforce;
import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agenda of the salesman luca.bianchi (route R1) and the distributor's list, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AgendaTest.DeviceGeocoder.class)
public class AgendaTest {

    /**
     * The device's geocoder, knowing the given addresses for any fix (Robolectric's ShadowGeocoder keeps them per
     * Geocoder object, and the app makes a new one for each request).
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so every Geocoder the app creates sees the same list. A test replaces the list
         * before each tap that needs an address, and setUp does not reset it.
         */
        static List<Address> addresses = new ArrayList<>();

        /**
         * Returns the prepared list whatever the coordinates and maxResults are. The coordinates a
         * test passes only keep the fix and the address consistent with each other.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * Gives setUp the running method's name, so each test gets its own device key.
     */
    @Rule
    public TestName test = new TestName();
    private Application app;
    /**
     * Set only by the sign-in calls. It stays null if a test fails before signing in, which
     * tearDown checks.
     */
    private ActivityController<FragmentChangeActivity> screen;
    private FragmentChangeActivity main;

    @Before
    public void setUp() throws Exception {
        // Keyed by test name, for example "device-signatureIsSavedWithTheVisit", so no two tests
        // share prepared state.
        app = AppRun.prepare("device-" + test.getMethodName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A new process: no session, no fix.
        GlobalData.resetData();
        // With no stored fix, the first position the app sees is the one a test delivers with
        // AppRun.moveDeviceTo.
        GlobalData.mCurrentLocation = null;
        // Public folders lie in the external storage, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        // Each test has its own storage, but FileProvider keeps the roots it first read (a former test's) in a static.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection is needed. Clearing it makes
        // getUriForFile read its roots again against this test's external storage, not the
        // directory of an earlier test.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Runs the lifecycle down in order so the activity's work ends before the next test resets
        // the globals.
        if (screen != null)
            screen.pause().stop().destroy();
    }

    @Test
    public void agendaShowsTheVisitsAndLoadsEarlierAndLaterWeeks() {
        WeekCalendarFragment agenda = openAgenda();
        // The subtitle joins the route name and the vehicle plate from the signed-in user's route.
        assertEquals("Giro Milano Nord - IJ012KL", main.getToolbar().getSubtitle());
        // The arguments are the visit name, days from today and start hour, so (0, 9) means today
        // at 9:00.
        assertNotNull(event(agenda, "Bar Centrale", 0, 9));
        assertNotNull(event(agenda, "Ferramenta Bianchi", 0, 11));
        assertNotNull(event(agenda, "Bar Centrale", 1, 10));
        WeekView week = agenda.getView().findViewById(R.id.weekView);
        // Jumping a week back, and then 24 days ahead, goes past the first loaded period. Each
        // visit only appears in agenda.events after the week view has loaded more visits while
        // drawing.
        for (int days : new int[]{-7, 24}) {
            week.goToDate(day(days, 0));
            drawUntil(week, () -> event(agenda, days < 0 ? "Ferramenta Bianchi" : "Officina Centrale", days < 0 ? -1 : 24, days < 0 ? 15 : 10) != null);
        }
    }

    @Test
    public void visitSheetChecksInAndOutWithThePlaceAndNavigates() throws Exception {
        WeekCalendarFragment agenda = openAgenda();
        // Opens the visit's bottom sheet by calling the click handler directly.
        View sheet = sheet(agenda, "Bar Centrale", 0, 9);
        assertEquals("Route: Giro Milano Nord", text(sheet, R.id.txt_bottom_sheet_route));
        // Check-in asks for the device position and then an address chosen from the geocoder list.
        pickAddress(sheet.findViewById(R.id.chk_bottom_sheet_checkin), 45.4781, 9.2101, "Corso Buenos Aires 33, Milano");
        // The server update is asynchronous, so the test polls until localCheckin is non-empty.
        AppRun.waitFor(() -> visit("5001").optString("localCheckin").length() > 0);
        assertEquals("Corso Buenos Aires 33, Milano", visit("5001").getJSONObject("checkInLocation").getString("address"));
        pickAddress(sheet.findViewById(R.id.chk_bottom_sheet_checkout), 45.4782, 9.2102, "Corso Buenos Aires 35, Milano");
        AppRun.waitFor(() -> visit("5001").optString("localCheckout").length() > 0);
        assertEquals(45.4782, visit("5001").getJSONObject("checkOutLocation").getDouble("latitude"), 1e-9);
        // Un-ticking the check-in clears both on the server.
        sheet.findViewById(R.id.chk_bottom_sheet_checkin).performClick();
        // Both conditions must hold: an empty localCheckin and no checkInLocation key.
        AppRun.waitFor(() -> visit("5001").optString("localCheckin").isEmpty() && !visit("5001").has("checkInLocation"));

        sheet.findViewById(R.id.btn_bottom_sheet_goto).performClick();
        // The navigation URL is built from the place's "lat,lon" as the server stores it.
        assertEquals("http://maps.google.com/maps?daddr=" + place("5001"), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void checkOutNeedsACheckInAndACancelledPlaceUndoesTheCheckIn() throws Exception {
        WeekCalendarFragment agenda = openAgenda();
        View sheet = sheet(agenda, "Ferramenta Bianchi", 0, 11);
        // This visit has no check-in, so check-out must be refused with a dialog.
        sheet.findViewById(R.id.chk_bottom_sheet_checkout).performClick();
        assertEquals(app.getString(R.string.checkout_error), dialogText());
        // The checkbox is reverted after the refusal.
        assertFalse(((android.widget.CheckBox) sheet.findViewById(R.id.chk_bottom_sheet_checkout)).isChecked());

        // Set before the tap, because the geocoder is asked as soon as the fix arrives.
        DeviceGeocoder.addresses = Collections.singletonList(address(45.4961, 9.2271, "Via Padova 50, Milano"));
        sheet.findViewById(R.id.chk_bottom_sheet_checkin).performClick();
        // Lets queued work run once, so the position request exists before the fix is delivered.
        AppRun.waitFor(() -> true);
        AppRun.moveDeviceTo(45.4961, 9.2271);
        AppRun.waitFor(() -> AppRun.latestDialog().isShowing() && AppRun.latestDialog() instanceof MaterialDialog
                && ((MaterialDialog) AppRun.latestDialog()).getItems() != null);
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        AppRun.waitFor(() -> !((android.widget.CheckBox) sheet.findViewById(R.id.chk_bottom_sheet_checkin)).isChecked());
        // The server holds an empty string, not a missing key.
        assertEquals("", visit("5002").getString("localCheckin"));
    }

    @Test
    public void visitDetailsSaveNotesReminderAndDevicePosition() throws Exception {
        WeekCalendarFragment agenda = openAgenda();
        DetailsFragment details = details(agenda, "Bar Centrale", 0, 9);
        View v = details.getView();
        // Reminder text and creation date come from the server's data for this place, created a
        // week ago at 10:00.
        assertEquals("Portare il nuovo listino", text(v, R.id.txt_details_reminder_state));
        assertEquals("Created on " + Constants.GUI_DATE_FORMAT.format(day(-7, 10).getTime()) + " at 10:00", text(v, R.id.txt_details_reminder_creation_date));
        // Each edit toggles the field's edit mode, types the text, then confirms with the same
        // button.
        edit(v, R.id.btn_details_edit_save, R.id.edit_details_note, "Ordine settimanale e resi");
        edit(v, R.id.btn_details_edit_save_reminder, R.id.edit_details_reminder, "Portare il listino 2025");
        // Opens the position dialog, whose custom view holds both the device-position button and
        // the map button.
        v.findViewById(R.id.btnmodifica).performClick();
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog && ((MaterialDialog) AppRun.latestDialog()).getCustomView() != null);
        pickAddress(((MaterialDialog) AppRun.latestDialog()).getCustomView().findViewById(R.id.btnposizione), 45.4790, 9.2110, "Corso Buenos Aires 40, Milano");
        // The subtitle is the address line followed by the locality in parentheses; the locality
        // comes from address().
        assertEquals("Corso Buenos Aires 40, Milano (Milano)", text(v, R.id.txt_details_subtitle));
        // Nothing reaches the server until the menu save runs and the saved toast appears.
        save();

        JSONObject saved = visit("5001");
        assertEquals("Ordine settimanale e resi", saved.getString("notes"));
        assertEquals("Portare il listino 2025", saved.getJSONObject("poi").getJSONObject("reminder").getString("notes"));
        assertEquals(45.4790, saved.getJSONObject("poi").getJSONObject("location").getDouble("latitude"), 1e-9);
        // The other visit at the same place shows the new place and reminder from the screen's cache.
        main.onBackPressed();
        // The visit on day 1 at 10:00 is at the same place and was not saved itself, so it shows
        // the new place and reminder from the screen's cache.
        DetailsFragment other = details(agenda, "Bar Centrale", 1, 10);
        assertEquals("Corso Buenos Aires 40, Milano (Milano)", text(other.getView(), R.id.txt_details_subtitle));
        assertEquals("Portare il listino 2025", text(other.getView(), R.id.txt_details_reminder_state));
        // Blanked note and reminder are cleared on the server.
        main.onBackPressed();
        View mine = details(agenda, "Bar Centrale", 0, 9).getView();
        // Empty text is saved as a blank note, which the server then holds as null.
        edit(mine, R.id.btn_details_edit_save, R.id.edit_details_note, "");
        edit(mine, R.id.btn_details_edit_save_reminder, R.id.edit_details_reminder, "");
        save();
        // isNull is true for JSON null and also for an absent key.
        assertTrue(visit("5001").isNull("notes") && visit("5001").getJSONObject("poi").isNull("reminder"));
    }

    @Test
    public void visitDetailsTakeThePositionFromTheMapPageAndANewReminder() throws Exception {
        WeekCalendarFragment agenda = openAgenda();
        DetailsFragment details = details(agenda, "Ferramenta Bianchi", 0, 11);
        View v = details.getView();
        edit(v, R.id.btn_details_edit_save_reminder, R.id.edit_details_reminder, "Chiedere del nuovo titolare");
        v.findViewById(R.id.btnmodifica).performClick();
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog && ((MaterialDialog) AppRun.latestDialog()).getCustomView() != null);
        ((MaterialDialog) AppRun.latestDialog()).getCustomView().findViewById(R.id.btnmappa).performClick();
        WebView page = v.findViewById(R.id.webviewmappa);
        // 45.496,9.227 is the place this visit had before the change.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:setPoiMarkerPosition(45.496,9.227)"));
        // The page's part: the user drags the point and types the address.
        DetailsFragment.jsInterface bridge = (DetailsFragment.jsInterface) shadowOf(page).getJavascriptInterface("Android");
        bridge.updateCoordinates(45.4975, 9.2290);
        bridge.showPoiAddress("Via Padova 70, Milano");
        assertEquals("Address: Via Padova 70, Milano", text(v, R.id.poi_indirizzo));
        // The OK button hides the map layout and takes over the position and address the page
        // reported.
        v.findViewById(R.id.btn_salesforce_ok).performClick();
        AppRun.waitFor(() -> v.findViewById(R.id.layout_mappa).getVisibility() == View.GONE);
        // No locality here, because the address came from the page and not from the geocoder.
        assertEquals("Via Padova 70, Milano", text(v, R.id.txt_details_subtitle));
        save();

        JSONObject poi = visit("5002").getJSONObject("poi");
        assertEquals("Chiedere del nuovo titolare", poi.getJSONObject("reminder").getString("notes"));
        assertEquals(9.2290, poi.getJSONObject("location").getDouble("longitude"), 1e-9);
        assertEquals("Via Padova 70, Milano", poi.getString("address"));
    }

    @Test
    public void attachmentsAreListedAddedAndOnlyOwnOnesDeleted() throws Exception {
        WeekCalendarFragment agenda = openAgenda();
        DetailsFragment details = details(agenda, "Bar Centrale", 0, 9);
        ListView list = details.getView().findViewById(R.id.list_attachments);
        // The server already holds one attachment for this visit. Its delete button is invisible
        // because the current user did not add it.
        AppRun.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("condizioni.txt", text(row, R.id.title));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_delete_attach).getVisibility());

        // The picker hands back a file.
        File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS), "Fleet2Track");
        dir.mkdirs();
        File file = new File(dir, "preventivo.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("Preventivo 12 casse".getBytes(StandardCharsets.UTF_8));
        }
        details.getView().findViewById(R.id.btn_attach_add).performClick();
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) AppRun.latestDialog()).getListView().performItemClick(null, 0, 0);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Hands the picker's result back to the activity as if the user had chosen the file.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "it.startit.fleet2track.provider", file)));
        // The new row appears only after the upload, bringing the count from 1 to 2.
        AppRun.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        View added = list.getAdapter().getView(1, null, list);
        assertEquals("preventivo.txt", text(added, R.id.title));
        assertTrue(attachments("5001").contains("preventivo.txt"));

        // An attachment the user added can be deleted after a confirmation.
        added.findViewById(R.id.btn_delete_attach).performClick();
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        assertFalse(attachments("5001").contains("preventivo.txt"));
    }

    @Test
    public void anAttachmentOpensWithItsContentFromTheServer() throws Exception {
        DetailsFragment details = details(openAgenda(), "Bar Centrale", 0, 9);
        ListView list = details.getView().findViewById(R.id.list_attachments);
        AppRun.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        // Tapping the row downloads the content first, so the viewer intent comes later.
        list.getAdapter().getView(0, null, list).performClick();
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        // The downloaded copy is stored in Documents/Fleet2Track under the last path segment of
        // the intent's URI.
        File opened = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS), "Fleet2Track/" + viewer.getData().getLastPathSegment());
        assertEquals("Condizioni di vendita 2024", new String(java.nio.file.Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pad reads back the pixels of the stroke
    public void signatureIsSavedWithTheVisit() throws Exception {
        WeekCalendarFragment agenda = openAgenda();
        DetailsFragment details = details(agenda, "Bar Centrale", 1, 10);
        details.getView().findViewById(R.id.btn_signature_edit).performClick();
        // A width above zero means the pad has been laid out, so the touch points below fall
        // inside it.
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof SignatureFragment && main.getCurrentFragment().getView().getWidth() > 0);
        View pad = main.getCurrentFragment().getView().findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        // Four points 20 ms apart make DOWN, MOVE, MOVE and UP (i = 0 gives DOWN, i = 3 gives UP).
        float[][] stroke = {{20, 20}, {60, 40}, {100, 30}, {140, 60}};
        for (int i = 0; i < stroke.length; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    stroke[i][0], stroke[i][1], 0));
        ((EditText) main.getCurrentFragment().getView().findViewById(R.id.txtSignatureName)).setText("Marco Verdi");
        View saveButton = main.getCurrentFragment().getView().findViewById(R.id.save_button);
        // Save becomes enabled once there is both a stroke and a name.
        assertTrue(saveButton.isEnabled());
        saveButton.performClick();
        AppRun.waitFor(() -> main.getCurrentFragment() == details);
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.img_signature).getVisibility());
        // After saving, the signature text starts with the name followed by a line break.
        assertTrue(text(details.getView(), R.id.txt_details_no_signature).startsWith("Marco Verdi\n"));
        save();

        JSONObject saved = visit("5003");
        assertEquals("Marco Verdi", saved.getString("signatureName"));
        // The drawn image reaches the server as a non-empty stream.
        assertTrue(saved.getString("signatureStream").length() > 0);
    }

    @Test
    public void dailyRouteHandsAtMost24StopsATripToTheMapsApp() {
        // Only the sign-in matters here; the returned fragment is not used.
        openAgenda();
        String bar = place("5001"), ferramenta = place("5002");
        // The first route option joins today's places in visit order with "+to:". The second
        // option yields only the first place.
        assertEquals("http://maps.google.com/maps?daddr=" + bar + "+to:" + ferramenta, dailyRoute(0));
        assertEquals("http://maps.google.com/maps?daddr=" + bar, dailyRoute(1));

        menu(R.id.action_daily_route);
        // The third option asks for a date instead of using a fixed day.
        pick(2);
        DatePickerDialog picker = (DatePickerDialog) AppRun.latestDialog();
        // Only the loaded period can be picked.
        assertEquals(GlobalData.mInterval.start.getTimeInMillis(), picker.getDatePicker().getMinDate());
        assertEquals(GlobalData.mInterval.end.getTimeInMillis(), picker.getDatePicker().getMaxDate());
        Calendar in2Days = day(2, 0);
        picker.updateDate(in2Days.get(Calendar.YEAR), in2Days.get(Calendar.MONTH), in2Days.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog);
        MaterialDialog trips = (MaterialDialog) AppRun.latestDialog();
        // Twenty-six stops split into trips of at most 24: trip 1 holds stops 1–24 and trip 2
        // holds stops 25–26.
        assertEquals(2, trips.getItems().size());
        assertEquals("Trip 2 (stops 25–26)", trips.getItems().get(1).toString());
        assertEquals("Trip 1 (stops 1–24)", trips.getItems().get(0).toString());
        pick(1);
        // Trip 2 has two stops, so the URL has one "+to:": split gives 2 parts, minus 1 is 1.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getDataString().split("\\+to:").length - 1);
    }

    @Test
    public void distributorSeesVisitsByDayAndLoadsEarlierAndLaterBlocks() {
        // Signs in a distributor, whose landing screen is the visit list; the local variable hides
        // the screen field.
        main = (screen = AppRun.signIn("distributore@nord.example", "nord123", "Tablet Nord")).get();
        SalesforceListFragment screen = (SalesforceListFragment) main.getCurrentFragment();
        // Without a route, the list offers to choose one: not now.
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog && AppRun.latestDialog().isShowing()
                && ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.NEGATIVE).getVisibility() == View.VISIBLE);
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        ListView list = screen.getView().findViewById(android.R.id.list);
        // Rows are matched by their bracketed texts, so "[Today]" is the header for today's day
        // group.
        AppRun.waitFor(() -> rows(list).contains("[Today]"));
        assertEquals(1, visits(list));
        // The first row loads an earlier block and the last row loads a later one.
        list.getAdapter().getView(0, null, list).performClick();
        String earlier = "[" + Constants.GUI_DATE_FORMAT.format(day(-5, 0).getTime()) + "]";
        AppRun.waitFor(() -> rows(list).contains(earlier));
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        String later = "[" + Constants.GUI_DATE_FORMAT.format(day(25, 0).getTime()) + "]";
        AppRun.waitFor(() -> rows(list).contains(later));
        // After both loads the list holds three rows for the same shop and address.
        assertEquals(3, visits(list));
    }

    // ---- the steps ----

    /** Logs luca in and opens the agenda. */
    private WeekCalendarFragment openAgenda() {
        // Stores both the controller and its activity, so tearDown and the helpers can reach them.
        main = (screen = AppRun.signIn("luca.bianchi@flotta.example", "luca123", "Telefono Luca")).get();
        return agenda(main);
    }

    /** Opens the agenda from the drawer and lets it load (the week view loads as it draws). */
    static WeekCalendarFragment agenda(FragmentChangeActivity main) {
        // When the landing screen is the fleet map, the map must be visible before the test
        // navigates away.
        if (main.getCurrentFragment() instanceof FleetMapFragment)
            AppRun.waitFor(() -> main.getCurrentFragment().getView().findViewById(R.id.map_view).getVisibility() == View.VISIBLE);
        ((GlobalData) main.getApplication()).stopLocationUpdates(main);
        main.navView.getMenu().performIdentifierAction(R.id.nav_salesforce, 0);
        WeekCalendarFragment agenda = (WeekCalendarFragment) main.getCurrentFragment();
        // The week view asks for visits while it draws, so mSalesforceRoutes stays null until
        // drawing has happened.
        drawUntil(agenda.getView().findViewById(R.id.weekView), () -> GlobalData.mSalesforceRoutes != null);
        return agenda;
    }

    /** Draws the view as the screen does (Robolectric draws nothing) until the condition holds. */
    static void drawUntil(View view, java.util.function.BooleanSupplier condition) {
        // Each poll first draws into a new bitmap of the view's size, once the view has a width,
        // and then tests the condition.
        AppRun.waitFor(() -> {
            if (view.getWidth() > 0)
                view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            return condition.getAsBoolean();
        });
    }

    static WeekViewEvent event(WeekCalendarFragment agenda, String name, int days, int hour) {
        // Matches by name, day of year and start hour, ignoring minutes. It returns null when no
        // loaded event matches, which callers treat as not loaded yet.
        for (WeekViewEvent e : agenda.events)
            if (e.getName().equals(name) && e.getStartTime().get(Calendar.DAY_OF_YEAR) == day(days, hour).get(Calendar.DAY_OF_YEAR)
                    && e.getStartTime().get(Calendar.HOUR_OF_DAY) == hour)
                return e;
        return null;
    }

    /** Taps the visit in the week view; returns its bottom sheet. */
    private View sheet(WeekCalendarFragment agenda, String name, int days, int hour) {
        // Functions.dialog is a shared static, so the previous instance is kept in order to detect
        // a new one.
        Object before = Functions.dialog;
        // Calls the handler directly with an empty rectangle, so no hit test or drawing is needed.
        agenda.onEventClick(event(agenda, name, days, hour), new RectF());
        AppRun.waitFor(() -> Functions.dialog != before && Functions.dialog.isShowing());
        View sheet = Functions.dialog.getHolderView();
        assertEquals(name, text(sheet, R.id.txt_bottom_sheet_title));
        return sheet;
    }

    private DetailsFragment details(WeekCalendarFragment agenda, String name, int days, int hour) {
        // The details button replaces the current fragment, so the test waits for DetailsFragment
        // and its view.
        sheet(agenda, name, days, hour).findViewById(R.id.btn_bottom_sheet_details).performClick();
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof DetailsFragment && main.getCurrentFragment().getView() != null);
        return (DetailsFragment) main.getCurrentFragment();
    }

    /** Taps the view that asks for the position; the device gets a fix there and the user picks its address. */
    private void pickAddress(View view, double lat, double lon, String line) {
        DeviceGeocoder.addresses = Collections.singletonList(address(lat, lon, line));
        // Kept so the wait below requires a different list dialog; it is null when the latest
        // dialog is not a MaterialDialog.
        MaterialDialog before = AppRun.latestDialog() instanceof MaterialDialog ? (MaterialDialog) AppRun.latestDialog() : null;
        view.performClick();
        AppRun.waitFor(() -> true);
        AppRun.moveDeviceTo(lat, lon);
        AppRun.waitFor(() -> AppRun.latestDialog() != before && AppRun.latestDialog() instanceof MaterialDialog
                && ((MaterialDialog) AppRun.latestDialog()).getItems() != null);
        // The geocoder returns one address, so the first row is the line the test prepared.
        assertEquals(line, ((MaterialDialog) AppRun.latestDialog()).getItems().get(0).toString());
        pick(0);
    }

    private static Address address(double lat, double lon, String line) {
        // The locality set below is what the subtitle shows in parentheses.
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, line);
        a.setLocality("Milano");
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }


    /** Taps the pencil, types the text, taps the tick. */
    private static void edit(View screen, int button, int field, String value) {
        // The same button switches to editing and then confirms, so the order matters: click,
        // type, click.
        screen.findViewById(button).performClick();
        ((EditText) screen.findViewById(field)).setText(value);
        screen.findViewById(button).performClick();
    }

    /** The details' save; the screen confirms once the server has it. */
    private void save() {
        // Cleared first, so an earlier toast cannot satisfy the wait.
        ShadowToast.reset();
        menu(R.id.action_save);
        AppRun.waitFor(() -> app.getString(R.string.saved_editing).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void menu(int id) {
        menu(main, id);
    }

    /** Taps the toolbar's menu entry, which must be shown. */
    static void menu(FragmentChangeActivity main, int id) {
        // The menu entry may be hidden until the screen has loaded, so the test waits until it is
        // visible.
        AppRun.waitFor(() -> main.getToolbar().getMenu().findItem(id) != null && main.getToolbar().getMenu().findItem(id).isVisible());
        main.getToolbar().getMenu().performIdentifierAction(id, 0);
        // Lets the work started by the menu action run once before returning.
        AppRun.waitFor(() -> true);
    }

    /** Taps a row of the list dialog shown. */
    private static void pick(int position) {
        MaterialDialog d = (MaterialDialog) AppRun.latestDialog();
        // The list rows are laid out later, so the test waits until the row at this position
        // exists.
        AppRun.waitFor(() -> d.getRecyclerView().getLayoutManager().findViewByPosition(position) != null);
        d.getRecyclerView().getLayoutManager().findViewByPosition(position).performClick();
        AppRun.waitFor(() -> true);
    }

    private String dailyRoute(int which) {
        menu(R.id.action_daily_route);
        pick(which);
        // Consumes the started activity, so the next call returns the next one.
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    private static String dialogText() {
        return ((MaterialDialog) AppRun.latestDialog()).getContentView().getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    private static int visits(ListView list) {
        int n = 0;
        // Counts rows whose texts contain the shop name and its address side by side.
        for (String row : rows(list))
            if (row.contains("[Supermercato Monza][Via Torino 20, Monza]"))
                n++;
        return n;
    }

    static String texts(View v) {
        // Depth-first: each visible TextView adds "[text]", so a row holding a title and an
        // address gives "[title][address]".
        StringBuilder s = new StringBuilder(v instanceof TextView && v.getVisibility() == View.VISIBLE ? "[" + ((TextView) v).getText() + "]" : "");
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                s.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static Calendar day(int days, int hour) {
        // Today plus days, at the given hour with minutes and seconds set to zero, for example
        // day(-7, 10) gives one week ago at 10:00:00. Milliseconds keep their current value.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    // ---- what the server keeps ----

    private static JSONObject visit(String id) {
        // Turns the checked JSONException into an unchecked one, so visit() can be used inside
        // waitFor lambdas.
        try {
            return visitOf(id);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject visitOf(String id) throws org.json.JSONException {
        // Millisecond precision with a numeric zone offset, which is the form the request dates
        // are sent in.
        SimpleDateFormat tz = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        // Asks for person P5's visits from 30 days before to 30 days after today. The first four
        // characters of the reply are dropped before it is parsed as an array.
        JSONArray visits = new JSONArray(AppRun.api("Salesforce/getSalesforces", new JSONObject().put("personCode", "P5")
                .put("periodFrom", tz.format(day(-30, 0).getTime())).put("periodTo", tz.format(day(30, 0).getTime())).toString()).substring(4));
        // Linear search by id. A missing visit fails the test with an AssertionError.
        for (int i = 0; i < visits.length(); i++)
            if (visits.getJSONObject(i).getString("id").equals(id))
                return visits.getJSONObject(i);
        throw new AssertionError("no visit " + id);
    }

    /** The visit's place, as the server has it (lat,lon). */
    private static String place(String visit) {
        // Joins latitude and longitude with a comma, for example 45.4781 and 9.2101 give
        // "45.4781,9.2101"; optDouble gives NaN for a missing value.
        JSONObject at = visit(visit).optJSONObject("poi").optJSONObject("location");
        return at.optDouble("latitude") + "," + at.optDouble("longitude");
    }

    private static String attachments(String visit) throws Exception {
        // Returns the raw reply text, so callers only check whether it contains a file name.
        return AppRun.api("Salesforce/getAttachments", new JSONObject().put("personCode", "P5").put("salesforceID", visit).toString());
    }
}
