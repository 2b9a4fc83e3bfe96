package it.startit.fleet2track;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import com.azure.android.maps.control.MapControl;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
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

import com.azure.android.maps.control.DallaTia;
import app.dallatia.impl.DallaTiaImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private ActivityController<FragmentChangeActivity> screen;
    private FragmentChangeActivity main;
    private FleetMapFragment map;
    private DallaTia dallaTia;

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void aRangeIsDrawnAsALineWithEventIconsAndTheCameraFitsIt() {
        open("device-admin-01", "admin@flotta.example", "admin123", null);
        AlertDialog range = historyDialog("AB123CD");
        pickRange(range, -2, -1);
        assertEquals(day(-2) + " - " + day(-1), ((TextView) range.findViewById(R.id.txt_selected_range)).getText().toString());
        range.findViewById(R.id.btn_storico_percorso).performClick();
        AppRun.waitFor(() -> trace().size() == 8);
        List<String> icons = new ArrayList<>();
        for (Feature f : trace()) icons.add(f.getStringProperty("icon"));
        assertEquals(List.of("i_start_3", "history_arrow", "history_arrow", "history_arrow", "history_p", "history_arrow", "history_arrow", "i_stop_3"), icons);
        for (Feature f : trace()) assertTrue(onScreen((Point) f.geometry()));
        assertEquals(main.getString(R.string.storico) + " - AB123CD", main.getTitle().toString());
        assertEquals(day(-2) + " - " + day(-1), main.getToolbar().getSubtitle().toString());
    }

    // ---- helpers ----

    /** Logs in from the launcher and waits for the fleet map's pins. */
    private void open(String deviceId, String user, String password, String deviceName) {
        AppRun.prepare(deviceId);
        AppRun.freshProcess();
        FleetMapFragment.historyShownOnMap = false;
        screen = AppRun.signIn(user, password, deviceName);
        main = screen.get();
        AppRun.waitFor(() -> AppRun.screen(main) instanceof FleetMapFragment);
        map = (FleetMapFragment) AppRun.screen(main);
        ((MapControl) map.getView().findViewById(R.id.map_view)).getMapAsync(d -> dallaTia = d);
        AppRun.waitFor(() -> dallaTia != null && !pins().isEmpty());
    }

    /** The GeoJSON sources of the map: user, pins, history and playback are the last four. */
    private List<Feature> points(int n) {
        List<GeoJsonSource> own = new ArrayList<>();
        for (Source s : ((DallaTiaImpl) dallaTia).getMapboxMap().getStyle().getSources()) if (s instanceof GeoJsonSource) own.add((GeoJsonSource) s);
        List<Feature> points = new ArrayList<>();
        for (Feature f : own.get(own.size() - 4 + n).querySourceFeatures(null)) if (f.geometry() instanceof Point) points.add(f);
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
        return at.x >= 0 && at.y >= 0 && at.x <= view.getWidth() && at.y <= view.getHeight();
    }

    /** Taps the vehicle's pin and, on its sheet, the history button. */
    private AlertDialog historyDialog(String plate) {
        Point at = null;
        for (Feature f : pins()) if (plate.equals(f.getStringProperty("plate"))) at = (Point) f.geometry();
        PointF p = dallaTia.getScreenLocation(at.latitude(), at.longitude());
        View view = mapView(map.getView().findViewById(R.id.map_view));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        AppRun.waitFor(() -> map.getView().findViewById(R.id.btn_infowindow_history).getVisibility() == View.VISIBLE);
        map.getView().findViewById(R.id.btn_infowindow_history).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View mapView(View view) {
        if (view instanceof MapView) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (mapView(((ViewGroup) view).getChildAt(i)) != null) return mapView(((ViewGroup) view).getChildAt(i));
        return null;
    }

    /** Picks the range (days from today) in the date picker, typing the dates in its text input. */
    private void pickRange(AlertDialog range, int fromDay, int toDay) {
        range.findViewById(R.id.rl_container_daterange).performClick();
        AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MATERIAL_DATE_PICKER") != null);
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) main.getSupportFragmentManager().findFragmentByTag("MATERIAL_DATE_PICKER");
        View root = picker.getDialog().getWindow().getDecorView();
        root.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        AppRun.waitFor(() -> root.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start) != null);
        DateFormat input = DateFormat.getDateInstance(DateFormat.SHORT);
        input.setTimeZone(TimeZone.getTimeZone("UTC"));
        ((TextInputLayout) root.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start)).getEditText().setText(input.format(utc(fromDay)));
        ((TextInputLayout) root.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_end)).getEditText().setText(input.format(utc(toDay)));
        AppRun.waitFor(() -> root.findViewById(com.google.android.material.R.id.confirm_button).isEnabled());
        root.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MATERIAL_DATE_PICKER") == null);
    }

    private static Date utc(int day) {
        return Date.from(LocalDate.now().plusDays(day).atStartOfDay(ZoneId.of("UTC")).toInstant());
    }

    private static String day(int day) {
        return new SimpleDateFormat("dd/MM/yyyy").format(Date.from(LocalDate.now().plusDays(day).atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }
}
