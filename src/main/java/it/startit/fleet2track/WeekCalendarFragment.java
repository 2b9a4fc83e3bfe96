/*
 * Shows the user's scheduled salesforce visits as coloured events in a WeekView calendar and lets
 * the user choose a route, leave it, or change its plate from the toolbar menu. Web service
 * classes do the fetching and report back through local broadcasts, which the receiver turns into
 * follow-up requests, a rebuilt event list, menu visibility changes and a toolbar subtitle.
 * Visits, routes and the loaded date interval live in static GlobalData fields shared with those
 * classes. A scroll listener asks for more visits when the first visible day leaves the loaded
 * interval. It detaches itself on each callback and is attached again once the data or a failure
 * has been handled.
 */
package it.startit.fleet2track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import it.startit.fleet2track.beans.Salesforce;
import it.startit.fleet2track.beans.SalesforceRoute;
import it.startit.fleet2track.datasources.WSAssignRoute;
import it.startit.fleet2track.datasources.WSGetPlates;
import it.startit.fleet2track.datasources.WSGetSalesforceRoutes;
import it.startit.fleet2track.datasources.WSGetSalesforces;
import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Acts as the WeekView month loader and its click and long-press handler. It keeps its instance
 * across configuration changes, so its fields outlive the views it creates.
 */
public class WeekCalendarFragment extends Fragment implements MonthLoader.MonthChangeListener, WeekView.EventClickListener, WeekView.EventLongPressListener {
    /**
     * Set on every onCreateView; the cast requires the hosting activity to be a
     * FragmentChangeActivity, otherwise it throws ClassCastException.
     */
    private FragmentChangeActivity parent;
    private WeekView mWeekView;
    // Salesforces is in GlobalData
    List<WeekViewEvent> events;

    /**
     * Stays null until onCreateOptionsMenu runs; refresh and the broadcast receiver read it to
     * show or hide the route actions.
     */
    private Menu menu;

    public WeekCalendarFragment() {
        // With a retained instance, a rotation recreates only the view and not the fragment, so
        // onCreateView can run several times on the same object while onDestroy does not.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = (FragmentChangeActivity) getActivity();

        setHasOptionsMenu(true);

        // Lets the screen follow the sensor, because the number of visible days and the start date
        // both depend on orientation.
        parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        View view = inflater.inflate(R.layout.fragment_week_calendar, container, false);

        // Get a reference for the week view in the layout.
        mWeekView = view.findViewById(R.id.weekView);

        // Set an action when any event is clicked.
        mWeekView.setOnEventClickListener(this);

        // Set long press listener for events.
        mWeekView.setEventLongPressListener(this);

        // Set number of days days to show based on orientation
        setNumberOfVisibleDays();

        // Set the date time interpreter
        setupDateTimeInterpreter(false);

        // init events
        events = new ArrayList<>();

        // Construct events list if it is already initialized
        if (GlobalData.mInterval != null && GlobalData.mSalesforces.size() > 0) {
            // Events can be built at once when an earlier load filled GlobalData;
            // constructEventsList also attaches the scroll listener when it ends.
            constructEventsList();
        } else {
            // Events not loaded yet: the scroll listener requests them
            mWeekView.setScrollListener(mScrollListener);
        }

        // Go to today's date (last Monday in landscape)
        mWeekView.post(() -> {
            // Set the current date to allow correct display regardless of orientation
            Calendar date = Calendar.getInstance();
            // A 7-day landscape view starts on the Monday that Functions.getLastMonday returns, so
            // the whole week lines up; portrait starts on today.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                date = Functions.getLastMonday();
            } else {
                LocalDate d = new DateTime().toLocalDate();
                // Joda months run 1 to 12 but Calendar months run 0 to 11, so March (3) becomes 2.
                date.set(d.getYear(), d.getMonthOfYear() - 1, d.getDayOfMonth());
            }

            // Posted to the view's queue so the jump happens after the WeekView has been laid out.
            mWeekView.goToDate(date);
        });

        // Set WeekView listener to load events
        mWeekView.setMonthChangeListener(this);

        // Go to current hour
        mWeekView.post(() -> {
            // Scrolls vertically to the current hour, for example 14 at 14:35; minutes are
            // ignored.
            int todayTopOffset = new DateTime().getHourOfDay();
            mWeekView.goToHour(todayTopOffset);
        });

        // Register broadcast receiver for getting salesforces
        IntentFilter intentFilter = new IntentFilter();
        // These action strings must match the ones the web service classes broadcast; each one has
        // its own branch in mReceiver.
        intentFilter.addAction("get_salesforces_success");
        intentFilter.addAction("get_salesforces_failed");
        intentFilter.addAction("GET_SALESFORCE_ROUTES_SUCCESS");
        intentFilter.addAction("GET_SALESFORCE_ROUTES_FAILED");
        intentFilter.addAction("GET_PLATES_FAILED");
        intentFilter.addAction("ASSIGN_ROUTE_LEAVE_FAILED");
        intentFilter.addAction("ASSIGN_ROUTE_LEAVE_SUCCESS");
        intentFilter.addAction("ASSIGN_ROUTE_SET_SUCCESS");
        intentFilter.addAction("ASSIGN_ROUTE_SET_FAILED");
        intentFilter.addAction("CHANGE_PLATE_ROUTE_SUCCESS");
        intentFilter.addAction("CHANGE_PLATE_ROUTE_FAILED");
        // Unregistering first keeps a retained fragment from getting two registrations when
        // onCreateView runs again after a rotation.
        LocalBroadcastManager.getInstance(parent).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(parent).registerReceiver(mReceiver, intentFilter);

        // Get plates
        new WSGetPlates().getPlates(parent);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear the menu
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared before inflating so that items already present are not shown twice
        // when the menu is rebuilt.
        menu.clear();
        this.menu = menu;

        inflater.inflate(R.menu.menu_agenda, menu);

        // When the toolbar tutorial starts, the drawer tutorial is started later from its sequence
        // listener; otherwise it is started here.
        if (!checkToolbarTutorial()) {
            parent.checkDrawerMenuTutorial();
        }
    }

    public void getSalesforce(){
        // Passes the same kind of arguments as the scroll listener's first load: not backwards,
        // today as the day, initial load and current day both true.
        new WSGetSalesforces().getSalesforces(parent, false, Calendar.getInstance(), true, true);
    }

    public boolean checkToolbarTutorial() {
        // The preference is written before the tutorial is shown, so it appears at most once even
        // if start fails.
        if (!Functions.getBooleanFromPrefs(GlobalData.prefs, "PREFS_TUTORIAL_SALESFORCE_TOOLBAR")) {
            Functions.putBooleanInPrefs(parent, "PREFS_TUTORIAL_SALESFORCE_TOOLBAR", true);

            Handler handler = new Handler(Looper.getMainLooper());
            // Runs 300 ms later on the main looper; any exception from building or starting the
            // sequence is logged and dropped.
            handler.postDelayed(() -> {
                try {
                    getToolbarMenuTutorial().start();
                } catch (Exception e) {
                    Log.e("", e.toString());
                }
            }, 300);

            return true;
        } else {
            return false;
        }
    }

    private TapTargetSequence getToolbarMenuTutorial() {
        List<TapTarget> targetList = new ArrayList<>();
        // One target, the daily route toolbar item. The sequence cannot be dismissed by tapping
        // outside because cancelable is false.
        targetList.add(TapTarget.forToolbarMenuItem(parent.getToolbar(), R.id.action_daily_route, getString(R.string.daily_route), getString(R.string.daily_route_hint))
                .dimColor(R.color.black_overlay)
                .outerCircleColor(R.color.f2t_dark_red)
                .targetCircleColor(R.color.f2t_red)
                .cancelable(false)
                .transparentTarget(true)
                .descriptionTextColor(android.R.color.white)
                .textColor(android.R.color.white)
                .id(0));

        return new TapTargetSequence(parent)
                .targets(targetList)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        parent.checkDrawerMenuTutorial();
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        // After a cancel, salesforces are fetched only when
                        // checkDrawerMenuTutorial returns false.
                        if (!parent.checkDrawerMenuTutorial())
                            getSalesforce();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the five handled ids and false otherwise, so other handlers can process
        // the item.
        int id = item.getItemId();

        if (id == R.id.action_daily_route) {
            Functions.showRadioButtonDialog(parent);
            return true;
        } else if (id == R.id.action_choose_salesforce_route) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            // The route choice dialog is reached by a chain of calls. refresh requests
            // salesforces; the success broadcast requests routes with the for-change extra; the
            // routes broadcast then opens the dialog if the user has no unfinished route and one
            // is available.
            refresh(true);
            return true;
        } else if (id == R.id.action_leave_salesforce_route) {
            // The first route that is the user's own and not finished is the one left. If no such
            // route exists, or the list is null, confirming sends nothing.
            MaterialDialog.SingleButtonCallback positiveAction = (dialog, which) -> {
                dialog.dismiss();

                // Leave the current route
                if (GlobalData.mSalesforceRoutes != null && GlobalData.mSalesforceRoutes.stream().anyMatch(x -> x.isMine() && !x.isFinish()))
                    new WSAssignRoute().leave(parent, GlobalData.mSalesforceRoutes.stream().filter(x -> x.isMine() && !x.isFinish()).findFirst().get().getCode());
            };

            Functions.showDialog(parent, R.string.leave_salesforce_route, R.string.confirm_leave_salesforce_route, R.string.conferma, positiveAction, R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            return true;
        } else if (id == R.id.action_change_plate_salesforce_route) {
            Functions.showRouteChoiceDialogChangePlate(getContext());
            return true;
        } else if (id == R.id.action_refresh) {
            // Refresh routes
            refresh();
            return true;
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the day count is updated here; the retained fragment's event list stays as it is.
        setNumberOfVisibleDays();
    }

    private void refresh(){
        refresh(true);
    }

    /**
     * Starts a new salesforce download and syncs the menu with the route list currently held in
     * GlobalData. When the user holds an unfinished route, leave and change plate are shown,
     * choose is hidden, and the subtitle shows that route. Otherwise only choose is shown and the
     * subtitle is cleared. The menu part is skipped when the menu has exactly one item or there
     * are no routes. notifyDatasetChanged makes WeekView call onMonthChange again.
     */
    private void refresh(boolean showDialog) {
        // Send get salesforces request
        new WSGetSalesforces().refreshSalesforces(parent, true, showDialog);

        // Check if we need to modify menu action buttons visibility
        if (menu.size() != 1 && GlobalData.mSalesforceRoutes != null && GlobalData.mSalesforceRoutes.size() > 0) {
            boolean unfinished = GlobalData.mSalesforceRoutes.stream().anyMatch(x -> x.isMine() && !x.isFinish());
            if (unfinished) {
                menu.findItem(R.id.action_leave_salesforce_route).setVisible(true);
                menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(true);
                menu.findItem(R.id.action_choose_salesforce_route).setVisible(false);

                if(GlobalData.mSalesforceRoutes.stream().anyMatch(x -> x.isMine() && !x.isFinish()))
                    parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.mSalesforceRoutes.stream().filter(x -> x.isMine() && !x.isFinish()).findFirst().get().getFullDescription()));
                else
                    parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.getMySalesforceRoute().getFullDescription()));
            } else {
                menu.findItem(R.id.action_choose_salesforce_route).setVisible(true);
                menu.findItem(R.id.action_leave_salesforce_route).setVisible(false);
                menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(false);

                parent.setToolbarSubtitle(null);
            }
        }

        mWeekView.notifyDatasetChanged();
    }

    /* GESTIRE RICEZIONE BROADCAST */
    // Broadcast receiver for salesforce, route and plate results
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if(intent.getAction().equals("get_salesforces_success")) {
                    // Routes are cleared before the new request so that later checks do not read
                    // routes belonging to the previous salesforce list.
                    GlobalData.mSalesforceRoutes = null;

                    // A broadcast without the extra counts as a change request and can lead to the
                    // route choice dialog.
                    boolean forChange = intent.getBooleanExtra("EXTRA_FOR_CHANGE", true);
                    new WSGetSalesforceRoutes().getRoutes(parent, false, false, true, forChange);

                    constructEventsList();
                } else if(intent.getAction().equals("get_salesforces_failed")) {
                    // The scroll listener removed itself before the request, so it must be
                    // attached again here or scrolling would never load data again.
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.download_failed));

                    // I allow the user to go forward to the next date
                    mWeekView.setScrollListener(mScrollListener);
                } else if (intent.getAction().equals("GET_SALESFORCE_ROUTES_SUCCESS")) {

                    // Runs only with more than one menu item and a non-empty route list; otherwise
                    // the broadcast leaves the menu untouched.
                    if (menu.size() > 1 && GlobalData.mSalesforceRoutes != null && GlobalData.mSalesforceRoutes.size() > 0) {
                        // If exists mine route, show the corresponding button otherwise show the button for choosing route
                        boolean unfinished = false;
                        if (GlobalData.mSalesforceRoutes.stream().anyMatch(x -> x.isMine() && !x.isFinish())) {
                            unfinished = true;
                        }

                        if (unfinished){
                            menu.findItem(R.id.action_leave_salesforce_route).setVisible(true);
                            menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(true);
                            menu.findItem(R.id.action_choose_salesforce_route).setVisible(false);

                            if(GlobalData.mSalesforceRoutes.stream().anyMatch(x -> x.isMine() && !x.isFinish()))
                                parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.mSalesforceRoutes.stream().filter(x -> x.isMine() && !x.isFinish()).findFirst().get().getFullDescription()));
                            else
                                parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.getMySalesforceRoute().getFullDescription()));
                        } else {
                            if (menu.size() != 0) {
                                menu.findItem(R.id.action_choose_salesforce_route).setVisible(true);
                                menu.findItem(R.id.action_leave_salesforce_route).setVisible(false);
                                menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(false);

                                boolean forChange = intent.getBooleanExtra("EXTRA_FOR_CHANGE", true);
                                boolean askConfirmation = intent.getBooleanExtra("EXTRA_ASK_CONFIRMATION", false);

                                // The choice dialog opens only for change requests and only when
                                // at least one route reports isAvailable.
                                if(forChange) {
                                    boolean anyAvailable = GlobalData.mSalesforceRoutes.stream().anyMatch(SalesforceRoute::isAvailable);

                                    if(anyAvailable)
                                        Functions.showRouteChoiceDialog(parent, askConfirmation);
                                }

                                parent.setToolbarSubtitle(null);
                            }
                        }
                    }
                } else if(intent.getAction().equals("GET_SALESFORCE_ROUTES_FAILED")){
                    // Broadcasts flagged with ask-confirmation fail silently here. The retry
                    // passes false as the last argument, so a successful retry does not pass on
                    // the for-change flag.
                    boolean askConfirmation = intent.getBooleanExtra("EXTRA_ASK_CONFIRMATION", false);

                    if(!askConfirmation) {
                        MaterialDialog.SingleButtonCallback positiveAction = (dialog, which) -> {
                            dialog.dismiss();

                            // Get routes
                            new WSGetSalesforceRoutes().getRoutes(parent, false, false, true, false);
                        };

                        Functions.showDialog(parent, R.string.unexpected_error, R.string.get_salesforce_route_failed, R.string.retry, positiveAction, R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                        });
                    }
                } else if (intent.getAction().equals("GET_PLATES_FAILED")) {
                    // Retrying requests the plates again; cancel only closes the dialog.
                    MaterialDialog.SingleButtonCallback positiveAction = (dialog, which) -> {
                        dialog.dismiss();
                        new WSGetPlates().getPlates(parent);
                    };

                    Functions.showDialog(parent, R.string.unexpected_error, R.string.get_salesforce_route_failed, R.string.retry, positiveAction, R.string.cancel, (dialog, which) -> {
                        dialog.dismiss();
                    });
                } else if (intent.getAction().equals("ASSIGN_ROUTE_SET_SUCCESS")) {
                    // Get plates
                    new WSGetPlates().getPlates(parent);

                    // Alert user
                    parent.showSnackBar(R.string.assign_salesforce_route_success);

                    // After a route is assigned the user holds one, so leave and change plate are
                    // shown and choose is hidden; the plate list is requested again too.
                    menu.findItem(R.id.action_leave_salesforce_route).setVisible(true);
                    menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(true);
                    menu.findItem(R.id.action_choose_salesforce_route).setVisible(false);

                    refresh();

                    // The subtitle comes from the first own unfinished route when there is one,
                    // and from GlobalData.getMySalesforceRoute otherwise. requireNonNull throws if
                    // that description is null.
                    if(GlobalData.mSalesforceRoutes.stream().anyMatch(x -> x.isMine() && !x.isFinish()))
                        parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.mSalesforceRoutes.stream().filter(x -> x.isMine() && !x.isFinish()).findFirst().get().getFullDescription()));
                    else
                        parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.getMySalesforceRoute().getFullDescription()));

                    Functions.dismissRouteChoiceDialog();
                } else if (intent.getAction().equals("ASSIGN_ROUTE_SET_FAILED")) {
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.assign_salesforce_route_failed));
                    // The choice dialog stays open and is told to update, so the user can choose
                    // again.
                    Functions.notifyChangesRouteChoiceDialog();
                } else if (intent.getAction().equals("ASSIGN_ROUTE_LEAVE_SUCCESS")) {
                    // Routes are cleared and refreshed without a progress dialog, and the menu
                    // returns to the choose-only state.
                    GlobalData.mSalesforceRoutes = null;

                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.leave_salesforce_route_success));

                    menu.findItem(R.id.action_leave_salesforce_route).setVisible(false);
                    menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(false);
                    menu.findItem(R.id.action_choose_salesforce_route).setVisible(true);

                    refresh(false);

                    parent.setToolbarSubtitle(null);
                } else if (intent.getAction().equals("ASSIGN_ROUTE_LEAVE_FAILED")) {
                    // Even on failure the cached routes are dropped and everything is reloaded, so
                    // the menu matches the server again.
                    GlobalData.mSalesforceRoutes = null;

                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.leave_salesforce_route_failed));

                    refresh();
                } else if (intent.getAction().equals("CHANGE_PLATE_ROUTE_SUCCESS")) {
                    // Alert user
                    parent.showSnackBar(R.string.change_plate_salesforce_route_success);

                    if(GlobalData.mSalesforceRoutes.stream().anyMatch(x -> x.isMine() && !x.isFinish()))
                        parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.mSalesforceRoutes.stream().filter(x -> x.isMine() && !x.isFinish()).findFirst().get().getFullDescription()));
                    else
                        parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.getMySalesforceRoute().getFullDescription()));

                    Functions.dismissRouteChoiceDialog();
                } else if (intent.getAction().equals("CHANGE_PLATE_ROUTE_FAILED")) {
                    // As with a failed assignment, the choice dialog stays open and is updated
                    // rather than closed.
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.change_plate_salesforce_route_failed));
                    Functions.notifyChangesRouteChoiceDialog();
                }
            }
        }
    };
    /* END: GESTIRE RICEZIONE BROADCAST */


    /**********************
     * Functional methods
     **********************/

    /**
     * Set number of visible days for the view based on its orientation
     */
    private void setNumberOfVisibleDays(){
        // Landscape shows a full 7-day week; portrait and any other orientation show 3 days.
        mWeekView.setNumberOfVisibleDays(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 7 : 3);
    }

    /**
     * WeekView ScrollListener for requesting new events
     */
    private final WeekView.ScrollListener mScrollListener = new WeekView.ScrollListener() {

        @Override
        public void onFirstVisibleDayChanged(final Calendar newFirstVisibleDay, final Calendar oldFirstVisibleDay) {
            // Removing the listener first ensures that one scroll triggers at most one download;
            // it is attached again by constructEventsList, the failure branch, or the else branch
            // below.
            mWeekView.setScrollListener(null);

            // A download happens on the first callback, when the old day is null, or when the new
            // first day is outside the loaded interval.
            if(oldFirstVisibleDay == null || notInRange(newFirstVisibleDay)){
                // Send request to get salesforces
                boolean before = oldFirstVisibleDay != null && newFirstVisibleDay.before(oldFirstVisibleDay);
                boolean isCurrentDay = newFirstVisibleDay == Calendar.getInstance();
                if(newFirstVisibleDay != Calendar.getInstance() && oldFirstVisibleDay == null)
                    isCurrentDay = true;

                // The third argument is true only for the first callback.
                new WSGetSalesforces().getSalesforces(parent, before, newFirstVisibleDay, oldFirstVisibleDay == null, isCurrentDay);
            } else {
                // I allow the user to go forward in the calendar
                mWeekView.setScrollListener(mScrollListener);
            }
        }
    };

    // return if the new calendar day is outside the loaded date range
    private boolean notInRange(final Calendar newDate){
        // A null interval counts as out of range. A day equal to the interval's start or end is in
        // range, because after and before are strict.
        return GlobalData.mInterval == null || newDate.after(GlobalData.mInterval.end) || newDate.before(GlobalData.mInterval.start);
    }

    @Override
    public void onDestroy() {
        // Because the instance is retained, this runs only when the fragment is really destroyed,
        // not on rotation, so the receiver lives across view recreations.
        super.onDestroy();

        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(parent).unregisterReceiver(mReceiver);
    }

    /**
     * Set up a date time interpreter which will show short date values when in week view and long date values otherwise.
     *
     * @param shortDate True if the date values should be short.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat(" dd/MM", Locale.getDefault());

                // Gives the upper-cased weekday abbreviation, or just its first letter when
                // shortDate is set, then a space and two-digit day and month separated by a slash.
                return (shortDate ? String.valueOf(weekday.charAt(0)) : weekday).toUpperCase(Locale.ITALIAN) + format.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Hours are not zero-padded, so 9 becomes "9:00".
                return hour + ":00";
            }
        });
    }

    /**
     * Construct the events list
     */
    private void constructEventsList() {
        // Fetch salesforces
        if (GlobalData.mSalesforces != null) {
            // A fresh list replaces the old one, so visits missing from the new download disappear
            // from the calendar.
            events = new ArrayList<>();

            for (int i = 0; i < GlobalData.mSalesforces.size(); i++) {
                Salesforce s = GlobalData.mSalesforces.get(i);

                // Event start from the salesforce todo date
                Calendar startTime = Calendar.getInstance();
                startTime.set(Calendar.MINUTE, Integer.parseInt(Constants.MINUTES_FORMAT.format(s.getTodo())));
                startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(Constants.HOURS_FORMAT.format(s.getTodo())));
                startTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(Constants.DAY_OF_MONTH_FORMAT.format(s.getTodo())));
                startTime.set(Calendar.MONTH, Integer.parseInt(Constants.MONTH_FORMAT.format(s.getTodo()))-1); // Calendar starts from 0 to 11 months
                startTime.set(Calendar.YEAR, Integer.parseInt(Constants.YEAR_FORMAT.format(s.getTodo())));

                Calendar endTime = (Calendar) startTime.clone();
                // Events last at least 15 minutes: a duration of 5 gives 15 and 40 gives 40, and
                // zero or negative durations also give 15.
                endTime.add(Calendar.MINUTE, Math.max(s.getDuration(), 15));

                // Description starts with a new line
                StringBuilder description = new StringBuilder("\n");

                // The route description goes in parentheses on its own line only when the visit
                // has a non-empty route code.
                if (s.getRouteCode() != null && !s.getRouteCode().isEmpty())
                    description.append("(").append(s.getRouteDescription()).append(")\n");

                if (s.getPoi() != null)
                    description.append(s.getPoi().address);
                // The title is the point's name or "-" when there is no point; the constructor id
                // of 1 is replaced just below.
                WeekViewEvent event = new WeekViewEvent(1, s.getPoi() != null ? s.getPoi().name : "-", description.toString(), startTime, endTime);

                event.setColor(getResources().getColor(s.getColor()));
                // The id is the visit's index in GlobalData.mSalesforces, and onEventClick passes
                // it on as that index, so it is valid only while that list is unchanged.
                event.setId(i);

                events.add(event);
            }

            mWeekView.notifyDatasetChanged();
        }
        // Runs even when mSalesforces is null, so scrolling can still start a download.
        mWeekView.setScrollListener(mScrollListener);
    }

    /**
     * Returns the events that fall in the requested month
     */
    @Override
    public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        // Populate the week view using these events
        List<WeekViewEvent> matchedEvents = new ArrayList<>();

        // WeekView asks month by month with 1-based months and shows only what is returned here;
        // events must already be in the list.
        for (WeekViewEvent event : events) {
            if (eventMatches(event, newYear, newMonth)) {
                matchedEvents.add(event);
            }
        }

        return matchedEvents;
    }

    /**
     * Returns true if the event matches the specified year and month.
     *
     * @param event     The event to check for.
     * @param year      The year.
     * @param month     The month.
     */
    private boolean eventMatches(WeekViewEvent event, int year, int month) {
        // Subtracting one maps WeekView's 1-based month to Calendar's 0-based one, so April (4)
        // matches MONTH 3. An event that crosses midnight at a month's end matches both months.
        return (event.getStartTime().get(Calendar.YEAR) == year && event.getStartTime().get(Calendar.MONTH) == month - 1) || (event.getEndTime().get(Calendar.YEAR) == year && event.getEndTime().get(Calendar.MONTH) == month - 1);
    }

    /**
     * Callbacks for <code>WeekView</code> click events
     */
    @Override
    public void onEventClick(final WeekViewEvent event, RectF eventRect) {
        // The id cast back to int is the visit index set in constructEventsList.
        Functions.showBottomSheet(parent, (int) event.getId());
    }

    /**
     * Closes the bottom sheet if it is showing; returns true if it was closed
     */
    public boolean goBack() {
        // Returns true only when the bottom sheet was showing and has been closed, so the caller
        // knows the back action was used.
        if (Functions.dialog != null && Functions.dialog.isShowing()) {
            Functions.dismissBottomSheet();
            return true;
        } else
            return false;
    }

    /**
     * Registered as the long-press listener, but long presses do nothing.
     */
    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
    }
}
