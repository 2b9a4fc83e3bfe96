/*
 * Robolectric tests of the agenda screen's route menu, run against the app's server through
 * AppRun. Each test prepares a device and signs in, then works the toolbar menu and the route and
 * vehicle dialog. It checks the toolbar subtitle and the route data the server returns through
 * AppRun.api. Tests run in name order, because the plate the admin frees in the first test is
 * offered in the third. GlobalData is reset before each test and the screen destroyed after it.
 * Dialogs come from AppRun.latestDialog and are awaited with AppRun.waitFor, since server answers
 * arrive later.
 */
package it.startit.fleet2track;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import it.startit.fleet2track.util.GlobalData;

import static it.startit.fleet2track.AgendaTest.day;
import static it.startit.fleet2track.AgendaTest.menu;
import static it.startit.fleet2track.AgendaTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Today's routes: the admin (route R3) changes its plate, then the salesman luca.bianchi leaves R1, takes R2, and is
 * refused R1 when another user takes it first. In this order: the salesman finds the plate the admin left free.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgendaRoutesTest {

    /**
     * The signed-in screen's controller, kept so tearDown can destroy it; it stays null if sign-in
     * never assigned it.
     */
    private ActivityController<FragmentChangeActivity> screen;

    @Before
    public void setUp() {
        // Clears the shared lists so data loaded in one test does not carry into the next.
        GlobalData.resetData();
    }

    @After
    public void tearDown() {
        if (screen != null)
            screen.pause().stop().destroy();
    }

    @Test
    public void adminChangesThePlateOfHisRoute() throws Exception {
        AppRun.prepare("device-admin-01");
        FragmentChangeActivity main = (screen = AppRun.signIn("admin@flotta.example", "admin123", null)).get();
        AgendaTest.agenda(main);
        // The subtitle is the route name and its plate joined by " - ".
        assertEquals("Giro Brianza - AB123CD", main.getToolbar().getSubtitle());
        menu(main, R.id.action_change_plate_salesforce_route);
        Dialog dialog = AppRun.latestDialog();
        // rows() joins each plate with its status as [plate][status], in list order.
        assertEquals("[AB123CD][In use by you][EF456GH][Available][IJ012KL][In use by Luca Bianchi - Giro Milano Nord]",
                rows(dialog.findViewById(R.id.lv_salesforce_routes_vehicles)));
        // Row 1 is the available plate EF456GH; choose taps it and presses the dialog's right
        // button.
        choose(dialog, R.id.lv_salesforce_routes_vehicles, 1);
        AppRun.waitFor(() -> "Giro Brianza - EF456GH".equals(main.getToolbar().getSubtitle()));
        assertFalse(dialog.isShowing());
        // The server now has EF456GH on route R3 of P1, and the dialog has closed.
        assertEquals("EF456GH", route("P1", "R3").getString("plate"));
    }

    @Test
    public void distributorTakesHisRouteWithNoPlate() throws Exception {
        AppRun.prepare("device-nord-routes");
        FragmentChangeActivity main = (screen = AppRun.signIn("distributore@nord.example", "nord123", "Tablet Nord")).get();
        // Without a route, the list offers to choose one: yes.
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog && AppRun.latestDialog().isShowing()
                && ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.NEGATIVE).getVisibility() == View.VISIBLE);
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the yes, the wait is for the dialog holding the flipper with the route and vehicle
        // lists.
        AppRun.waitFor(() -> AppRun.latestDialog().isShowing() && AppRun.latestDialog().findViewById(R.id.dialog_flipper) != null);
        // The current list objects are kept so their reload can be told by identity: a new object
        // means the answer has arrived.
        List<?> visits = GlobalData.mSalesforces, plates = GlobalData.mPlates;
        choose(AppRun.latestDialog(), R.id.lv_salesforce_routes, 0);
        // This route has no plate, so the subtitle shows only its name.
        AppRun.waitFor(() -> "Consegne Monza".equals(main.getToolbar().getSubtitle()));
        // The list then reloads the plates, visits and routes: awaited, else their answers land in the next test.
        AppRun.waitFor(() -> GlobalData.mPlates != plates && GlobalData.mSalesforces != visits && GlobalData.mSalesforceRoutes != null);
        // On the server, R4 is assigned to P4 and its plate is null.
        assertTrue("P4".equals(route("P4", "R4").getString("assignedToCode")) && route("P4", "R4").isNull("plate"));
    }

    @Test
    public void salesmanLeavesHisRouteTakesAnotherAndIsRefusedOneJustTaken() throws Exception {
        AppRun.prepare("device-luca-routes");
        FragmentChangeActivity main = (screen = AppRun.signIn("luca.bianchi@flotta.example", "luca123", "Telefono Luca")).get();
        WeekCalendarFragment agenda = AgendaTest.agenda(main);
        assertEquals("Giro Milano Nord - IJ012KL", main.getToolbar().getSubtitle());
        leave(main);
        // After leaving, R1 has no assignedToCode key at all.
        assertFalse(route("P5", "R1").has("assignedToCode"));

        Dialog dialog = chooseRoute(main);
        assertEquals("[Giro Milano Nord][Available][Giro Milano Sud][Available][Giro Brianza][In use by Paola Admin]",
                rows(dialog.findViewById(R.id.lv_salesforce_routes)));
        // Row 1 is R2. Its vehicle list holds only AB123CD, freed by the first test, and IJ012KL,
        // which was just released; EF456GH, now on R3, is absent.
        choose(dialog, R.id.lv_salesforce_routes, 1);
        assertEquals("[AB123CD][Available][IJ012KL][Available]", rows(dialog.findViewById(R.id.lv_salesforce_routes_vehicles)));
        choose(dialog, R.id.lv_salesforce_routes_vehicles, 1);
        AppRun.waitFor(() -> "Giro Milano Sud - IJ012KL".equals(main.getToolbar().getSubtitle()));
        // R2 is now assigned to P5 with plate IJ012KL.
        assertEquals("P5 IJ012KL", route("P5", "R2").getString("assignedToCode") + " " + route("P5", "R2").getString("plate"));
        // The route's visit joins the agenda.
        AgendaTest.drawUntil(agenda.getView().findViewById(R.id.weekView), () -> AgendaTest.event(agenda, "Deposito Est", 0, 14) != null);

        leave(main);
        dialog = chooseRoute(main);
        choose(dialog, R.id.lv_salesforce_routes, 0);
        // The period runs from day(0, 0) to day(0, 23), written with milliseconds and a zone
        // offset, as route() also sends it.
        SimpleDateFormat tz = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        // Meanwhile the admin takes R1 from another device.
        assertTrue(AppRun.api("Salesforce/AssignRoute", new JSONObject().put("personCode", "P1").put("routeCode", "R1")
                .put("assignToCode", "P1").put("plate", "EF456GH").put("periodFrom", tz.format(day(0, 0).getTime()))
                .put("periodTo", tz.format(day(0, 23).getTime())).toString()).startsWith("200 "));
        // The vehicle is confirmed after R1 was taken elsewhere, so the server refuses and the app
        // shows its error dialog.
        choose(dialog, R.id.lv_salesforce_routes_vehicles, 1);
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog && AppRun.latestDialog().isShowing());
        assertEquals("The route could not be assigned", ((MaterialDialog) AppRun.latestDialog()).getContentView().getText().toString());
        // R1 stays with P1.
        assertEquals("P1", route("P5", "R1").getString("assignedToCode"));
    }

    // ---- the steps ----

    private static void leave(FragmentChangeActivity main) {
        // Leaving is four steps: open the menu item, confirm, wait for the "You left the route"
        // message, then dismiss it.
        menu(main, R.id.action_leave_salesforce_route);
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog && AppRun.latestDialog().isShowing()
                && "You left the route".equals(((MaterialDialog) AppRun.latestDialog()).getContentView().getText().toString()));
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The choose-route item becoming visible marks the end of the leave.
        AppRun.waitFor(() -> main.getToolbar().getMenu().findItem(R.id.action_choose_salesforce_route).isVisible());
    }

    /** The menu's choice, confirmed; returns the dialog of routes and vehicles. */
    private static Dialog chooseRoute(FragmentChangeActivity main) {
        menu(main, R.id.action_choose_salesforce_route);
        // The confirm dialog is recognized by its visible negative button.
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog && AppRun.latestDialog().isShowing()
                && ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.NEGATIVE).getVisibility() == View.VISIBLE);
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The next dialog is recognized by its flipper.
        AppRun.waitFor(() -> AppRun.latestDialog() != null && AppRun.latestDialog().isShowing() && AppRun.latestDialog().findViewById(R.id.dialog_flipper) != null);
        return AppRun.latestDialog();
    }

    /** Taps the row of the dialog's list, then the right button (next, or confirm). */
    private static void choose(Dialog dialog, int list, int row) {
        ListView lv = dialog.findViewById(list);
        // getView with a null convertView builds a fresh row, and clicking it runs that row's own
        // selection handler.
        lv.getAdapter().getView(row, null, lv).performClick();
        View right = dialog.findViewById(R.id.btn_dialog_right);
        // The selection must enable the right button, or the test fails here.
        assertTrue(right.isEnabled());
        right.performClick();
        // Gives AppRun.waitFor one pass after the click; the condition already holds.
        AppRun.waitFor(() -> true);
    }

    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Fresh row views are built for every position, so the text reflects the adapter's
            // data and not views on screen.
            View row = list.getAdapter().getView(i, null, list);
            s.append("[").append(text(row, R.id.tv_route_description)).append("][").append(text(row, R.id.tv_route_status)).append("]");
        }
        return s.toString();
    }

    /** Today's route as the server has it. */
    private static JSONObject route(String person, String code) throws Exception {
        SimpleDateFormat tz = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        // The reply is parsed after its first four characters, the status prefix such as "200 ",
        // and today's routes of the person are searched for the code; no match fails the test.
        JSONArray routes = new JSONArray(AppRun.api("Salesforce/GetSalesforceRoutes", new JSONObject().put("personCode", person)
                .put("periodFrom", tz.format(day(0, 0).getTime())).put("periodTo", tz.format(day(0, 23).getTime())).toString()).substring(4));
        for (int i = 0; i < routes.length(); i++)
            if (routes.getJSONObject(i).getString("code").equals(code))
                return routes.getJSONObject(i);
        throw new AssertionError("no route " + code);
    }
}
