/*
 * Sends partial updates of one contract intervention and merges the POI the server returns into
 * the shared cache. Each public method fills a JSON object with only the fields it changes and
 * passes it to sendRequest. sendRequest adds the common fields, remembers the id and posts the
 * body. getRequestResult parses the reply as a Poi with its interventions, replaces or inserts it
 * in GlobalData.mPoiInterventions, and broadcasts UPDATE_CONTRACT_INTERVENTION_SUCCESS or
 * UPDATE_CONTRACT_INTERVENTION_FAILED. Each public method sets mContext first, because the handler
 * and the failure broadcasts depend on it.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.ContractIntervention;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class WSUpdateIntervention extends HTTPSAbstractCall
{
    /**
     * Overwritten by every sendRequest call. getRequestResult reads it to tag the success
     * broadcast and to find the cache slot of a fake POI, so it always refers to the most recent
     * update sent by this instance.
     */
    int interventionID;

    public void updateNotes(Context pContext, int pId, String pNotes)
    {
        mContext = pContext;
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("notes",pNotes);
            sendRequest(jsonObj,pId);
        }catch (Exception e)
        {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("UPDATE_CONTRACT_INTERVENTION_FAILED"));
        }
    }

    public void updateWeatherAlert(Context pContext, int pId, Date pCheckIn,Date pCheckOut,String pnotesAlert)
    {
        mContext = pContext;
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("notesAlert",pnotesAlert);
            // Both dates are sent as text in the APIV2 timestamp pattern, next to the alert notes.
            jsonObj.put("localCheckin",JSON_TIMESTAMP_FORMAT_APIV2.format(pCheckIn));
            jsonObj.put("localCheckout",JSON_TIMESTAMP_FORMAT_APIV2.format(pCheckOut));
            sendRequest(jsonObj,pId);
        }catch (Exception e)
        {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("UPDATE_CONTRACT_INTERVENTION_FAILED"));
        }
    }

    public void updateNotesAlert(Context pContext, int pId, String pNotes)
    {
        mContext = pContext;
        try
        {
            JSONObject jsonObj = new JSONObject();

            jsonObj.put("notesAlert",pNotes);
            sendRequest(jsonObj,pId);
        }catch (Exception e)
        {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("UPDATE_CONTRACT_INTERVENTION_FAILED"));
        }
    }

    public void setCheckin(Context pContext, int pId, int pStatus,Location pLocation)
    {
        mContext = pContext;
        try
        {
            JSONObject jsonObj = new JSONObject();
            // The coordinates go nested under checkInLocation. The status travels in the same
            // body, so the check-in and the status change arrive as one update.
            JSONObject jsonCheckin = new JSONObject();
            jsonCheckin.put("latitude", pLocation.getLatitude());
            jsonCheckin.put("longitude", pLocation.getLongitude());

            jsonObj.put("checkInLocation", jsonCheckin);
            jsonObj.put("status", pStatus);

            sendRequest(jsonObj,pId);
        }catch (Exception e)
        {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("UPDATE_CONTRACT_INTERVENTION_FAILED"));
        }
    }

    public void setCheckout(Context pContext, int pId,Location pLocation)
    {
        mContext = pContext;
        try
        {
            JSONObject jsonObj = new JSONObject();
            JSONObject jsonCheckout = new JSONObject();

            jsonCheckout.put("latitude",     pLocation.getLatitude());
            jsonCheckout.put("longitude",    pLocation.getLongitude());

            // Unlike setCheckin, no status is sent, so only the check-out position changes.
            jsonObj.put("checkOutLocation", jsonCheckout);

            sendRequest(jsonObj,pId);
        }catch (Exception e)
        {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("UPDATE_CONTRACT_INTERVENTION_FAILED"));
        }
    }

    public void updateStatus(Context pContext, int pId, int pStatus,boolean pRemoving)
    {
        mContext = pContext;
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("status", pStatus);
            // Removing also clears the notes, sets removingLock and asks for the intervention's
            // attachments to be deleted. That deletion is started as its own request before this
            // update is sent.
            if(pRemoving)
            {
                jsonObj.put("notes", "");
                jsonObj.put("removingLock", true);

                new WSDeleteIntervAttachments().deleteAttachments(pContext, pId, "INTERVENTION");
            }

            sendRequest(jsonObj,pId);
        }catch (Exception e)
        {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("UPDATE_CONTRACT_INTERVENTION_FAILED"));
        }
    }

    /**
     * Adds the fields that every update carries, so callers only pass what changes. Because put
     * replaces existing keys, any id or personCode a caller set is overwritten here.
     */
    private void sendRequest(JSONObject pJsonBody, int pId)
    {
        interventionID = pId;
        try
        {
            pJsonBody.put("personCode", GlobalData.personCode);
            pJsonBody.put("id",			pId);
            pJsonBody.put("callerInfo",	new CallerInfo().toJson());

            doPostRequest("https://services.example/api/Contracts/updateContractIntervention", pJsonBody.toString(), false);
        }
        catch (Exception e)
        {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("UPDATE_CONTRACT_INTERVENTION_FAILED"));
        }
    }


    @Override
    protected void getRequestResult(int pStatusCode, JSONObject jObj)
    {
        Intent tIntent = new Intent();
        Poi tInterv;
        if(pStatusCode == HttpURLConnection.HTTP_OK)
        {
            try
            {
                // If parsePoiObj returns null, the cache is left as it is and no id extra is
                // added. Success is still broadcast.
                tInterv = Poi.parsePoiObj(jObj);
                if(tInterv != null)
                {
                    if( jObj.has("interventions"))
                        tInterv.interventions = ContractIntervention.parseInterventions(jObj.getJSONArray("interventions"));

                    if(GlobalData.mPoiInterventions == null) GlobalData.mPoiInterventions = new ArrayList<>();
                    // A real POI is matched by its code. A new code is appended to the cache.
                    // Otherwise the first returned intervention replaces the cached one with the
                    // same id, or is appended. The merged list then moves onto the new Poi, which
                    // takes the cached slot. Example: the cache holds interventions 5 and 7, and
                    // the reply carries 7, so 7 is replaced in place and both remain. The reply
                    // must contain at least one intervention here, otherwise get(0) throws and
                    // control goes to the catch.
                    if (!tInterv.isFake())
                    {
                        int tCompanyIndex;
                        tCompanyIndex = GlobalData.getPoiIndexInCache(tInterv.code);
                        if (tCompanyIndex == -1)
                            GlobalData.mPoiInterventions.add(tInterv);
                        else
                        {
                            List<ContractIntervention> mInterventions;
                            mInterventions = GlobalData.mPoiInterventions.get(tCompanyIndex).interventions;
                            int tIntervIndex = GlobalData.getInterventionIndexInPoiCache(tCompanyIndex, tInterv.interventions.get(0).id);

                            if (tIntervIndex != -1)
                                mInterventions.set(tIntervIndex, tInterv.interventions.get(0));
                            else
                                mInterventions.add(tInterv.interventions.get(0));

                            tInterv.interventions = mInterventions;
                            GlobalData.mPoiInterventions.set(tCompanyIndex, tInterv);
                        }
                    } else
                    {
                        // A fake POI is found through the intervention id that was sent, not
                        // through its code. If no cached POI holds that id, nothing is stored.
                        int tPosition = GlobalData.getPoiIndexByInterventionIDInCache(
                                interventionID);
                        if (tPosition != -1)
                        {
                            GlobalData.mPoiInterventions.set(tPosition, tInterv);
                        }
                    }
                    tIntent.putExtra("id", interventionID);
                }
            } catch (Exception e)
            {
                // Parse and cache errors are only logged. Because the server answered 200, the
                // action below is still success.
                Log.e("", e.toString());
            }

            tIntent.setAction("UPDATE_CONTRACT_INTERVENTION_SUCCESS");
        }else
            tIntent.setAction("UPDATE_CONTRACT_INTERVENTION_FAILED");

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(tIntent);
    }
}
