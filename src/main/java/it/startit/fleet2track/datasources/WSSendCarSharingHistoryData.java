/*
 * Uploads the car-sharing history events queued in GlobalData.listHistoryEvent and, on success,
 * removes the events the server acknowledges. sendCarSharingHistoryData serializes each queued
 * event and posts the list with the caller info. A reply handled as a JSON object only maps the
 * status to a broadcast. A reply handled as a JSON array lists origin codes, which are deleted
 * from the local database and from the in-memory queue. Both handlers broadcast success or failure
 * with the status code.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.database.TBHistoryEvent;
import it.startit.fleet2track.database.viewmodel.VMHistoryEvent;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSSendCarSharingHistoryData extends HTTPSAbstractCall {

    /**
     * Echoed as IS_FROM_SERVICE, but only in the failure broadcasts of the JSON object handler.
     */
    private boolean isFromService = false;
    private VMHistoryEvent historyEventViewModel;

    public void sendCarSharingHistoryData(Context mContext, boolean isFromService) {
        this.mContext = mContext;
        this.isFromService = isFromService;
        try {
            JSONArray listHistoryEvent = new JSONArray();
            // An empty queue still posts a request with an empty listOfHistoryEvents array.
            for (TBHistoryEvent tbHistoryEvent : GlobalData.listHistoryEvent) {
                listHistoryEvent.put(new JSONObject()
                        .put("origin", tbHistoryEvent.getOrigin())
                        .put("clientCode", tbHistoryEvent.getClientCode())
                        .put("originCode", tbHistoryEvent.getOriginCode())
                        .put("personCode", tbHistoryEvent.getPersonCode())
                        .put("idCarSharing", tbHistoryEvent.getIdCarSharing())
                        .put("eventValue", tbHistoryEvent.getEventValue())
                        .put("unixTimeStamp", tbHistoryEvent.getUnixTimeStamp())
                        .put("plate", tbHistoryEvent.getPlate()));
            }
            JSONObject jsonObject = new JSONObject()
                    .put("listOfHistoryEvents", listHistoryEvent)
                    .put("callerInfo", new CallerInfo().toJson());
            doPostRequest("https://services.telemetry.example/api/Device/SendCarSharingHistoryData", jsonObject.toString(), false);
        } catch (Exception ex) {
            // Build failures show a generic warning dialog and send no broadcast.
            Functions.showWarningDialog(this.mContext, mContext.getString(R.string.unknown_error_generic));
        }
    }

    @Override
    protected void getRequestResult(int statusCode, JSONObject json) {
        Intent i = new Intent();
        if (statusCode == 200) {
            i.setAction("SEND_CAR_SHARING_COMMAND_SUCCESS");
        } else {
            i.setAction("SEND_CAR_SHARING_COMMAND_FAILED");
            i.putExtra("EXTRA_ERROR_CODE", statusCode);
            i.putExtra("IS_FROM_SERVICE", isFromService);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    @Override
    public void getRequestResult(int statusCode, JSONArray response) {
        Intent i = new Intent();
        i.setAction("SEND_CAR_SHARING_COMMAND_FAILED");
        if (statusCode == 200) {
            i.setAction("SEND_CAR_SHARING_COMMAND_SUCCESS");
            Gson gson = new Gson();
            // Gson reads the array as strings, e.g. ["A1","B2"] gives two codes, each deleted from
            // the database and then looked up in the queue.
            List<String> listOriginCode = gson.fromJson(response.toString(), new TypeToken<ArrayList<String>>() {
            }.getType());
            historyEventViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(((GlobalData) mContext.getApplicationContext())).create(VMHistoryEvent.class);
            for (String originCode : listOriginCode) {
                historyEventViewModel.deleteWithOriginCode(originCode);
                // Only the first queued event with that origin code is removed; a code missing
                // from the queue is still deleted from the database.
                TBHistoryEvent tbHistoryEvent = GlobalData.listHistoryEvent.stream().filter(historyEvent -> historyEvent.getOriginCode().equals(originCode)).findFirst().orElse(null);
                if (tbHistoryEvent != null)
                    GlobalData.listHistoryEvent.remove(tbHistoryEvent);
            }
        } else {
            // Unlike the object handler, this failure carries no IS_FROM_SERVICE extra.
            i.putExtra("EXTRA_ERROR_CODE", statusCode);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }
}
