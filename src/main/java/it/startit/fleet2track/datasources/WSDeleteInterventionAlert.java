/*
 * Removes the alert of one contract intervention on the server, then reconciles
 * GlobalData.mPoiInterventions with the single POI the server returns. A real POI replaces its
 * cached copy, found by code, and carries the interventions parsed from the body. A fake POI makes
 * the handler drop the cached POI that holds the intervention id stored by sendRequest. Listeners
 * get DELETE_INTERVENTION_ALERT_SUCCESS, with codePoi when it is known, or
 * DELETE_INTERVENTION_ALERT_FAILED.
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

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class WSDeleteInterventionAlert extends HTTPSAbstractCall {

    /**
     * Kept from sendRequest for the fake-POI lookup; 0 until a request is made.
     */
    int interventionID = 0;

    public void sendRequest(Context mContext, int interventionID){

        this.mContext = mContext;
        this.interventionID = interventionID;
        try{
            String ws_url = "https://api.provider.example/api/Contracts/deleteInterventionAlert";
            JSONObject jsonData = new JSONObject();
            jsonData.put("personCode", GlobalData.personCode);
            jsonData.put("id", interventionID);
            jsonData.put("callerInfo", new CallerInfo().toJson());
            doPostRequest(ws_url, jsonData.toString(), false);
        }catch (Exception e){
            Intent intent = new Intent("DELETE_INTERVENTION_ALERT_FAILED");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

    }

    //Riceve in output una singola POI; se è fake viene rimossa dalla cache
    @Override
    protected void getRequestResult(int responseCode, JSONObject jObj) {
        Intent intent = new Intent();

        if (responseCode == HttpURLConnection.HTTP_OK) {

            try{
                Poi poi = Poi.parsePoiObj(jObj);
                if(poi != null){

                    if(!poi.isFake()) {
                        // The interventions list is replaced only when the body carries an
                        // interventions array.
                        if (jObj.has("interventions")) {
                            List<ContractIntervention> listInterventions = ContractIntervention.parseInterventions(jObj.getJSONArray("interventions"));
                            poi.interventions = listInterventions;
                        }

                        int position = GlobalData.getPoiIndexInCache(poi.code);
                        // A POI absent from the cache is not added; only an existing entry is
                        // refreshed.
                        if (position != -1)
                            GlobalData.mPoiInterventions.set(position, poi);

                        // The extra is omitted for a null or empty code, so receivers must handle
                        // its absence.
                        if (poi.code != null && poi.code.length() > 0)
                            intent.putExtra("codePoi", poi.code);
                    }else{
                        // A fake POI is located by intervention id, not by its code.
                        int position = GlobalData.getPoiIndexByInterventionIDInCache(interventionID);
                        if(position != -1)
                            GlobalData.mPoiInterventions.remove(position);
                    }
                }

            }catch (Exception e){
                // Parse errors are only logged; the action below is still success because the
                // server answered 200.
                Log.e("", e.toString());
            }

            intent.setAction("DELETE_INTERVENTION_ALERT_SUCCESS");
        }else{
            intent.setAction("DELETE_INTERVENTION_ALERT_FAILED");
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
