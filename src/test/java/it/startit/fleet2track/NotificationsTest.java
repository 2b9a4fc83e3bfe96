package it.startit.fleet2track;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import it.startit.fleet2track.beans.Notification;
import it.startit.fleet2track.notifications.AzureHubRegistrationService;
import it.startit.fleet2track.notifications.FirebaseService;
import it.startit.fleet2track.util.Functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() {
        AppRun.prepare("device-admin-01");
    }

    @Test
    public void listShowsNewestFirstWithUnseenMarkedAndOpeningItMarksThemSeen() {
        FragmentChangeActivity main = loggedInNewDevice("mario.rossi@flotta.example", "mario123");
        View fab = main.findViewById(R.id.layout_fab_notifications);
        AppRun.waitFor(() -> fab.getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) main.findViewById(R.id.txt_badge_notifications)).getText().toString());

        main.findViewById(R.id.fab_notifications).performClick();
        ListView list = shownList(main);
        assertEquals("Batteria scollegata|Ingresso in officina|Nuove funzioni della mappa|", rows(list));
        assertEquals(1f, list.getAdapter().getView(0, null, list).getAlpha(), 0.01);
        assertEquals(0.6f, list.getAdapter().getView(1, null, list).getAlpha(), 0.01);
        AppRun.waitFor(() -> fab.getVisibility() == View.GONE);
        for (JsonElement n : AppRun.serverTable("notifications"))
            if (n.getAsJsonObject().get("personCode").getAsString().equals("P2") && n.getAsJsonObject().has("seen"))
                assertTrue(n.getAsJsonObject().get("seen").getAsBoolean());

        ((CheckBox) main.findViewById(R.id.checkBox_allarmi)).performClick();
        AppRun.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Batteria scollegata|Ingresso in officina|", rows(list));
    }

    @Test
    public void eachKindOpensItsScreen() {
        FragmentChangeActivity main = mapShown(AppRun.loggedInClosingLauncher("admin@flotta.example", "admin123"));
        click(fromDrawer(main), "Traino rilevato");
        AppRun.waitFor(() -> AppRun.screen(main) instanceof FleetMapFragment && dialogSays("Traino rilevato"));
        AppRun.waitFor(() -> ((TextView) main.findViewById(R.id.txt_infowindow_plate)).getText().toString().contains("AB123CD"));

        click(fromDrawer(main), "Intervento bloccato");
        AppRun.waitFor(() -> AppRun.screen(main) instanceof ContractsMapFragment);
        AppRun.waitFor(() -> dialogSays("Intervento bloccato"));

        click(fromDrawer(main), "Nuova versione dell'app disponibile");
        AppRun.waitFor(() -> dialogSays("Nuova versione dell'app disponibile"));
        MaterialDialog news = (MaterialDialog) AppRun.latestDialog();
        assertEquals("Novità", news.getActionButton(DialogAction.POSITIVE).getText().toString());
        news.getActionButton(DialogAction.POSITIVE).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://static.example/news/1", link.getDataString());
    }

    @Test
    public void hubRegistrationIsSentAsTokenAtTheNextLogin() {
        FragmentChangeActivity main = mapShown(AppRun.loggedInClosingLauncher("admin@flotta.example", "admin123"));
        String id = registered(main);
        JsonObject reg = row("hubRegistrations", "registrationId", id);
        assertEquals("fcm-device-admin-01", reg.get("token").getAsString());
        assertTrue(reg.get("tags").toString().contains("\"android\"") && reg.get("tags").toString().contains("\"device-admin-01\""));

        main.navView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((MaterialDialog) AppRun.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.login("admin@flotta.example", "admin123");
        AppRun.waitFor(() -> AppRun.screen(main) instanceof FleetMapFragment);
        assertEquals(id, row("devices", "deviceId", "device-admin-01").get("token").getAsString());
    }

    @Test
    public void pushMessagePostsOnTheChannelTheAppCreatesAndItsTapOpensItsScreen() throws Exception {
        FragmentChangeActivity main = AppRun.loggedInClosingLauncher("admin@flotta.example", "admin123");
        registered(main);
        FirebaseService push = Robolectric.setupService(FirebaseService.class);
        push.onMessageReceived(message("type", "1", "alert", "Traino rilevato", "title", "Allarme veicolo", "plate", "AB123CD"));
        push.onMessageReceived(message("version", "2", "target", "1", "outcome", "2", "alert", "Intervento bloccato", "title", "Intervento", "elementId", "poi-0003"));

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        assertEquals(1, manager.getNotificationChannels().size());
        android.app.Notification contract = null;
        for (android.app.Notification n : posted) {
            assertEquals(manager.getNotificationChannels().get(0).getId(), n.getChannelId());
            if ("Intervento".equals(n.extras.getString(android.app.Notification.EXTRA_TITLE)))
                contract = n;
        }

        PendingIntent tap = contract.contentIntent;
        tap.send();
        Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), launcher.getComponent().getClassName());
        FragmentChangeActivity opened = AppRun.started(Robolectric.buildActivity(SplashscreenActivity.class, launcher).setup());
        AppRun.waitFor(() -> AppRun.screen(opened) instanceof ContractsMapFragment && dialogSays("Intervento bloccato"));
    }

    @Test
    public void pushMessagesOfOtherShapesPostNothing() {
        FirebaseService push = Robolectric.setupService(FirebaseService.class);
        push.onMessageReceived(message("version", "1", "alert", "Vecchio formato"));
        push.onMessageReceived(message("version", "2", "target", "x", "outcome", "0", "alert", "Bersaglio errato"));
        push.onMessageReceived(message("type", "2", "alert", "Non classificata"));
        push.onMessageReceived(message("alert", "Senza tipo"));
        NotificationManager manager = (NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void userWithoutNotificationsSeesTheEmptyMessage() {
        FragmentChangeActivity main = loggedInNewDevice("distributore@nord.example", "nord123");
        main.navView.getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        AppRun.waitFor(() -> main.findViewById(R.id.ll_no_notif) != null && main.findViewById(R.id.ll_no_notif).getVisibility() == View.VISIBLE);
    }

    /** A first login on this device: the app asks for a name for it and registers it. */
    private static FragmentChangeActivity loggedInNewDevice(String user, String password) {
        FragmentChangeActivity main = AppRun.launchClosingLauncher();
        AppRun.login(user, password);
        AppRun.waitFor(() -> AppRun.latestDialog() instanceof MaterialDialog && ((MaterialDialog) AppRun.latestDialog()).getInputEditText() != null);
        MaterialDialog name = (MaterialDialog) AppRun.latestDialog();
        name.getInputEditText().setText("Telefono di Mario");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.waitFor(() -> AppRun.screen(main) != null && !(AppRun.screen(main) instanceof LoginFragment));
        return main;
    }

    /** Runs the hub registration the main screen started; returns the registration id the app stored. */
    private static String registered(FragmentChangeActivity main) {
        assertNotNull(AppRun.runStartedService(AzureHubRegistrationService.class));
        AppRun.waitFor(() -> !Functions.getStringFromPrefs(main, "registrationID").isEmpty());
        return Functions.getStringFromPrefs(main, "registrationID");
    }

    /** The fleet map, once its map is ready (a person leaves it only after it shows). */
    static FragmentChangeActivity mapShown(FragmentChangeActivity main) {
        AppRun.waitFor(() -> AppRun.screen(main) instanceof FleetMapFragment && main.findViewById(R.id.map_view).getVisibility() == View.VISIBLE);
        return main;
    }

    private static ListView fromDrawer(FragmentChangeActivity main) {
        main.navView.getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        return shownList(main);
    }

    private static ListView shownList(FragmentChangeActivity main) {
        AppRun.waitFor(() -> AppRun.screen(main) instanceof NotificationsFragment && ((ListView) main.findViewById(R.id.notificationsList)).getAdapter() != null);
        return main.findViewById(R.id.notificationsList);
    }

    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            s.append(((Notification) list.getAdapter().getItem(i)).message).append('|');
        return s.toString();
    }

    private static void click(ListView list, String message) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Notification) list.getAdapter().getItem(i)).message.equals(message)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError("no notification " + message);
    }

    private static boolean dialogSays(String text) {
        return AppRun.latestDialog() instanceof MaterialDialog && AppRun.latestDialog().isShowing()
                && ((MaterialDialog) AppRun.latestDialog()).getContentView() != null
                && text.equals(((MaterialDialog) AppRun.latestDialog()).getContentView().getText().toString());
    }

    private static JsonObject row(String table, String key, String value) {
        for (JsonElement r : AppRun.serverTable(table))
            if (r.getAsJsonObject().has(key) && value.equals(r.getAsJsonObject().get(key).getAsString()))
                return r.getAsJsonObject();
        throw new AssertionError("no " + table + " " + value);
    }

    /** A data message as the push service delivers it. */
    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("hub@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2)
            b.addData(data[i], data[i + 1]);
        return b.build();
    }
}
