/*
 * Drives the fleet map's history feature end to end under Robolectric. Each test signs in through
 * AppRun and waits for the map and its pins. It then taps a vehicle's pin to open the range
 * dialog, types a day range into the Material date picker and asks for either the route on the map
 * or the stop table. Map assertions read the Mapbox style behind the DallaTia handle, picking
 * GeoJSON sources by their position from the end of the style's source list. The fields main, map
 * and dallaTia are set by open and mapShown, and every map helper dereferences them. Expected
 * dates are built with day() because ranges count days from today.
 */
package it.startit.fleet2track;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.MapControl;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.dallatia.impl.DallaTiaImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Kept so close can pause, stop and destroy the activity after each test.
     */
    private ActivityController<FragmentChangeActivity> screen;
    private FragmentChangeActivity main;
    private FleetMapFragment map;
    /**
     * Map handle delivered by getMapAsync in mapShown; reset to null there so the wait only
     * accepts the handle of the current map fragment.
     */
    private DallaTia dallaTia;

    @After
    public void close() {
        // Stays null when a test fails before open reaches sign-in.
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void aRangeIsDrawnAsALineWithEventIconsAndTheCameraFitsIt() {
        open("device-admin-01", "admin@flotta.example", "admin123", null);
        // Flips the polyline switch in settings before asking for the route, so the line
        // assertions below run with it toggled.
        AppRun.openDrawerEntry(main, R.id.nav_settings);
        AppRun.waitFor(() -> main.findViewById(R.id.switchDrawPolyline) != null);
        main.findViewById(R.id.switchDrawPolyline).performClick();
        main.onBackPressed();
        // Settings replaced the map screen, so the fragment and its map handle are looked up
        // again.
        mapShown();

        // Range from three days ago to two days ago, drawn on the map.
        show("AB123CD", -3, -2, R.id.btn_storico_percorso);
        // Each trace point carries an icon property: start and stop at the ends, arrows between,
        // so five points here.
        assertEquals(List.of("i_start_3", "history_arrow", "history_arrow", "history_arrow", "i_stop_3"), icons());
        // The camera has been fitted: every trace point projects inside the map view's bounds.
        for (Feature f : trace()) assertTrue(onScreen((Point) f.geometry()));
        assertEquals(5, ((LineString) line().geometry()).coordinates().size());
        // The title gets the plate and the subtitle the two days in day()'s dd/MM/yyyy form.
        assertEquals(main.getString(R.string.storico) + " - AB123CD", main.getTitle().toString());
        assertEquals(day(-3) + " - " + day(-2), main.getToolbar().getSubtitle().toString());
        assertEquals("5.0 Km", text(R.id.txt_kmpercorsi)); // odometer

        // Closes this history so the next one starts again from the live pins.
        closeByToolbar();
        // Two trips of EF456GH: a pause, a power take-off (PTO), the first trip's stop, an SOS.
        show("EF456GH", -4, -1, R.id.btn_storico_percorso);
        assertEquals(List.of("i_start_6", "history_s", "history_arrow", "history_p", "history_arrow", "history_arrow", "i_stop_6"), icons());
        for (Feature f : trace()) assertTrue(onScreen((Point) f.geometry()));
        // Seven points over both trips make one line of seven coordinates.
        assertEquals(7, ((LineString) line().geometry()).coordinates().size());
    }

    @Test
    public void playbackMovesAMarkerPointByPointAndTheSliderPicksAPoint() {
        open("device-admin-01", "admin@flotta.example", "admin123", null);
        show("AB123CD", -3, -2, R.id.btn_storico_percorso);
        // Starts playback, which puts a marker feature into the playback source.
        view(R.id.floating_action_btn_map_play).performClick();
        for (int i = 0; i < 3; i++) {
            // Effectively final copy of i for the lambda.
            int index = i;
            AppRun.waitFor(() -> marker() != null && marker().getNumberProperty("index").intValue() == index);
            Point at = (Point) marker().geometry();
            assertEquals(trace().get(i).geometry(), at);
            // The camera centre follows the marker, within 1e-6 degrees of latitude.
            assertEquals(at.latitude(), dallaTia.getCamera().center.getLatitude(), 1e-6);
        }
        // Pausing keeps the marker where the slider puts it.
        view(R.id.floating_action_btn_map_PausePlay).performClick();
        SeekBar slider = (SeekBar) view(R.id.play_slider);
        // Five points give slider positions 0 to 4, one per point index.
        assertEquals(4, slider.getMax());
        // A tap on the slider at 1/4 of its track: the marker goes back to the second point.
        float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 4f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, slider.getHeight() / 2f, 0));
        // A tap at a quarter of the track gives progress 4 × 1/4 = 1, so the marker's index
        // property becomes 1.
        AppRun.waitFor(() -> marker().getNumberProperty("index").intValue() == 1);
        assertEquals(trace().get(1).geometry(), marker().geometry());
        // Closing playback removes the marker feature and brings the play button back.
        view(R.id.floating_action_btn_map_ClosePlay).performClick();
        AppRun.waitFor(() -> marker() == null);
        assertEquals(View.VISIBLE, view(R.id.floating_action_btn_map_play).getVisibility());

        closeByToolbar();
        // Range from yesterday to today.
        show("IJ012KL", -1, 0, R.id.btn_storico_percorso);
        view(R.id.floating_action_btn_map_play).performClick();
        // Playback of this three-point trace is awaited at index 2, its last point.
        AppRun.waitFor(() -> marker() != null && marker().getNumberProperty("index").intValue() == 2);
        assertEquals(trace().get(2).geometry(), marker().geometry());
        view(R.id.floating_action_btn_map_ClosePlay).performClick();
    }

    @Test
    public void onlyStopsTableListsEachStopWithItsTimeAndAddress() {
        open("device-admin-01", "admin@flotta.example", "admin123", null);
        // The detail button shows the table instead of the map.
        ListView table = show("AB123CD", -3, -2, R.id.btn_storico_dettaglio);
        // One row per trace point, five as on the map.
        assertEquals(5, table.getAdapter().getCount());
        assertEquals(main.getString(R.string.storico) + " - AB123CD", main.getTitle().toString());
        // The stops-only checkbox filters the table down to stop rows.
        view(R.id.checkBox_soste).performClick();
        // rows gives date then address for each row, so this is one stop.
        assertEquals(List.of(day(-2) + " 08:40:00", "Viale Monza 120, Milano"), rows(table));
        view(R.id.closeStorico).performClick();
        assertEquals(View.GONE, view(R.id.layout_dettaglio_storico).getVisibility());
        assertEquals(main.getString(R.string.map), main.getTitle().toString());

        // Opens a new history without closing through the toolbar; the table was already closed by
        // its own button.
        table = show("EF456GH", -4, -1, R.id.btn_storico_dettaglio);
        assertEquals(7, table.getAdapter().getCount());
        // Only the PTO's row shows a PTO time.
        List<String> pto = new ArrayList<>();
        for (int i = 0; i < 7; i++)
            if (table.getAdapter().getView(i, null, table).findViewById(R.id.din_time_container).getVisibility() == View.VISIBLE) pto.add(rows(table).get(2 * i));
        assertEquals(List.of(day(-4) + " 08:30:00"), pto);
        view(R.id.checkBox_soste).performClick();
        // One stop per trip, each with its day and address.
        assertEquals(List.of(day(-4) + " 09:00:00", "Piazza del Duomo, Milano", day(-1) + " 10:00:00", "Via Torino 20, Monza"), rows(table));
    }

    @Test
    public void closingHistoryReturnsTheToolbarAndTheMapToLiveMode() {
        open("device-admin-01", "admin@flotta.example", "admin123", null);
        // Live pin count, compared after the history closes.
        int live = pins().size();
        show("IJ012KL", -1, 0, R.id.btn_storico_percorso);
        assertEquals(3, trace().size());
        // The pins' symbol layer is hidden while the history is on the map.
        assertFalse(shown(1));
        assertEquals(View.GONE, view(R.id.material_design_android_floating_action_menu).getVisibility());
        closeByToolbar();
        // Waits until the history points are gone and the pins are back in their earlier number.
        AppRun.waitFor(() -> trace().isEmpty() && pins().size() == live);
        assertTrue(shown(1));
        // The history source's symbols are hidden again.
        assertFalse(shown(2));
        assertEquals(main.getString(R.string.map), main.getTitle().toString());
        assertNull(main.getToolbar().getSubtitle());
        // The navigation icon returns to the drawer arrow.
        assertTrue(main.getToolbar().getNavigationIcon() instanceof DrawerArrowDrawable);
        assertEquals(View.VISIBLE, view(R.id.material_design_android_floating_action_menu).getVisibility());
        assertEquals(View.GONE, view(R.id.SliderLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.show_total_distance_km).getVisibility());
    }

    @Test
    public void aRestrictedUserPicksDaysOfTheGrantedPeriodOnlyAndAnEmptyRangeSaysNoRoute() {
        // This user signs in with a device name, unlike the admin.
        open("device-mario", "mario.rossi@flotta.example", "mario123", "Telefono di Mario");
        // EF456GH is granted from 10 to 3 days ago: the dialog opens on its last position in that period.
        AlertDialog range = historyDialog("EF456GH");
        // The dialog starts on a single day, four days ago.
        assertEquals(day(-4) + " - " + day(-4), text(range, R.id.txt_selected_range));
        range.findViewById(R.id.btn_storico_percorso).performClick();
        // That day holds four trace points.
        AppRun.waitFor(() -> trace().size() == 4);
        closeByToolbar();

        // Yesterday's trip lies outside the granted period: the picker refuses the day.
        range = historyDialog("EF456GH");
        // Types the range without confirming, so the picker's state can be checked.
        View picker = type(range, -4, -1);
        // A range ending outside the granted period disables confirm and marks the end field with
        // an error.
        assertFalse(picker.findViewById(com.google.android.material.R.id.confirm_button).isEnabled());
        assertNotNull(input(com.google.android.material.R.id.mtrl_picker_text_input_range_end).getError());
        // Granted days without trips: no route, and the map stays live.
        pickRange(range, -8, -6);
        range.findViewById(R.id.btn_storico_percorso).performClick();
        // Waits for a MaterialDialog whose view contains the no-route text.
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog && AppRun.latestDialog().isShowing()
                && AppRun.texts(((MaterialDialog) AppRun.latestDialog()).getView()).contains(main.getString(R.string.nessun_percorso_disponibile)));
        // The static flag stays false, so the map never left live mode.
        assertFalse(FleetMapFragment.historyShownOnMap);
        assertTrue(trace().isEmpty());
        assertEquals(main.getString(R.string.map), main.getTitle().toString());
    }

    // ---- helpers ----

    /** Asks the history of the plate for the range (days from today) with one of the dialog's buttons; the table or the map shows it. */
    private ListView show(String plate, int from, int to, int button) {
        // Each call taps the pin anew, so the map must show live pins here.
        AlertDialog range = historyDialog(plate);
        pickRange(range, from, to);
        assertEquals(day(from) + " - " + day(to), text(range, R.id.txt_selected_range));
        range.findViewById(button).performClick();
        ListView table = (ListView) view(R.id.table_storico);
        // The table waits for its layout and adapter; the map waits for the static flag and at
        // least one trace point.
        if (button == R.id.btn_storico_dettaglio)
            AppRun.waitFor(() -> view(R.id.layout_dettaglio_storico).getVisibility() == View.VISIBLE && table.getAdapter() != null);
        else AppRun.waitFor(() -> FleetMapFragment.historyShownOnMap && !trace().isEmpty());
        // Returned for both buttons, though only the detail button fills it.
        return table;
    }

    private void mapShown() {
        // Cleared so the wait below cannot pass on a handle from a map that has been replaced.
        dallaTia = null;
        // AppRun.screen gives the fragment currently shown by the activity.
        AppRun.waitFor(() -> AppRun.screen(main) instanceof FleetMapFragment);
        map = (FleetMapFragment) AppRun.screen(main);
        ((MapControl) map.getView().findViewById(R.id.map_view)).getMapAsync(d -> dallaTia = d);
        // Also waits for pins, so source(1) has features before any test reads it.
        AppRun.waitFor(() -> dallaTia != null && !pins().isEmpty());
    }

    private View view(int id) {
        return map.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private List<String> icons() {
        List<String> icons = new ArrayList<>();
        for (Feature f : trace()) icons.add(f.getStringProperty("icon"));
        return icons;
    }

    private Feature line() {
        // First LineString in the history source; null when the route has no line.
        for (Feature f : source(2).querySourceFeatures(null)) if (f.geometry() instanceof LineString) return f;
        return null;
    }

    private Feature marker() {
        // First point of the playback source; null when playback shows nothing.
        List<Feature> play = points(3);
        return play.isEmpty() ? null : play.get(0);
    }

    /** Whether the symbols of the n-th source are shown. */
    private boolean shown(int n) {
        // Looks at the first symbol layer reading that source; Mapbox marks hidden layers with the
        // visibility "none". No such layer gives false.
        for (Layer l : style().getLayers())
            if (l instanceof SymbolLayer && source(n).getId().equals(l.getSourceId())) return !"none".equals(l.getVisibility().value);
        return false;
    }

    /** The toolbar's navigation button, which closes the history. */
    private void closeByToolbar() {
        Toolbar toolbar = main.getToolbar();
        // The navigation button is the toolbar child whose drawable is the navigation icon itself.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton && ((ImageButton) toolbar.getChildAt(i)).getDrawable() == toolbar.getNavigationIcon())
                toolbar.getChildAt(i).performClick();
        // Waits for the static flag to drop and the bottom sheet to leave the screen.
        AppRun.waitFor(() -> !FleetMapFragment.historyShownOnMap && view(R.id.bottom_sheet).getVisibility() != View.VISIBLE);
    }

    private static List<String> rows(ListView table) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getAdapter().getCount(); i++) {
            // A null convert view inflates each row fresh, so hidden rows are read too.
            View row = table.getAdapter().getView(i, null, table);
            rows.add(((TextView) row.findViewById(R.id.txt_data)).getText().toString());
            rows.add(((TextView) row.findViewById(R.id.txt_indirizzo)).getText().toString());
        }
        return rows;
    }

    /** Logs in from the launcher and waits for the fleet map's pins. */
    private void open(String deviceId, String user, String password, String deviceName) {
        AppRun.prepare(deviceId);
        // Static flags outlive a test in the same JVM, so the history flag is reset here along
        // with AppRun's process state.
        AppRun.freshProcess();
        FleetMapFragment.historyShownOnMap = false;
        screen = AppRun.signIn(user, password, deviceName);
        main = screen.get();
        mapShown();
    }

    /** The GeoJSON sources of the map: user, pins, history and playback are the last four. */
    private GeoJsonSource source(int n) {
        // Keeps only GeoJSON sources, in style order.
        List<GeoJsonSource> own = new ArrayList<>();
        for (Source s : style().getSources()) if (s instanceof GeoJsonSource) own.add((GeoJsonSource) s);
        // Counts n from the fourth-last source: with six GeoJSON sources, n = 2 gives index 6 − 4
        // + 2 = 4.
        return own.get(own.size() - 4 + n);
    }

    private Style style() {
        // The cast reaches the Mapbox map under the DallaTia handle, whose style holds the sources
        // and layers.
        return ((DallaTiaImpl) dallaTia).getMapboxMap().getStyle();
    }

    private List<Feature> points(int n) {
        List<Feature> points = new ArrayList<>();
        // Keeps Point features, so the route's LineString is left out.
        for (Feature f : source(n).querySourceFeatures(null)) if (f.geometry() instanceof Point) points.add(f);
        return points;
    }

    private List<Feature> pins() {
        return points(1);
    }

    private List<Feature> trace() {
        return points(2);
    }

    private boolean onScreen(Point p) {
        PointF at = dallaTia.getScreenLocation(p.latitude(), p.longitude());
        View view = map.getView().findViewById(R.id.map_view);
        // Screen pixels of the point, tested inclusively against the map view's size.
        return at.x >= 0 && at.y >= 0 && at.x <= view.getWidth() && at.y <= view.getHeight();
    }

    /** Taps the vehicle's pin and, on its sheet, the history button. */
    private AlertDialog historyDialog(String plate) {
        Point at = null;
        // The last pin with the plate wins; with none, at stays null and the projection below
        // throws.
        for (Feature f : pins()) if (plate.equals(f.getStringProperty("plate"))) at = (Point) f.geometry();
        PointF p = dallaTia.getScreenLocation(at.latitude(), at.longitude());
        // Touches go to the Mapbox MapView found inside the map_view container.
        View view = mapView(map.getView().findViewById(R.id.map_view));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // A down and an up 50 ms later at the same pixel make a tap on the pin.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        AppRun.waitFor(() -> map.getView().findViewById(R.id.btn_infowindow_history).getVisibility() == View.VISIBLE);
        map.getView().findViewById(R.id.btn_infowindow_history).performClick();
        // The history button shows the range dialog, the latest dialog at this point.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View mapView(View view) {
        if (view instanceof MapView) return view;
        // Depth-first search; null when the subtree holds no MapView.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (mapView(((ViewGroup) view).getChildAt(i)) != null) return mapView(((ViewGroup) view).getChildAt(i));
        return null;
    }

    /** Picks the range (days from today) in the date picker. */
    private void pickRange(AlertDialog range, int fromDay, int toDay) {
        View picker = type(range, fromDay, toDay);
        // Confirm turns enabled only once the picker accepts the typed range.
        AppRun.waitFor(() -> picker.findViewById(com.google.android.material.R.id.confirm_button).isEnabled());
        picker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        // Waits until the picker fragment is gone, so the dialog shows the chosen range.
        AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MATERIAL_DATE_PICKER") == null);
    }

    /** Types the range into the date picker's text input (opening the picker first); returns the picker. */
    private View type(AlertDialog range, int fromDay, int toDay) {
        // Opens the picker only when none is shown, so a second call types into the same one.
        if (main.getSupportFragmentManager().findFragmentByTag("MATERIAL_DATE_PICKER") == null) {
            range.findViewById(R.id.rl_container_daterange).performClick();
            AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MATERIAL_DATE_PICKER") != null);
            // The header toggle switches the picker to text input, where the range fields are.
            picker().findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
            AppRun.waitFor(() -> picker().findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start) != null);
        }
        // Default locale's short date, formatted in UTC to match utc()'s midnight instants.
        DateFormat input = DateFormat.getDateInstance(DateFormat.SHORT);
        input.setTimeZone(TimeZone.getTimeZone("UTC"));
        input(com.google.android.material.R.id.mtrl_picker_text_input_range_start).getEditText().setText(input.format(utc(fromDay)));
        input(com.google.android.material.R.id.mtrl_picker_text_input_range_end).getEditText().setText(input.format(utc(toDay)));
        return picker();
    }

    private View picker() {
        // The picker's own window, where its fields and confirm button live.
        return ((MaterialDatePicker<?>) main.getSupportFragmentManager().findFragmentByTag("MATERIAL_DATE_PICKER")).getDialog().getWindow().getDecorView();
    }

    private TextInputLayout input(int id) {
        return picker().findViewById(id);
    }

    private static Date utc(int day) {
        // Today's local date plus the offset, as UTC midnight.
        return Date.from(LocalDate.now().plusDays(day).atStartOfDay(ZoneId.of("UTC")).toInstant());
    }

    private static String day(int day) {
        // Local midnight of the offset day in dd/MM/yyyy, the form the app's labels and rows use.
        return new SimpleDateFormat("dd/MM/yyyy").format(Date.from(LocalDate.now().plusDays(day).atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }
}
