/*
 * Robolectric tests of the time tracking screen against the in-test server. They cover today's
 * entries, starting and stopping shifts, editing and cancelling one, adding a lunch break, and a
 * start that waits for a position. Each test begins with AppRun.prepare and AppRun.freshProcess
 * and ends with AppRun.closeApp. open signs in, waits for the list and the vehicles, then places
 * the device unless told not to. start, confirm, content and button drive the dialogs and the card
 * buttons. Results are checked both on screen and in the server's own rows, read with today.
 */
package it.startit.fleet2track;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static it.startit.fleet2track.AppRun.latestDialog;
import static it.startit.fleet2track.AppRun.texts;
import static it.startit.fleet2track.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeTrackingTest {

    /**
     * Set by open; the tests and start read views through it, so open must run first.
     */
    private FragmentChangeActivity main;

    @Before
    public void setUp() {
        AppRun.prepare("device-time-tracking");
        AppRun.freshProcess();
    }

    @After
    public void tearDown() {
        AppRun.closeApp();
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void todayShowsTheServersShiftLunchAndAbsenceWithTheShiftsDuration() {
        ListView list = open("luca.bianchi@flotta.example", "luca123");
        String shown = String.join("|", texts(list));
        // Each text must appear somewhere in the joined visible texts; on failure the message
        // shows all of them.
        for (String text : new String[]{"Carico merce", "IJ012KL", "0h 30min", "Colazione", "Bar Centrale", "Visita medica", " 14:00", " 15:00"})
            assertTrue(shown, shown.contains(text));
        // With a lunch among today's entries, the add-lunch button must be hidden.
        assertEquals(View.GONE, main.findViewById(R.id.btn_add_lunch).getVisibility());
    }

    @Test
    public void twoShiftsStartedAndStoppedAreKeptWithTheirTimesAndPlaces() {
        ListView list = open("admin@flotta.example", "admin123");
        for (String notes : new String[]{"Consegne mattino", "Consegne pomeriggio"}) {
            start("AB123CD", notes);
            // Waits for the new card with its notes and its stop button.
            waitFor(() -> texts(list).contains(notes) && button(list, R.id.btn_stop) != null);
            // While a shift runs, the start button is hidden.
            assertEquals(View.GONE, main.findViewById(R.id.btn_start).getVisibility());
            button(list, R.id.btn_stop).performClick();
            confirm();
            // After the stop, no card keeps a stop button and the start button shows again.
            waitFor(() -> button(list, R.id.btn_stop) == null && main.findViewById(R.id.btn_start).isShown());
        }
        // containsAll ignores order, so only the presence of both shifts' labels and notes is
        // checked.
        assertTrue(texts(list).containsAll(List.of("Shift 2", "Consegne pomeriggio", "Shift 1", "Consegne mattino")));
        // Exactly two texts look like durations, such as "1h 5min", one per shift.
        assertEquals(2, texts(list).stream().filter(text -> text.matches("\\d+h \\d+min")).count());
        // One header view sits above the cards.
        assertEquals(1, list.getHeaderViewsCount());
        JsonArray kept = today("P1");
        assertEquals(2, kept.size());
        for (int i = 0; i < 2; i++) {
            JsonObject shift = kept.get(i).getAsJsonObject();
            assertEquals("AB123CD", shift.get("plate").getAsString());
            assertTrue(shift.has("endLocalDate"));
            // Start and stop positions both come from the point set by open, 45.4642, 9.19.
            assertEquals(45.4642, shift.get("startLatitude").getAsDouble(), 1e-6);
            assertEquals(9.19, shift.get("stopLongitude").getAsDouble(), 1e-6);
        }
    }

    @Test
    public void aShiftsNotesAreEditedThenItIsCancelledWithAReasonAndALunchBreakIsAdded() {
        ListView list = open("mario.rossi@flotta.example", "mario123");
        start("AB123CD", "Giro clienti");
        waitFor(() -> button(list, R.id.btn_edit) != null);
        // With a shift open, adding a lunch is refused with cannot_add_lunch.
        main.findViewById(R.id.btn_add_lunch).performClick();
        assertEquals(main.getString(R.string.cannot_add_lunch), content());

        button(list, R.id.btn_edit).performClick();
        // Lets the edit dialog show, prefilled with the current notes.
        shadowOf(Looper.getMainLooper()).idle();
        EditText notes = ((MaterialDialog) latestDialog()).getCustomView().findViewById(R.id.editNotes);
        assertEquals("Giro clienti", notes.getText().toString());
        notes.setText("Giro clienti zona nord");
        confirm();
        waitFor(() -> texts(list).contains("Giro clienti zona nord"));
        assertEquals(main.getString(R.string.saved_editing), ShadowToast.getTextOfLatestToast());

        // Cancelling asks for confirmation first, then for a reason.
        button(list, R.id.btn_cancel).performClick();
        confirm();
        ((MaterialDialog) latestDialog()).getInputEditText().setText("Turno aperto per errore");
        confirm();
        waitFor(() -> texts(list).contains("Turno aperto per errore") && button(list, R.id.btn_cancel) == null);

        // With the only shift cancelled, adding a lunch is allowed again.
        main.findViewById(R.id.btn_add_lunch).performClick();
        MaterialDialog lunch = (MaterialDialog) latestDialog();
        ((EditText) lunch.getCustomView().findViewById(R.id.editAt)).setText("Pranzo con il cliente");
        // Only editAt is filled, so saving is refused with a toast and the dialog stays open; the
        // same dialog is then completed and saved.
        lunch.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.missing_required_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) lunch.getCustomView().findViewById(R.id.editPlace)).setText("Trattoria da Gino");
        lunch.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> texts(list).contains("Trattoria da Gino"));
        assertEquals(View.GONE, main.findViewById(R.id.btn_add_lunch).getVisibility());

        // In the server's order the lunch comes first, at index 0, and the cancelled shift second.
        JsonObject lunchKept = today("P2").get(0).getAsJsonObject(), shiftKept = today("P2").get(1).getAsJsonObject();
        // The lunch is kept with type 3, its editAt text as notes and the device's position.
        assertEquals(3, lunchKept.get("type").getAsInt());
        assertEquals("Pranzo con il cliente", lunchKept.get("notes").getAsString());
        assertEquals(45.4642, lunchKept.get("startLatitude").getAsDouble(), 1e-6);
        assertTrue(shiftKept.get("canceled").getAsBoolean());
        assertEquals("Turno aperto per errore", shiftKept.get("cancelCausal").getAsString());
        assertEquals("Giro clienti zona nord", shiftKept.get("notes").getAsString());
    }

    @Test
    public void aStartWaitsForThePositionAndTheServersRefusalToStopShowsTheFailure() {
        // located is false, so no position is set before the start.
        ListView list = open("anna.verdi@flotta.example", "anna123", false);
        start(main.getString(R.string.none), "");
        // With no position yet, the start waits with the progress view shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_progress).getVisibility());
        // Once the device has a position, the shift starts at that point.
        AppRun.moveDeviceTo(45.4780, 9.2100);
        waitFor(() -> button(list, R.id.btn_stop) != null);
        JsonObject shift = today("P6").get(0).getAsJsonObject();
        assertEquals(45.4780, shift.get("startLatitude").getAsDouble(), 1e-6);

        // Stops the shift directly on the server first, so the app's own stop is refused and
        // insert_failed is shown; the id is copied as raw JSON from the server row.
        AppRun.askServer("/api/TimeTracking/stopWorkShift", "{\"id\":" + shift.get("id") + ",\"latitude\":45.5,\"longitude\":9.2}");
        button(list, R.id.btn_stop).performClick();
        confirm();
        waitFor(() -> latestDialog().isShowing() && main.getString(R.string.insert_failed).equals(content()));
    }

    /**
     * Opens time tracking from the drawer after a real login, once its shifts and the user's vehicles have loaded (the
     * progress view is shared with the map screen's loads, so it may hide before); the device is at Via Roma 1, Milano.
     */
    private ListView open(String user, String password) {
        return open(user, password, true);
    }

    private ListView open(String user, String password, boolean located) {
        main = AppRun.signIn(user, password, "Telefono di prova").get();
        AppRun.openDrawerEntry(main, R.id.nav_time_tracking);
        waitFor(() -> AppRun.screen(main) instanceof TimeTrackingFragment && main.findViewById(R.id.card_listView) != null
                && ((ListView) main.findViewById(R.id.card_listView)).getAdapter() != null
                && main.findViewById(R.id.layout_progress).getVisibility() == View.GONE
                && it.startit.fleet2track.util.GlobalData.mVehicles != null);
        // Set after loading, so a start made by the test finds the position ready.
        if (located) AppRun.moveDeviceTo(45.4642, 9.19);
        return main.findViewById(R.id.card_listView);
    }

    private void start(String plate, String notes) {
        main.findViewById(R.id.btn_start).performClick();
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        Spinner plates = dialog.getCustomView().findViewById(R.id.spinner_select_plate);
        // Selects the item equal to plate; if none matches, the spinner keeps its current
        // selection.
        for (int i = 0; i < plates.getCount(); i++) if (plate.equals(plates.getItemAtPosition(i))) plates.setSelection(i);
        ((EditText) dialog.getCustomView().findViewById(R.id.editNotes)).setText(notes);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static void confirm() {
        // Lets a dialog just requested show before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The text of the dialog shown last. */
    private static String content() {
        // The same idle, so the text read belongs to the dialog just shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ((MaterialDialog) latestDialog()).getContentView().getText().toString();
    }

    /** A button shown on one of the list's cards, or null. */
    private static View button(ListView list, int id) {
        // Only laid-out children are searched, and a button counts only if shown; the first match
        // wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            View b = list.getChildAt(i).findViewById(id);
            if (b != null && b.isShown()) return b;
        }
        return null;
    }

    /** The person's shifts of today as the server keeps them. */
    private static JsonArray today(String personCode) {
        // A pattern with milliseconds and a numeric zone offset such as +0100.
        SimpleDateFormat tz = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        Calendar day = Calendar.getInstance();
        // The period runs from today with hour, minute and second zeroed to the same time
        // tomorrow.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        String from = tz.format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, 1);
        // The server's answer is parsed as a JSON array of the day's entries.
        return JsonParser.parseString(AppRun.askServer("/api/TimeTracking/getDailyWorkShifts",
                "{\"personCode\":\"" + personCode + "\",\"periodFrom\":\"" + from + "\",\"periodTo\":\"" + tz.format(day.getTime()) + "\"}")).getAsJsonArray();
    }
}
