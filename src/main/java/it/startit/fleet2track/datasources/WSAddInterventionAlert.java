/*
 * Posts an intervention alert to the web service and reports the outcome through local broadcasts.
 * Each of the two entry points builds a body with its alert type. sendRequest then adds the
 * caller's identity and posts the body with the blocking progress shown. The JSONObject result
 * callback updates the shared POI cache and broadcasts success or failure. Any exception while
 * building or sending the body broadcasts ADD_INTERVENTION_ALERT_FAILED at once.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.ContractIntervention;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.util.GlobalData;

import java.util.Date;

import org.json.JSONObject;

public class WSAddInterventionAlert extends HTTPSAbstractCall {

    public void addWeatherAlert(Context mContext, Date checkin, Date checkout, String alertNotes) {
        this.mContext = mContext;
        try {
            JSONObject jBody = new JSONObject();

            // Type 2 carries a check-in and check-out pair formatted with the APIV2 timestamp
            // format; type 1 carries a POI code instead.
            jBody.put("type", 2);
            jBody.put("localCheckin", JSON_TIMESTAMP_FORMAT_APIV2.format(checkin));
            jBody.put("localCheckout", JSON_TIMESTAMP_FORMAT_APIV2.format(checkout));
            jBody.put("notesAlert", alertNotes);

            sendRequest(jBody);
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ADD_INTERVENTION_ALERT_FAILED"));
        }
    }

    public void addPoiAlert(Context mContext, String codePoi, String alertNotes) {
        this.mContext = mContext;
        try {

            JSONObject jBody = new JSONObject();

            jBody.put("type", 1);
            jBody.put("codePoi", codePoi);
            jBody.put("notesAlert", alertNotes);

            sendRequest(jBody);

        } catch (Exception e) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ADD_INTERVENTION_ALERT_FAILED"));
        }
    }

    private void sendRequest(JSONObject jsonObject) {
        try {
            // Both alert types share these fields, which are added last so they apply to either
            // body.
            jsonObject.put("personCode", GlobalData.personCode);
            jsonObject.put("callerInfo", new CallerInfo().toJson());

            doPostRequest("https://services.company.example/api/Contracts/addInterventionAlert", jsonObject.toString(), false);
        } catch (Exception e1) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ADD_INTERVENTION_ALERT_FAILED"));
        }
    }

    @Override
    protected void getRequestResult(int statusCode, JSONObject jObj) {
        Intent intent = new Intent();

        if (statusCode == 200) {

            // Parsing errors are only logged: a 200 reply still broadcasts
            // ADD_INTERVENTION_ALERT_SUCCESS even if the cache was not updated.
            try {
                Poi alertPoi = Poi.parsePoiObj(jObj);

                if (alertPoi != null) {

                    if (jObj.has("interventions"))
                        alertPoi.interventions = ContractIntervention.parseInterventions(jObj.getJSONArray("interventions"));

                    // A POI that is not fake replaces the entry at the index GlobalData finds for
                    // its code, or is appended when that index is -1. The fake kind is appended
                    // without a lookup.
                    if (!alertPoi.isFake()) {
                        int poiIdx = GlobalData.getPoiIndexInCache(alertPoi.code);
                        if (poiIdx != -1) {
                            GlobalData.mPoiInterventions.set(poiIdx, alertPoi);
                        } else {
                            GlobalData.mPoiInterventions.add(alertPoi);
                        }

                        // The codePoi extra is added only for a non-null, non-empty code, so
                        // receivers must handle its absence.
                        if (alertPoi.code != null && alertPoi.code.length() > 0)
                            intent.putExtra("codePoi", alertPoi.code);
                    } else {
                        GlobalData.mPoiInterventions.add(alertPoi);
                    }
                }
            } catch (Exception e) {
                Log.e("", e.toString());
            }
            intent.setAction("ADD_INTERVENTION_ALERT_SUCCESS");
        } else {
            intent.setAction("ADD_INTERVENTION_ALERT_FAILED");
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
