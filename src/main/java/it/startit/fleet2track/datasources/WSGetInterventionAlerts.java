/*
 * Fetches intervention alerts for the current person, parses them into
 * GlobalData.mInterventionAlerts with Poi.parsePoiArray, and broadcasts success or failure. The
 * reply arrives through one of two getRequestResult overloads. The array overload handles the
 * normal reply, and the object overload turns other replies into a failure broadcast.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.util.GlobalData;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSGetInterventionAlerts extends HTTPSAbstractCall {
    public void getAlerts(Context context, boolean isAutoUpdating) {
        mContext = context;

        try {
            JSONObject obj = new JSONObject()
                    .put("personCode", GlobalData.personCode)
                    .put("callerInfo", new CallerInfo().toJson());
            // The contract code is added only for external-user contracts; other users are queried
            // by person code alone.
            if(GlobalData.isExternalUserContract()) {
                obj.put("contractCode", GlobalData.contractCode);
            }

            doPostRequest("https://servicesv2.telematics.example/api/Contracts/getInterventionAlerts", obj.toString(), false);
        } catch (Exception e1) {
            // A request-building error still broadcasts failure, so listeners receive an outcome
            // from this path too.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("GET_INTERVENTION_ALERTS_FAILED"));
        }
    }

    @Override
    protected void getRequestResult(int responseCode, JSONArray jArray) {

        Intent intent = new Intent();

        if(responseCode == 200) {

            try {
                // If parsing throws, the previous alerts stay in GlobalData and only the failure
                // action is sent.
                GlobalData.mInterventionAlerts = Poi.parsePoiArray(jArray);
                intent.setAction("GET_INTERVENTION_ALERTS_SUCCESS");
            } catch (Exception e) {
                intent.setAction("GET_INTERVENTION_ALERTS_FAILED");
            }

        } else {
            intent.setAction("GET_INTERVENTION_ALERTS_FAILED");
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    protected void getRequestResult(int responseCode, JSONObject jObj) {
        // A 200 body that is not JSON also reaches the JSONArray overload, which reports it.
        if(responseCode == 200 && jObj == null)
            return;
        // A non-200 code, or a JSON object body in a 200 reply, is reported as failure.
        Intent intent = new Intent("GET_INTERVENTION_ALERTS_FAILED");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
