/*
 * Shows the user's intervention alerts in a list and keeps it in step with local broadcasts.
 * onCreateView registers one receiver for the load and update actions, then starts a load. The
 * list is built only when the load's success broadcast arrives, and it is built from the shared
 * GlobalData.mInterventionAlerts. The root view is kept in a static field so the static
 * showNoResultLabel can reach it, and it is cleared when the view is destroyed. Clicking a row
 * either opens the weather alert edit dialog or passes the alert's code to the contracts map.
 */
package it.startit.fleet2track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.ContractIntervention;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.datasources.WSGetInterventionAlerts;
import it.startit.fleet2track.util.CustomAdapterIntervAlert;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

/**
 * The user's intervention alerts, stacked over the contracts map. An external user's open weather
 * alert opens its edit dialog; any other alert is shown on the map.
 */
public class InterventionAlertsFragment extends Fragment {

    /**
     * Static and shared by every instance; it is null between onDestroyView and the next
     * onCreateView, and while null, showNoResultLabel does nothing.
     */
    private static View view;
    private FragmentChangeActivity parent;

    public InterventionAlertsFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_intervention_alerts, container, false);
        // The hosting activity must be a FragmentChangeActivity, or this cast throws
        // ClassCastException.
        parent = (FragmentChangeActivity) getActivity();
        // Without this, the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("GET_INTERVENTION_ALERTS_SUCCESS");
        filter.addAction("GET_INTERVENTION_ALERTS_FAILED");
        // The contracts map leaves these to this screen while it is shown.
        filter.addAction("UPDATE_CONTRACT_INTERVENTION_SUCCESS");
        filter.addAction("UPDATE_CONTRACT_INTERVENTION_FAILED");
        LocalBroadcastManager.getInstance(parent).registerReceiver(mReceiver, filter);

        getAlerts();

        return view;
    }

    private void getAlerts() {
        // No result is read here; the list changes only when the receiver gets
        // GET_INTERVENTION_ALERTS_SUCCESS. The refresh item and a successful update also call
        // this.
        new WSGetInterventionAlerts().getAlerts(parent, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items added by other owners, so only the notifications menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.menu_notifications, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            getAlerts();
            return true;
        }
        // Unhandled items return false so other handlers can take them.
        return false;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("GET_INTERVENTION_ALERTS_SUCCESS")) {
                // A null or empty list is treated as no results: the label is shown and the list
                // view's adapter is left as it was.
                if (GlobalData.mInterventionAlerts != null && GlobalData.mInterventionAlerts.size() > 0)
                    setupView();
                else
                    showNoResultLabel(true);
            } else if (intent.getAction().equals("GET_INTERVENTION_ALERTS_FAILED")) {
                showNoResultLabel(true);
                Functions.showSimpleDialog(parent, R.string.error, -1);
            } else if (intent.getAction().equals("UPDATE_CONTRACT_INTERVENTION_SUCCESS")) {
                // The edit dialog is closed only on success; on failure it stays open and an error
                // dialog is shown over it.
                if (Functions.addWeatherAlertDialog != null)
                    Functions.addWeatherAlertDialog.dismiss();
                Functions.showSimpleDialog(parent, R.string.success_edit_alert, -1);
                getAlerts();
            } else if (intent.getAction().equals("UPDATE_CONTRACT_INTERVENTION_FAILED")) {
                Functions.showSimpleDialog(parent, R.string.unexpected_error, R.string.update_failed);
            }
        }
    };

    private void setupView() {
        // A new adapter is built on every successful load, over the current GlobalData list.
        final CustomAdapterIntervAlert listAdapter = new CustomAdapterIntervAlert(parent, GlobalData.mInterventionAlerts);

        CheckBox checkBox = view.findViewById(R.id.chk_hide_completed);
        // Checking the box passes "completed" to the adapter's filter and clearing it passes null;
        // the adapter's filter decides which rows each of these keeps.
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> listAdapter.getFilter().filter(b ? "completed" : null));

        ListView listviewAlerts = view.findViewById(R.id.list_intervention_alerts);
        listviewAlerts.setAdapter(listAdapter);
        listviewAlerts.setOnItemClickListener((adapterView, rowView, i, l) -> {
            Poi alert = listAdapter.getItem(i);
            // The adapter shows each alert by its first intervention.
            ContractIntervention intervention = alert.interventions.get(0);
            // Only a type 2 intervention that is not completed, on an external user contract,
            // opens the edit dialog; every other row goes to the map.
            if (intervention.type == 2 && GlobalData.isExternalUserContract() && !intervention.isCompleted()) {
                Functions.showDialogAddNewWeatherAlert(parent, getParentFragmentManager(), intervention);
            } else {
                // Each ContractsMapFragment in the parent fragment manager is given the alert code
                // before the activity's removeContent is called.
                for (Fragment f : getParentFragmentManager().getFragments())
                    if (f instanceof ContractsMapFragment)
                        ((ContractsMapFragment) f).alertRowClicked(alert.code);
                parent.removeContent();
            }
        });

        showNoResultLabel(false);
        // A reload keeps the filter the user chose.
        if (checkBox.isChecked())
            listAdapter.getFilter().filter("completed");
    }

    public static void showNoResultLabel(boolean show) {
        if (view == null)
            return;
        view.findViewById(R.id.txt_no_intervention_alerts).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered through the activity saved in onCreateView, the same one used to register.
        LocalBroadcastManager.getInstance(parent).unregisterReceiver(mReceiver);
    }
}
