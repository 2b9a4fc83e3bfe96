/*
 * Drives a daily time-tracking screen that lists today's work shifts from
 * GlobalData.mDailyWorkShifts and lets the user start, stop, cancel or annotate a shift and record
 * a lunch break, each through its own web-service class. Every call reports back only through
 * local broadcasts, which the receiver turns into a list reload, a toast or a warning dialog; the
 * list's cards also send REQUEST_* broadcasts that open confirmation dialogs here. Starting,
 * stopping and adding lunch need GlobalData.mCurrentLocation; while it is null the request is
 * parked in a pending flag and replayed when the location-update broadcast arrives. The progress
 * indicator is hidden only once both the vehicle list and the shift list have been reported as
 * loaded.
 */
package it.startit.fleet2track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.annimon.stream.Stream;

import it.startit.fleet2track.beans.WorkShift;
import it.startit.fleet2track.datasources.WSAddLunchTime;
import it.startit.fleet2track.datasources.WSCancelWorkShift;
import it.startit.fleet2track.datasources.WSEditWorkShiftNotes;
import it.startit.fleet2track.datasources.WSGetDailyWorkShifts;
import it.startit.fleet2track.datasources.WSGetVehicles;
import it.startit.fleet2track.datasources.WSStartWorkShift;
import it.startit.fleet2track.datasources.WSStopWorkShift;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;
import it.startit.fleet2track.util.TimeTrackingCardAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static it.startit.fleet2track.util.GlobalData.mCurrentLocation;
import static it.startit.fleet2track.util.GlobalData.mDailyWorkShifts;
import static it.startit.fleet2track.util.GlobalData.mVehicles;

public class TimeTrackingFragment extends Fragment {

    /**
     * Set from getActivity() in onCreateView and used as the Context for every web-service call,
     * dialog, toast and broadcast-manager lookup.
     */
    private FragmentChangeActivity parent;
    private ListView listView;
    /**
     * The single dispatch point for all results; an action tested here is delivered only if
     * onCreateView also adds it to the IntentFilter.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("SUCCESS_GET_DAILY_WORKSHIFTS")) {
                    setupView();
                } else if (intent.getAction().equals("GET_DAILY_WORKSHIFTS_FAILED")) {
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.unknown_error_generic));
                } else if (intent.getAction().equals("SUCCESS_START_WORKSHIFT")) {
                    // Each successful change re-fetches the whole day's list instead of patching
                    // the adapter; the SUCCESS_GET_DAILY_WORKSHIFTS reply then rebuilds the view
                    // through setupView.
                    reloadWorkshifts();
                } else if (intent.getAction().equals("START_WORKSHIFT_FAILED")) {
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.insert_failed));
                } else if (intent.getAction().equals("SUCCESS_STOP_WORKSHIFT")) {
                    reloadWorkshifts();
                } else if (intent.getAction().equals("STOP_WORKSHIFT_FAILED")) {
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.insert_failed));
                } else if (intent.getAction().equals("SUCCESS_CANCEL_WORKSHIFT")) {
                    reloadWorkshifts();
                } else if (intent.getAction().equals("CANCEL_WORKSHIFT_FAILED")) {
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.insert_failed));
                } else if (intent.getAction().equals("SUCCESS_EDIT_WORKSHIFT_NOTES")) {
                    Toast.makeText(parent,parent.getResources().getString(R.string.saved_editing),Toast.LENGTH_SHORT).show();
                    reloadWorkshifts();
                } else if (intent.getAction().equals("EDIT_WORKSHIFT_NOTES_FAILED")) {
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.insert_failed));
                } else if (intent.getAction().equals("SUCCESS_ADD_LUNCH_TIME")) {
                    Toast.makeText(parent,parent.getResources().getString(R.string.add_lunchtime_succedeed),Toast.LENGTH_SHORT).show();
                    reloadWorkshifts();
                } else if (intent.getAction().equals("ADD_LUNCH_TIME_FAILED")) {
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.insert_failed));
                } else if (intent.getAction().equals("SUCCESS_GET_VEHICLES")) {
                    // Vehicles and shifts load in parallel, so whichever finishes second hides the
                    // progress indicator: this branch checks workshiftLoaded, and setupView checks
                    // vehiclesLoaded.
                    vehiclesLoaded = true;
                    if (workshiftLoaded)
                        FragmentChangeActivity.showProgress(false);
                } else if (intent.getAction().equals("GET_VEHICLES_FAILED")) {
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.unknown_error_generic));
                } else if (intent.getAction().equals("UPDATE_LOCATION_ACTION_BROADCAST")) {
                    ((GlobalData) parent.getApplicationContext()).stopLocationUpdates(parent);
                    // Location updates are stopped on the first update broadcast, and at most one
                    // parked request is replayed, checked in the order start, stop, lunch. Its
                    // flag is cleared before the call, so if the location is still null the call
                    // can park itself again.
                    if(pendingStart)
                    {
                        pendingStart = false;
                        startWorkShift();
                    }else if(pendingStop){
                        pendingStop = false;
                        stopWorkShift(pendingId);
                        // Reset so that 0 again means no stop is parked.
                        pendingId = 0;
                    }else if(pendingLunch){
                        pendingLunch = false;
                        addLunchTime();
                    }
                }
                else if(intent.getAction().equals("REQUEST_CANCEL_WORKSHIFT"))
                {
                    // A missing extra yields the default 0, and such broadcasts are ignored.
                    final long id = intent.getLongExtra("id", 0);
                    if (id != 0) {
                        // Cancelling takes two steps: "yes" on the confirmation closes it and
                        // opens a second dialog that asks for a cause.
                        MaterialDialog.SingleButtonCallback onSuccess =  new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();

                                // The cause dialog passes false as the allow-empty flag to
                                // input(), so the library disables its positive button until some
                                // text is typed.
                                MaterialDialog dialog1 = new MaterialDialog.Builder(parent)
                                        .title(R.string.cancel_workshift_causal)
                                        .onPositive(((dialog2, which1) -> {
                                            // The cause text is read from the dialog's input field
                                            // when the positive button is pressed, which is why
                                            // the input callback below is left empty.
                                            new WSCancelWorkShift().cancelWorkShift(parent,id,dialog2.getInputEditText().getText().toString());
                                        }))
                                        .inputType(InputType.TYPE_CLASS_TEXT)
                                        .input(R.string.type_causal, 0, false, (dialog2, input) -> {
                                        })
                                        .show();
                            }
                        };
                        // Shows the confirmation with yes/no buttons; "no" only dismisses, so
                        // nothing is sent.
                        Functions.showDialog(parent,R.string.attenzione,R.string.cancel_workshift_confirm,R.string.yes,onSuccess,R.string.no,new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();

                            }
                        });
                    }
                }
                else if(intent.getAction().equals("REQUEST_EDIT_WORKSHIFT"))
                {
                    final long id = intent.getLongExtra("id", 0);
                    if (id != 0) {
                        // Reuses the start dialog in edit mode, since any non-zero id selects edit
                        // mode.
                        showWorkshiftDialog(id);
                    }
                }else if(intent.getAction().equals("REQUEST_STOP_WORKSHIFT"))
                {
                    final long id = intent.getLongExtra("id", 0);
                    if (id != 0) {
                        MaterialDialog.SingleButtonCallback onSuccess =  new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                // stopWorkShift may park this id until a location is known, rather
                                // than sending at once.
                                stopWorkShift(id);
                            }
                        };
                        Functions.showDialog(parent,R.string.attenzione,R.string.stop_workshift_confirm,R.string.yes,onSuccess,R.string.no,new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();


                            }
                        });
                    }
                }
            }
        }
    };

    private EditText editNotes;
    private EditText editAt;
    private EditText editPlace;

    /**
     * setRetainInstance(true) keeps this instance across configuration changes, so the loaded and
     * pending flags survive while onCreateView rebuilds the views.
     */
    public TimeTrackingFragment() {

        setRetainInstance(true);

    };

    private Spinner spinner;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        parent = (FragmentChangeActivity) getActivity();

        // Kept in a field because setupView and showNoResultLabel look up views through it after
        // the asynchronous replies arrive.
        view = inflater.inflate(R.layout.fragment_time_tracking, container, false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("SUCCESS_GET_DAILY_WORKSHIFTS");
        filter.addAction("GET_DAILY_WORKSHIFTS_FAILED");
        filter.addAction("SUCCESS_START_WORKSHIFT");
        filter.addAction("START_WORKSHIFT_FAILED");
        filter.addAction("SUCCESS_STOP_WORKSHIFT");
        filter.addAction("STOP_WORKSHIFT_FAILED");
        filter.addAction("GET_VEHICLES_FAILED");
        filter.addAction("SUCCESS_GET_VEHICLES");
        filter.addAction("SUCCESS_CANCEL_WORKSHIFT");
        filter.addAction("CANCEL_WORKSHIFT_FAILED");
        filter.addAction("SUCCESS_EDIT_WORKSHIFT_NOTES");
        filter.addAction("EDIT_WORKSHIFT_NOTES_FAILED");
        filter.addAction("UPDATE_LOCATION_ACTION_BROADCAST");
        filter.addAction("REQUEST_CANCEL_WORKSHIFT");
        filter.addAction("REQUEST_EDIT_WORKSHIFT");
        filter.addAction("REQUEST_STOP_WORKSHIFT");
        filter.addAction("ADD_LUNCH_TIME_FAILED");
        filter.addAction("SUCCESS_ADD_LUNCH_TIME");

        // Any earlier registration is dropped before registering here; unregistered in onDestroy.
        LocalBroadcastManager.getInstance(parent).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(parent).registerReceiver(mReceiver, filter);
        ((GlobalData) parent.getApplicationContext()).startLocationUpdates(parent);
        listView = (ListView) view.findViewById(R.id.card_listView);
        listView.addHeaderView(new View(parent));
        listView.addFooterView(new View(parent));

        //Call WS
        if (mVehicles == null) {
            // Vehicles are requested only while the shared list is still null.
            new WSGetVehicles().getVehicles(parent);
        }

        // Starts the first shift fetch and shows the progress indicator until the reply is
        // handled.
        reloadWorkshifts();

        ((TextView) view.findViewById(R.id.txt_today_date)).setText(Functions.EXTENDED_DATE_FORMAT.format(new Date()));

        view.findViewById(R.id.btn_start).setOnClickListener((btn)->{
            // Passing 0 opens the dialog in start mode.
            showWorkshiftDialog(0);
        });

        view.findViewById(R.id.btn_add_lunch).setOnClickListener((btn)->{
            // isThereOnGoing is computed in setupView, so lunch is refused while a shift counts as
            // ongoing there.
            if(!isThereOnGoing)
                showLunchTimeDialog();
            else
                Functions.showWarningDialog(parent,parent.getResources().getString(R.string.cannot_add_lunch));
        });

        return view;
    }
    /**
     * Fires the request and shows progress; the list itself is rebuilt later, when the result
     * broadcast reaches setupView.
     */
    public void reloadWorkshifts() {
        new WSGetDailyWorkShifts().getDailyWorkShifts(parent);

        FragmentChangeActivity.showProgress(true);
    }


    /**
     * Copies mVehicles so the shared list is not changed, then puts the "none" entry at index 0.
     * For example, [A, B] becomes [none, A, B]. startWorkShift sends a null plate when that entry
     * is picked. spinner must already point at the current dialog's view.
     */
    public void setupVehiclesDropdown() {

        if (mVehicles != null) {

            List<String> mVehiclesPlates = new ArrayList<>(mVehicles);

            //Add none item
            mVehiclesPlates.add(0, parent.getString(R.string.none));

            ArrayAdapter<String> aVal = new ArrayAdapter<>(
                    parent.getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, mVehiclesPlates);
            aVal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(aVal);
        } else {
            // With no vehicle list the spinner gets no adapter; only a toast is shown.
            Toast.makeText(parent,parent.getResources().getString(R.string.unknown_error),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An id of 0 opens a start-shift dialog with a plate chooser. Any other id opens a notes-only
     * editor for that shift, which sends WSEditWorkShiftNotes on save.
     */
    public void showWorkshiftDialog(long id )
    {
        boolean isEditMode = (id != 0);

        MaterialDialog dialog = new MaterialDialog.Builder(parent)
                .customView(R.layout.dialog_time_tracking, true)
                .positiveText(R.string.save)
                .neutralText(R.string.cancel)
                .title(!isEditMode ? R.string.start_workshift: R.string.edit_notes)
                .autoDismiss(true)
                .onPositive(((dialog1, which) -> {
                    // In start mode nothing is read here: startWorkShift reads the spinner and
                    // editNotes fields later, and may do so after a location replay, so those
                    // fields must still refer to this dialog's views.
                    if(!isEditMode)
                        startWorkShift();
                    else
                        new WSEditWorkShiftNotes().editWorkShiftNotes(parent,editNotes.getText().toString(),id);
                })
                ).build();

        // Stored in a field instead of a local so that startWorkShift, which may run later from
        // the receiver, can read the typed notes.
        editNotes = (EditText) dialog.getCustomView().findViewById(R.id.editNotes);
        editNotes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // In edit mode only the notes are sent, so the plate row is hidden and the field is
        // prefilled with the notes of the cached shift whose id matches.
        if(isEditMode)
        {
            dialog.getCustomView().findViewById(R.id.layout_plate).setVisibility(View.GONE);
            //Set previous notes

            WorkShift workShift = Stream.of(mDailyWorkShifts).filter(value -> value.id == id).findFirst().get();

            if(workShift!= null)
            {
                editNotes.setText(workShift.notes);
            }

        }else{
            // Reassigned every time a start dialog opens, so the spinner always refers to the
            // newest dialog.
            spinner = (Spinner) dialog.getCustomView().findViewById(R.id.spinner_select_plate);
            setupVehiclesDropdown();
        }

        dialog.show();

    }

    /**
     * autoDismiss(false) keeps the dialog open when validation fails; it closes itself only after
     * valid input has been handed to addLunchTime.
     */
    public void showLunchTimeDialog()
    {

        MaterialDialog dialog = new MaterialDialog.Builder(parent)
                .customView(R.layout.dialog_lunch_time, true)
                .positiveText(R.string.save)
                .neutralText(R.string.cancel)
                .title(R.string.add_lunch_time)
                .autoDismiss(false)
                .onPositive(((dialog1, which) -> {
                    // Both fields need text that is not blank after trimming. For example, "  " in
                    // Place fails and shows the missing-fields toast.
                    if (editAt.getText().toString().trim().length() > 0 &&
                            editPlace.getText().toString().trim().length() > 0) {

                            // addLunchTime reads editAt and editPlace through the fields, so their
                            // values can still be read after the dialog closes, including when the
                            // call is parked waiting for a location.
                            addLunchTime();

                        dialog1.dismiss();
                    }
                    else
                        Toast.makeText(parent, parent.getResources().getString(R.string.missing_required_fields), Toast.LENGTH_SHORT).show();
                })
                ).build();

        editAt = (EditText) dialog.getCustomView().findViewById(R.id.editAt);
        editAt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editPlace = (EditText) dialog.getCustomView().findViewById(R.id.editPlace);

        dialog.show();

    }
    /**
     * Progress gating and button state: the two loaded flags say which asynchronous load has
     * finished, and the other two are recomputed from the shift list on every setupView.
     */
    boolean vehiclesLoaded = false;
    boolean workshiftLoaded = false;
    boolean isThereOnGoing  = false;
    boolean isThereLunch  = false;
    /**
     * Runs on every successful shift fetch. A null shared list is replaced by an empty one in
     * GlobalData, so later lookups and the adapter always get a list.
     */
    public void setupView() {
        workshiftLoaded = true;
        if (mDailyWorkShifts == null)
            mDailyWorkShifts = new ArrayList<WorkShift>();

        TimeTrackingCardAdapter mAdapter = new TimeTrackingCardAdapter(parent, R.layout.customcard_time_tracking, mDailyWorkShifts);
        listView.setAdapter(mAdapter);

        // The empty-state label is visible exactly when the list has no entries.
        showNoResultLabel(mDailyWorkShifts.size() != 0 ? false : true);

        // Reset before recomputing so values from an earlier, different list do not linger when
        // the new list is empty.
        isThereOnGoing = false;
        isThereLunch = false;

        if(mDailyWorkShifts.size() > 0)
        {
             // Because && binds tighter than ||, this matches either a type 2 entry whose start is
             // before now and whose end is after now, or a type 1 entry with no end that is not
             // canceled. For example, type 1, endLocalDate null, canceled false gives true, which
             // hides the start button.
             isThereOnGoing = Stream.of(mDailyWorkShifts).anyMatch((value) -> {
               return (value.type == 2 &&
                       (value.endLocalDate != null &&  value.endLocalDate.after(new Date())) && (value.startLocalDate  != null && value.startLocalDate.before(new Date())) ||
                        (value.endLocalDate == null &&  !value.canceled && value.type == 1));
            });

            // Any entry with type 3 sets isThereLunch, which hides the add-lunch button below.
            isThereLunch = Stream.of(mDailyWorkShifts).anyMatch((value) -> {
               return (value.type == 3);
            });

        }

        // Only one lunch entry can be added from here, and only one shift can be started while
        // none counts as ongoing.
        view.findViewById(R.id.btn_add_lunch).setVisibility(isThereLunch ?  View.GONE : View.VISIBLE);

        view.findViewById(R.id.btn_start).setVisibility(!isThereOnGoing ?  View.VISIBLE : View.GONE);

        // Clears the progress only if the vehicle reply has already arrived; otherwise that branch
        // in the receiver clears it.
        if(vehiclesLoaded)
            FragmentChangeActivity.showProgress(false);

    }

    /**
     * Toggles the empty-state container between visible and gone.
     */
    public void showNoResultLabel(boolean show) {
        view.findViewById(R.id.ll_no_workshift).setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /**
     * Set when a start is requested before any location is known; cleared by the receiver just
     * before it replays the start.
     */
    boolean pendingStart = false;
    public void startWorkShift() {
        // With no location yet, the request is parked with progress showing and nothing is sent;
        // the UPDATE_LOCATION_ACTION_BROADCAST branch calls this method again.
        if(mCurrentLocation ==null)
        {
            FragmentChangeActivity.showProgress(true);
            pendingStart = true;
            return;
        }

        FragmentChangeActivity.showProgress(false);
        // The "none" entry added in setupVehiclesDropdown is sent as a null plate. The notes come
        // from the start dialog's field.
        String plate = spinner.getSelectedItem().toString();
        new WSStartWorkShift().startWorkShift(parent,mCurrentLocation,plate.equals(parent.getString(R.string.none)) ? null : plate,editNotes.getText().toString());
    }
    boolean pendingStop = false;
    boolean pendingLunch = false;
    /**
     * Holds the shift id for a parked stop, with 0 when none is parked; the receiver passes it
     * back to stopWorkShift and then resets it.
     */
    long pendingId = 0;
    /**
     * Uses the same parking scheme as startWorkShift, but also remembers which shift to stop,
     * because the location broadcast carries no id.
     */
    public void stopWorkShift(long id){
        if(mCurrentLocation ==null)
        {
            FragmentChangeActivity.showProgress(true);
            pendingId = id;
            pendingStop = true;
            return;
        }
        FragmentChangeActivity.showProgress(false);
        new WSStopWorkShift().stopWorkShift(parent,mCurrentLocation,id);
    }

    /**
     * Parks like the other location-dependent calls; once a location is present it sends the At
     * and Place text still held by the lunch dialog's fields.
     */
    public void addLunchTime(){
        if(mCurrentLocation ==null)
        {
            FragmentChangeActivity.showProgress(true);
            pendingLunch = true;
            return;
        }
        FragmentChangeActivity.showProgress(false);
        new WSAddLunchTime().addLunchTime(parent,mCurrentLocation,editAt.getText().toString(),editPlace.getText().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreateView. Because the instance is retained, this runs
        // only when the fragment is really destroyed, and the unregister-first step in
        // onCreateView prevents double registration across view rebuilds.
        LocalBroadcastManager.getInstance(parent).unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    /**
     * Always returns false.
     */
    public boolean goBack() {
        return false;
    }
}
