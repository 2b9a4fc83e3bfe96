/*
 * Hosts the signed-in app. onCreate wires the toolbar, the drawer, the notifications button and a
 * local broadcast receiver, then shows either the login screen or the first screen the user's
 * permissions allow. Screens live in content_frame: switchContent replaces them and addContent
 * stacks them, and the toolbar title follows whichever screen is shown. The activity also routes
 * shared results to the shown screen: permission answers, picker results, the address choice
 * started by requestLocation, and the route date picker. Static views let showProgress,
 * showToolbarProgress and updateBadgeFab work without an activity reference, and onDestroy clears
 * them.
 */
package it.startit.fleet2track;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.startit.fleet2track.beans.Notification;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.beans.Trace;
import it.startit.fleet2track.beans.VehicleAttachment;
import it.startit.fleet2track.datasources.WSGetNotifications;
import it.startit.fleet2track.datasources.WSInsertVehicleAttachment;
import it.startit.fleet2track.notifications.AzureHubRegistrationService;
import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;
import it.startit.fleet2track.util.SelectedItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The main screen: a toolbar, the drawer with the entries the user's role and policies allow, the
 * notifications button with its badge, and one content area where the screens are switched
 * (switchContent) or stacked (addContent / removeContent).
 */
public class FragmentChangeActivity extends AppCompatActivity implements SelectedItem {

    public static Intent mLocationServiceIntent;
    /**
     * Set by the salesforce bottom sheet before a check-in or check-out asks for the position, so
     * the chosen address goes back to Functions instead of a screen.
     */
    public Poi selectedPoi;
    /**
     * Public; the receiver also reads it to show or hide the beacons entry.
     */
    public NavigationView navView;

    // Static so that the web service calls and the badge updates can reach them without the activity.
    private static View progressLayout;
    private static View toolbarProgress;
    private static View fabLayout;
    private static TextView txtBadge;

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    /**
     * True while the navigation button shows the close icon. setNavigationIconMenu resets it, and
     * the toolbar click reads it.
     */
    private boolean navigationClose = false;

    /**
     * Handles the three actions registered in onCreate, and only between that registration and the
     * unregistration in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("GET_NOTIFICATIONS_COUNT_SUCCESS")) {
                // The extra is a JSON list of Notification, and the badge counts the entries whose
                // seen flag is false; for example, three entries with one seen give a badge of 2.
                List<Notification> list = new Gson().fromJson(intent.getStringExtra("EXTRA_NOTIFICATIONS"), new TypeToken<List<Notification>>() {
                }.getType());
                int unseen = 0;
                for (Notification n : list)
                    if (!n.seen) unseen++;
                Functions.updateNotificationBadge(FragmentChangeActivity.this, unseen, false);
            } else if (intent.getAction().equals("FOUND_BEACON_TO_INIT")) {
                // Uses the same rule as setVisibleMenu: the entry is visible only when
                // filterBeacon holds at least one item.
                navView.getMenu().findItem(R.id.nav_beacons).setVisible(GlobalData.filterBeacon != null && GlobalData.filterBeacon.size() > 0);
            } else if (intent.getAction().equals("UPDATE_LOCATION_ACTION_BROADCAST") && GlobalData.waitingForGPS) {
                GlobalData.waitingForGPS = false;
                showProgress(false);
                chooseAddress(GlobalData.mCurrentLocation);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_change);

        // prefs must be set before anything below reads it, for example the saved badge count
        // passed to updateBadgeFab.
        GlobalData.prefs = getSharedPreferences("F2T_PREFERENCES", MODE_PRIVATE);
        ((GlobalData) getApplication()).initLocationRequest(this);
        startService(new Intent(this, AzureHubRegistrationService.class));

        // The static views are taken from this activity's layout; a later instance of the activity
        // overwrites them with its own.
        progressLayout = findViewById(R.id.layout_progress);
        toolbarProgress = findViewById(R.id.toolbar_progress);
        fabLayout = findViewById(R.id.layout_fab_notifications);
        txtBadge = findViewById(R.id.txt_badge_notifications);
        drawerLayout = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        // The same button either closes the fleet map's view or opens the drawer, depending on
        // navigationClose.
        toolbar.setNavigationOnClickListener(v -> {
            if (navigationClose && getCurrentFragment() instanceof FleetMapFragment)
                ((FleetMapFragment) getCurrentFragment()).closeView();
            else
                drawerLayout.openDrawer(GravityCompat.START);
        });
        navView.setNavigationItemSelectedListener(this::onDrawerItemSelected);
        findViewById(R.id.fab_notifications).setOnClickListener(v -> addContent(new NotificationsFragment()));
        // Every back stack change, for example popping a stacked screen, refreshes the title and
        // the checked drawer entry.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateToolbarTitle);
        // A signed-out user gets a count of 0, which hides the notifications button.
        updateBadgeFab(Functions.isUserSignedUp(this) ? GlobalData.prefs.getInt("PREFS_BADGE_COUNT", 0) : 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction("GET_NOTIFICATIONS_COUNT_SUCCESS");
        filter.addAction("FOUND_BEACON_TO_INIT");
        filter.addAction("UPDATE_LOCATION_ACTION_BROADCAST");
        // The receiver is registered with LocalBroadcastManager, so it gets only broadcasts sent
        // inside the app process; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // With a saved state, the fragment manager restores the shown screens, so a first screen
        // is chosen only on a fresh start.
        if (savedInstanceState == null) {
            if (Functions.isUserSignedUp(this)) {
                // Same header, drawer and first screen as LoginFragment.startApp after a login.
                ((TextView) navView.getHeaderView(0).findViewById(R.id.nav_header_txt_title)).setText(GlobalData.personName);
                ((TextView) navView.getHeaderView(0).findViewById(R.id.nav_header_txt_subtitle)).setText(GlobalData.clientName);
                // Runs before the first screen is chosen, so the drawer is unlocked and its
                // entries match the user's permissions.
                setVisibleMenu();
                // Goes through the drawer handler, so the first screen opens exactly as a drawer
                // tap would open it.
                onDrawerItemSelected(navView.getMenu().findItem(getFirstScreen()));
                // Runs after the first screen is shown, so the screen a notification asks for
                // replaces it.
                handleNotificationExtras(getIntent());
            } else {
                switchContent(new LoginFragment(), true);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this newest intent from now on.
        setIntent(intent);
        if (Functions.isUserSignedUp(this))
            handleNotificationExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The count of unseen notifications comes back as GET_NOTIFICATIONS_COUNT_SUCCESS.
        if (Functions.isUserSignedUp(this))
            new WSGetNotifications().getNotifications(this, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // The statics are cleared only while they still point at this activity's views, so a newer
        // instance that has already taken them over keeps them.
        if (progressLayout == findViewById(R.id.layout_progress)) {
            progressLayout = null;
            toolbarProgress = null;
            fabLayout = null;
            txtBadge = null;
        }
    }

    /**
     * The order of LoginFragment.startApp: map, agenda, time tracking, car sharing, contracts map,
     * notifications.
     */
    private int getFirstScreen() {
        // The checks run in a fixed order and the first one that passes wins; the notifications
        // list is the fallback and has no condition.
        if (GlobalData.canAccessMap)
            return R.id.nav_map;
        if (GlobalData.isSalesforcePolicyActive())
            return R.id.nav_salesforce;
        if (GlobalData.clientHasTimeTracking)
            return R.id.nav_time_tracking;
        if (Functions.isFlavorCarSharing())
            return R.id.nav_car_sharing;
        return GlobalData.canAccessMapContracts() ? R.id.nav_contracts_map : R.id.nav_notifications;
    }

    /**
     * A version 2 notification opens the contracts map, a type 1 the fleet map, each only for users
     * who may see it; otherwise the unread notifications are shown when asked.
     */
    private void handleNotificationExtras(Intent intent) {
        // A missing extra gives null. Version is checked before type: a notification with version
        // 2 and type 1 goes to the contracts map when the user may see it, and otherwise falls
        // through to the fleet map when map access allows.
        Notification ntf = intent.hasExtra("notification") ? new Gson().fromJson(intent.getStringExtra("notification"), Notification.class) : null;
        if (ntf != null && ntf.version == 2 && GlobalData.canAccessMapContracts())
            onNotificationContractClicked(ntf);
        else if (ntf != null && ntf.type == 1 && GlobalData.canAccessMap)
            onNotificationClicked(ntf);
        else if (intent.getBooleanExtra("openUnreadNotifications", false))
            addContent(new NotificationsFragment());
    }

    private boolean onDrawerItemSelected(MenuItem item) {
        // The drawer closes first, so the new screen is not left behind it.
        drawerLayout.closeDrawers();
        switch (item.getItemId()) {
            case R.id.nav_map:
                // clearStack true drops any stacked screens, so the screen chosen in the drawer
                // becomes the only one.
                switchContent(new FleetMapFragment(), true);
                break;
            case R.id.nav_realtime_list:
                switchContent(new RealtimeListFragment(this), true);
                break;
            case R.id.nav_salesforce:
                switchContent(GlobalData.clientHasDistributor ? new SalesforceListFragment() : new WeekCalendarFragment(), true);
                break;
            case R.id.nav_time_tracking:
                switchContent(new TimeTrackingFragment(), true);
                break;
            case R.id.nav_car_sharing:
                switchContent(new CarSharingFragment(), true);
                break;
            case R.id.nav_contracts_map:
                switchContent(new ContractsMapFragment(), true);
                break;
            case R.id.nav_notifications:
                switchContent(new NotificationsFragment(), true);
                break;
            case R.id.nav_insert_poi:
                switchContent(new InsertPoiFragment(), true);
                break;
            case R.id.nav_settings:
                // Stacked on the current screen, so the map stays alive for the settings callbacks.
                addContent(new SettingsForm());
                break;
            case R.id.nav_beacons:
                // Beacons open in their own activity, and the content area stays as it was.
                startActivity(new Intent(this, BeaconInventoryActivity.class));
                break;
            case R.id.nav_logout:
                Functions.doLogout(this);
                break;
        }
        // Returning true tells NavigationView to show the tapped item as selected.
        return true;
    }

    /**
     * Drawer entries by the user's role and policies; also unlocks the drawer.
     */
    public void setVisibleMenu() {
        // These rules must stay in line with getFirstScreen, which checks the same conditions to
        // pick the first screen.
        Menu menu = navView.getMenu();
        menu.findItem(R.id.nav_map).setVisible(GlobalData.canAccessMap);
        // The realtime list needs both map access and at least one vehicle.
        menu.findItem(R.id.nav_realtime_list).setVisible(GlobalData.canAccessMap && GlobalData.hasVehicles());
        menu.findItem(R.id.nav_salesforce).setVisible(GlobalData.isSalesforcePolicyActive());
        menu.findItem(R.id.nav_time_tracking).setVisible(GlobalData.clientHasTimeTracking);
        menu.findItem(R.id.nav_car_sharing).setVisible(Functions.isFlavorCarSharing());
        menu.findItem(R.id.nav_contracts_map).setVisible(GlobalData.canAccessMapContracts());
        menu.findItem(R.id.nav_insert_poi).setVisible(GlobalData.isManagePoiPolicyActive());
        menu.findItem(R.id.nav_beacons).setVisible(GlobalData.filterBeacon != null && GlobalData.filterBeacon.size() > 0);
        setNavigationEnabled(true);
    }

    public void setNavigationEnabled(boolean enabled) {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut, even against swipes, while the navigation
        // icon is removed.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (enabled)
            setNavigationIconMenu();
        else
            toolbar.setNavigationIcon(null);
    }

    public void setNavigationIconMenu() {
        navigationClose = false;
        // A new white DrawerArrowDrawable shows the menu icon; clearing navigationClose makes the
        // button open the drawer again.
        DrawerArrowDrawable icon = new DrawerArrowDrawable(this);
        icon.setColor(Color.WHITE);
        toolbar.setNavigationIcon(icon);
    }

    /**
     * In this mode the navigation button closes the fleet map's history instead of opening the drawer.
     */
    public void setNavigationIconClose() {
        navigationClose = true;
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    public void setToolbarTitle(@StringRes int title) {
        setTitle(title);
    }

    public void setToolbarSubtitle(String subtitle) {
        toolbar.setSubtitle(subtitle);
    }

    public static void showProgress(boolean show) {
        // progressLayout is null before any instance has set it and after onDestroy clears it; the
        // call then does nothing.
        if (progressLayout != null)
            progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void showToolbarProgress(boolean show) {
        if (toolbarProgress != null)
            toolbarProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * May be called from any thread (a push message arrives on a worker thread); the button shows
     * only while there are unseen notifications.
     */
    public static void updateBadgeFab(int count) {
        // The statics are copied to locals, so the posted runnable uses the views read now even if
        // onDestroy clears the statics first. post runs the runnable on the UI thread.
        View fab = fabLayout;
        TextView badge = txtBadge;
        if (fab != null)
            fab.post(() -> {
                badge.setText(String.valueOf(count));
                // For example, a count of 0 hides the button, and a count of 4 shows it with the
                // text "4".
                fab.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            });
    }

    public void showSnackBar(@StringRes int message) {
        Snackbar.make(findViewById(R.id.content_frame), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows once the hint on the drawer button; true when it was shown now.
     */
    public boolean checkDrawerMenuTutorial() {
        // The pref is written before the hint is shown, so a failure while showing still counts as
        // shown and the hint is never tried again.
        if (Functions.getBooleanFromPrefs(this, "PREFS_TUTORIAL_DRAWER_MENU"))
            return false;
        Functions.putBooleanInPrefs(this, "PREFS_TUTORIAL_DRAWER_MENU", true);
        try {
            TapTargetView.showFor(this, TapTarget.forToolbarNavigationIcon(toolbar, getString(R.string.fca_tutorial_drawer_title), getString(R.string.fca_tutorial_drawer_hint))
                    .dimColor(R.color.black_overlay)
                    .outerCircleColor(R.color.f2t_dark_red)
                    .targetCircleColor(R.color.f2t_red)
                    .transparentTarget(true)
                    .descriptionTextColor(android.R.color.white)
                    .textColor(android.R.color.white));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //region Content

    public Fragment getCurrentFragment() {
        // For a stacked screen, this gives the most recently added fragment in content_frame, the
        // one on top of the hidden ones.
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Shows the fragment in place of the current one; clearStack first drops the stacked screens.
     */
    public void switchContent(Fragment fragment, boolean clearStack) {
        FragmentManager fm = getSupportFragmentManager();
        // Popping is skipped once the state is saved, because popBackStackImmediate throws at that
        // point; the replace below still commits while allowing state loss.
        if (clearStack && !fm.isStateSaved())
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // commitNow applies the change at once, so updateToolbarTitle below already sees the new
        // fragment.
        fm.beginTransaction().replace(R.id.content_frame, fragment).commitNowAllowingStateLoss();
        // The subtitle belongs to the previous screen.
        toolbar.setSubtitle(null);
        updateToolbarTitle();
    }

    /**
     * Stacks the fragment over the current one, which is only hidden and keeps its state.
     */
    public void addContent(Fragment fragment) {
        Fragment current = getCurrentFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The current screen is hidden rather than removed, so popping this entry shows it again
        // with its state.
        if (current != null)
            transaction.hide(current);
        // addToBackStack lets back, or removeContent, undo exactly this stacking.
        transaction.add(R.id.content_frame, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    public void removeContent() {
        // Pops one stacked screen synchronously; the back stack listener then updates the title.
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * The title of the drawer entry of the screen shown; screens without an entry keep the title.
     */
    private void updateToolbarTitle() {
        Fragment f = getCurrentFragment();
        // Maps the shown fragment's class to its drawer entry, with 0 meaning none; both
        // salesforce screens share nav_salesforce, as in onDrawerItemSelected.
        int id = f instanceof FleetMapFragment ? R.id.nav_map
                : f instanceof RealtimeListFragment ? R.id.nav_realtime_list
                : f instanceof WeekCalendarFragment || f instanceof SalesforceListFragment ? R.id.nav_salesforce
                : f instanceof TimeTrackingFragment ? R.id.nav_time_tracking
                : f instanceof CarSharingFragment ? R.id.nav_car_sharing
                : f instanceof ContractsMapFragment ? R.id.nav_contracts_map
                : f instanceof NotificationsFragment ? R.id.nav_notifications
                : f instanceof InsertPoiFragment ? R.id.nav_insert_poi
                : f instanceof SettingsForm ? R.id.nav_settings : 0;
        // A screen with no entry keeps the current title and checked item; only the login screen
        // is given the app name.
        MenuItem item = id != 0 ? navView.getMenu().findItem(id) : null;
        if (item != null) {
            item.setChecked(true);
            setTitle(item.getTitle());
        } else if (f instanceof LoginFragment) {
            setTitle(R.string.app_name);
        }
    }

    public boolean isInterventionAlertsFragmentVisible() {
        return getCurrentFragment() instanceof InterventionAlertsFragment;
    }

    @Override
    public void onItemClick(Trace obj) {
        switchContent(new FleetMapFragment(obj.getPlate()), true);
    }

    public void onNotificationClicked(Notification ntf) {
        switchContent(new FleetMapFragment(ntf), true);
    }

    public void onNotificationContractClicked(Notification ntf) {
        switchContent(new ContractsMapFragment(ntf), true);
    }

    /**
     * The screen's goBack (onBackPressed in RealtimeListFragment and SettingsForm) handles back
     * first; then a stacked screen is closed, and on the first screen back must be pressed twice.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        Fragment f = getCurrentFragment();
        if (f != null)
            for (String name : new String[]{"goBack", "onBackPressed"})
                try {
                    // Each name must be a public method with no arguments; the first one found
                    // decides. True consumes back. False breaks out of the loop, so a screen whose
                    // goBack returns false goes on to the stack check without onBackPressed being
                    // asked. A missing method throws and the next name is tried.
                    if ((Boolean) f.getClass().getMethod(name).invoke(f))
                        return;
                    break;
                } catch (ReflectiveOperationException ignored) {
                }
        // Stacked screens close one at a time; with none left, pressAgainToExit handles the second
        // press.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            removeContent();
        else
            GlobalData.pressAgainToExit(this);
    }

    //endregion

    //region Settings callbacks

    /**
     * A new label type redraws the fleet map's pins; the position switch starts or stops the
     * location updates (kept while the position is being recorded), and off takes the user's pin
     * off the fleet maps.
     */
    public void settingChangedCallback(boolean enabled, boolean labelChanged) {
        // Only one branch runs, so a label change never starts or stops location updates.
        if (labelChanged)
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_REFRESH_PUSHPINS"));
        else if (enabled)
            ((GlobalData) getApplication()).startLocationUpdates(this);
        else {
            // Updates keep running while GlobalData.registerLocation is set, even with the switch
            // off.
            if (!GlobalData.registerLocation)
                ((GlobalData) getApplication()).stopLocationUpdates(this);
            // Every FleetMapFragment in the manager is updated, including one hidden under a
            // stacked screen.
            for (Fragment f : getSupportFragmentManager().getFragments())
                if (f instanceof FleetMapFragment)
                    ((FleetMapFragment) f).removeUserLocationPushpin();
        }
    }

    public void settingChangedTrafficCallback(boolean visible) {
        // A failure on one map is ignored, so the remaining maps are still toggled.
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f instanceof FleetMapFragment)
                try {
                    ((FleetMapFragment) f).toggleTraffic(visible);
                } catch (Exception ignored) {
                }
    }

    //endregion

    //region Location request

    /**
     * Takes a fix (the last one if it is recent), lets the user choose among its addresses and
     * hands the choice to the screen that asked: DetailsFragment, InsertPoiFragment, or the
     * salesforce bottom sheet when selectedPoi is set.
     */
    public void requestLocation() {
        // If the last fix is still valid by isLastLocationStillValid(30000), it is used at once
        // and no updates are started.
        if (GlobalData.isLastLocationStillValid(30000)) {
            chooseAddress(GlobalData.mCurrentLocation);
            return;
        }
        // This flag links the request with the receiver's UPDATE_LOCATION_ACTION_BROADCAST branch
        // and the timeout below. Whichever sees it set first clears it, so only one of them
        // answers.
        GlobalData.waitingForGPS = true;
        showProgress(true);
        ((GlobalData) getApplication()).startLocationUpdates(this);
        // postDelayed counts in milliseconds, so the wait is 30 seconds; if no fix arrives by
        // then, the request is cancelled.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (GlobalData.waitingForGPS) {
                GlobalData.waitingForGPS = false;
                showProgress(false);
                Toast.makeText(this, R.string.no_position_found, Toast.LENGTH_LONG).show();
                addressCancel();
            }
        }, 30000);
    }

    /**
     * Cancelling the choice keeps the bare position for the San Martino client and drops the
     * request for everyone else.
     */
    private void chooseAddress(android.location.Location location) {
        // keepPosition decides both fallbacks below: the one for no addresses and the one for a
        // cancelled dialog.
        boolean keepPosition = Constants.CLIENT_SANMARTINO.equals(GlobalData.clientCode);
        List<Address> addresses = new ArrayList<>();
        try {
            // Asks for up to five addresses; a geocoder failure leaves the list empty, which is
            // handled the same way as no results.
            addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 5);
        } catch (Exception ignored) {
        }
        if (addresses == null || addresses.isEmpty()) {
            if (keepPosition) {
                addressSkipped(location);
            } else {
                Toast.makeText(this, R.string.unknown_address, Toast.LENGTH_SHORT).show();
                addressCancel();
            }
            return;
        }
        final List<Address> choices = addresses;
        String[] items = new String[choices.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = choices.get(i).getAddressLine(0) != null ? choices.get(i).getAddressLine(0) : choices.get(i).getLatitude() + ", " + choices.get(i).getLongitude();
        // The negative button calls cancel, so both that button and back reach the cancel
        // listener, the one place that applies keepPosition.
        new MaterialDialog.Builder(this)
                .title(R.string.choose_address)
                .items(items)
                .itemsCallback((dialog, itemView, which, text) -> addressSelected(choices.get(which), text.toString()))
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.cancel())
                .cancelListener(dialog -> {
                    if (keepPosition)
                        addressSkipped(location);
                    else
                        addressCancel();
                })
                .show();
    }

    private void addressSelected(Address address, String text) {
        // The shown screen gets the address first; selectedPoi counts only when neither screen is
        // shown, and it is cleared in every case so a later request cannot reuse it.
        Fragment f = getCurrentFragment();
        if (f instanceof DetailsFragment)
            ((DetailsFragment) f).addressSelected(address, text);
        else if (f instanceof InsertPoiFragment)
            ((InsertPoiFragment) f).addressSelected(address, text);
        else if (selectedPoi != null)
            Functions.addressSelected(this, address);
        selectedPoi = null;
    }

    private void addressSkipped(android.location.Location location) {
        // Same routing as addressSelected, except that InsertPoiFragment has no skip handling and
        // gets a cancel instead.
        Fragment f = getCurrentFragment();
        if (f instanceof DetailsFragment)
            ((DetailsFragment) f).addressSkippedSanMartino(location);
        else if (f instanceof InsertPoiFragment)
            ((InsertPoiFragment) f).addressCancel();
        else if (selectedPoi != null)
            Functions.addressSkippedSanMartino(this, location);
        selectedPoi = null;
    }

    private void addressCancel() {
        // Also reached from the timeout in requestLocation; with no listening screen and no
        // selectedPoi, nothing is called.
        Fragment f = getCurrentFragment();
        if (f instanceof DetailsFragment)
            ((DetailsFragment) f).addressCancel();
        else if (f instanceof InsertPoiFragment)
            ((InsertPoiFragment) f).addressCancel();
        else if (selectedPoi != null)
            Functions.updateFailed();
        selectedPoi = null;
    }

    //endregion

    //region Results

    /**
     * The route date picker of Functions.showRadioButtonDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 33) {
            // The picker opens on today's date; onPrepareDialog narrows its range before each
            // showing.
            Calendar c = Calendar.getInstance();
            return new DatePickerDialog(this, (view, year, month, day) -> {
                Calendar date = Calendar.getInstance();
                // set changes only year, month and day, so the current time of day stays in the
                // Date passed on.
                date.set(year, month, day);
                Functions.getSalesforcesByDate(this, date.getTime());
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        return super.onCreateDialog(id);
    }

    /** The route date picker offers only the loaded period, the visits getSalesforcesByDate reads. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Without GlobalData.mInterval, the picker keeps whatever limits it already has.
        if (id == 33 && GlobalData.mInterval != null) {
            ((DatePickerDialog) dialog).getDatePicker().setMinDate(GlobalData.mInterval.start.getTimeInMillis());
            ((DatePickerDialog) dialog).getDatePicker().setMaxDate(GlobalData.mInterval.end.getTimeInMillis());
        }
    }

    /**
     * Screens start pickers through this activity, so the result goes to the screen shown and, as
     * ON_ACTIVITY_RESULT, to the dialogs listening. The car sharing terminal's photo (256) and
     * documents (1024) are uploaded here, for the reservation it stored in GlobalData.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment f = getCurrentFragment();
        // The shown fragment gets the result directly, because screens launch their pickers
        // through this activity.
        if (f != null)
            f.onActivityResult(requestCode, resultCode, data);
        // Listeners must read the request code under the key "requestCOde", spelled exactly as
        // here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ON_ACTIVITY_RESULT")
                .putExtra("resultCode", resultCode)
                .putExtra("requestCOde", requestCode));

        // An upload needs an OK result, the car sharing list on screen, and one of the two
        // attachment request codes.
        if (resultCode == RESULT_OK && f instanceof CarSharingFragment && (requestCode == 256 || requestCode == 1024))
            uploadVehicleAttachments(requestCode, data);
        // Back from the location settings: the updates are asked again.
        if ((requestCode == GlobalData.REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK) || requestCode == 5) {
            ((GlobalData) getApplication()).stopLocationUpdates(this);
            ((GlobalData) getApplication()).startLocationUpdates(this);
        }
    }

    private void uploadVehicleAttachments(int requestCode, Intent data) {
        List<VehicleAttachment> attachments = new ArrayList<>();
        // Code 256 sends the single photo at GlobalData.currentPhotoPath. The other code reads the
        // documents from data: several through ClipData, or one through getData.
        if (requestCode == 256) {
            attachments.add(new VehicleAttachment("vehicleCarSharing", new File(GlobalData.currentPhotoPath).getName(), GlobalData.personCode, new Date(),
                    GlobalData.vehicleIDclicked, Functions.getBase64FromPath(GlobalData.currentPhotoPath), null));
        } else if (data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clipData = data.getClipData();
            if (clipData != null)
                for (int i = 0; i < clipData.getItemCount(); i++)
                    uris.add(clipData.getItemAt(i).getUri());
            else if (data.getData() != null)
                uris.add(data.getData());
            for (Uri uri : uris)
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Copies the stream in 8192-byte chunks until read returns -1 at its end.
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                    attachments.add(new VehicleAttachment("vehicleCarSharing", DocumentFile.fromSingleUri(this, uri).getName(), GlobalData.personCode, new Date(),
                            GlobalData.vehicleIDclicked, android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.DEFAULT), null));
                } catch (Exception ignored) {
                }
        }
        // Nothing is sent when no document was picked or every one failed.
        if (attachments.size() > 0)
            new WSInsertVehicleAttachment().sendAttach(this, attachments);
    }

    /**
     * Screens ask for permissions through this activity, so the answer goes to the screen shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded because screens ask for permissions through this activity.
        Fragment f = getCurrentFragment();
        if (f != null)
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //endregion
}
