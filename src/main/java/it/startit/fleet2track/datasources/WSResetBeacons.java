/*
 * Asks the service to reset a set of beacons for the current client and mirrors the reset in
 * memory when it succeeds. resetBeacons keeps the list and posts it as a Gson-built body. On HTTP
 * 200 getRequestResult resets each matching beacon in GlobalData.filterBeacon, removes that
 * plate's first trace from both realtime trace lists, and broadcasts the reset plates.
 * resetBeacons must run before the reply arrives, because the handler reads the stored list.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Stream;
import com.google.gson.Gson;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.Beacon;
import it.startit.fleet2track.beans.BeaconToInit;
import it.startit.fleet2track.beans.Trace;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.util.List;

import org.json.JSONObject;

public class WSResetBeacons extends HTTPSAbstractCall {

    /**
     * Stored by resetBeacons so the result handler can match plates against filterBeacon.
     */
    private List<BeaconToInit> beacons;

    public void resetBeacons(Context mContext, List<BeaconToInit> beacons) {
        this.mContext = mContext;
        this.beacons = beacons;

        try {
            String callUrl = "https://services.telemetry.example/api/Device/resetBeacons";
            // Gson serializes the public fields of RequestData, giving a body with clientCode and
            // beacons keys.
            doPostRequest(callUrl, (new Gson()).toJson(new RequestData(GlobalData.clientCode, beacons)), false);
        } catch (Exception ex) {
            // A failure here shows a warning dialog and sends no broadcast.
            Functions.showWarningDialog(this.mContext, mContext.getString(R.string.unknown_error_send_beacons));
        }
    }

    @Override
    public void getRequestResult(int statusCode, JSONObject json) {
        Intent i = new Intent();
        // Failure is the default action, replaced only on HTTP 200.
        i.setAction("BEACONS_RESET_FAILED");
        if (statusCode == 200) {
            i.setAction("SUCCESS_BEACONS_RESET");
            // Plates travel as a JSON string array, e.g. two beacons with plates AB1 and CD2 give
            // ["AB1","CD2"].
            i.putExtra("EXTRA_RESETTED_BEACON_PLATES", new Gson().toJson(Stream.of(beacons).map(BeaconToInit::getPlate).toList()));
            for (Beacon bea : GlobalData.filterBeacon) {
                for (BeaconToInit bta : beacons) {
                    if (bea.getPlate().equals(bta.getPlate())) {
                        // Beacons are matched to the request by exact plate equality, and the
                        // reset is applied to the element at the index returned by indexOf.
                        int index = GlobalData.filterBeacon.indexOf(bea);
                        if (index != -1) {
                            GlobalData.filterBeacon.get(index).reset();
                            try {
                                // Only the first trace with that plate is removed from each list,
                                // and the loop breaks right after the removal; any exception here
                                // is swallowed and the remaining beacons are still processed.
                                for (Trace trace : GlobalData.originalRealtimeTraceList) {
                                    if (trace.getPlate().equals(bea.getPlate())) {
                                        GlobalData.originalRealtimeTraceList.remove(trace);
                                        break;
                                    }
                                }
                                for (Trace trace : GlobalData.realtimeTraceList) {
                                    if (trace.getPlate().equals(bea.getPlate())) {
                                        GlobalData.realtimeTraceList.remove(trace);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        } else {
            Log.e("GETREQUESTBEACONSRESET", mContext.getString(R.string.unknown_error_send_beacons));
            // A non-200 reply is logged and shown as a dialog, and listeners still receive
            // BEACONS_RESET_FAILED.
            Functions.showWarningDialog(mContext, mContext.getString(R.string.unknown_error_send_beacons));
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /**
     * Shape of the request body; its field names become the JSON keys.
     */
    private class RequestData {
        public String clientCode;
        public List<BeaconToInit> beacons;

        public RequestData(String clientCode, List<BeaconToInit> beacons) {
            this.clientCode = clientCode;
            this.beacons = beacons;
        }
    }
}
