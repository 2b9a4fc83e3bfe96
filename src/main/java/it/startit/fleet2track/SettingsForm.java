/*
 * Builds a settings screen whose switches and three-way toggle take their starting state from
 * stored preferences and write every change back at once. After writing, each handler either
 * refilters realtime data or notifies the hosting FragmentChangeActivity. The beacon row appears
 * only when the loaded realtime trace list holds a beacon. The history and label sections are
 * hidden when there are no vehicles. The options menu is emptied while this screen is shown.
 */
package it.startit.fleet2track;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.annimon.stream.Stream;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;

import it.startit.fleet2track.beans.Trace;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

public class SettingsForm extends Fragment {

    public SettingsForm() {
    }

    private FragmentChangeActivity mParent;

    @Override

    public View onCreateView(final LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        // Every listener below writes through mParent, so it must be set before any listener is
        // attached; a host that is not a FragmentChangeActivity fails this cast with
        // ClassCastException.
        mParent = (FragmentChangeActivity) this.getActivity();
        setHasOptionsMenu(true);
        RelativeLayout relative4Layout = root.findViewById(R.id.relative4);
        RelativeLayout layout4Layout = root.findViewById(R.id.layout4);
        // The beacon setting is offered only when the list exists and at least one trace is a
        // beacon; otherwise both beacon layouts are hidden so no empty row is left behind.
        if(GlobalData.originalRealtimeTraceList != null && Stream.of(GlobalData.originalRealtimeTraceList).anyMatch(Trace::isBeacon)){
            Switch beaconSwitch = root.findViewById(R.id.switch2);
            beaconSwitch.setChecked(Functions.getBooleanFromPrefs(GlobalData.prefs,"PREFS_SHOW_BEACONS"));
            beaconSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                // Stores the new value before refiltering, so the filter runs only after the
                // preference is written.
                Functions.putBooleanInPrefs(mParent,"PREFS_SHOW_BEACONS",b);
                Functions.filterRealtimeByGroups(mParent);
            });
        }else{
            relative4Layout.setVisibility(View.GONE);
            layout4Layout.setVisibility(View.GONE);
        }

        ToggleSwitch toggleSwitch = root.findViewById(R.id.toggleSwitchMultiple);
        String type = Functions.getStringFromPrefs(mParent,"type");
        // A switch on a String throws NullPointerException if the stored value is null. Any value
        // other than "s" or "d", including "p", selects position 0; for example, a stored "d"
        // selects position 2.
        switch (type){
            case "p":
            default:
                toggleSwitch.setCheckedPosition(0);
                break;

            case "s":
                toggleSwitch.setCheckedPosition(1);
                break;

            case "d":
                toggleSwitch.setCheckedPosition(2);
                break;
        }

        toggleSwitch.setOnChangeListener( (position) -> {
            // Maps each position back to the same code that selected it, so the toggle and the
            // stored value stay in step; a position outside 0 to 2 stores nothing, but the
            // callback below still runs.
            switch (position) {
                case 0:
                    Functions.putStringInPrefs(mParent,"type","p");
                    break;

                case 1:
                    Functions.putStringInPrefs(mParent,"type","s");
                    break;

                case 2:
                    Functions.putStringInPrefs(mParent,"type","d");
                    break;

            }

            // Runs after every toggle change, always with both flags set to true.
            mParent.settingChangedCallback(true, true);

        });

        Switch Posizione = root.findViewById(R.id.switch1);
        Posizione.setChecked(Functions.getBooleanFromPrefs(GlobalData.prefs, "posizione"));
        Posizione.setOnCheckedChangeListener(
                (compoundButton, b) -> {
                    Functions.putBooleanInPrefs(mParent, "posizione", b);
                    // Unlike the toggle, this passes the switch's new state as the first flag and
                    // false as the second.
                    mParent.settingChangedCallback(b, false);
            });

        Switch drawPolylineSwitch = root.findViewById(R.id.switchDrawPolyline);
        drawPolylineSwitch.setChecked(Functions.getBooleanFromPrefs(GlobalData.prefs,"PREFS_DRAW_POLYLINE"));
        drawPolylineSwitch.setOnCheckedChangeListener(
                (compoundButton, b) -> {
                    Functions.putBooleanInPrefs(mParent,"PREFS_DRAW_POLYLINE",b);
                    Functions.filterRealtimeByGroups(mParent);
        });

        Switch trafficSwitch = root.findViewById(R.id.switchShowTraffic);
        trafficSwitch.setChecked(Functions.getBooleanFromPrefs(GlobalData.prefs,"PREFS_SHOW_TRAFFIC"));
        trafficSwitch.setOnCheckedChangeListener(
                (compoundButton, b) -> {
                    Functions.putBooleanInPrefs(mParent,"PREFS_SHOW_TRAFFIC",b);
                    mParent.settingChangedTrafficCallback(b);
        });

        // Without vehicles the history and label settings have nothing to act on, so both their
        // titles and their contents are hidden.
        if (!GlobalData.hasVehicles()) {
            root.findViewById(R.id.settings_history_title).setVisibility(View.GONE);
            root.findViewById(R.id.settings_history_content).setVisibility(View.GONE);
            root.findViewById(R.id.settings_label_title).setVisibility(View.GONE);
            root.findViewById(R.id.settings_label_content).setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears after the superclass call, so this screen shows no options menu items.
        menu.clear();
    }

    public boolean onBackPressed() {
        // Always returns false and takes no action of its own on back.
        return false;
    }
}
