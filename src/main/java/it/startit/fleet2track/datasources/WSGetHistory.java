/*
 * Loads the position traces of one plate between two dates and stores them in
 * GlobalData.historyTraceList. It then broadcasts success together with the caller's showTable
 * choice. Errors and empty results are shown as dialogs instead of broadcasts, so receivers only
 * hear about a non-empty history.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.Trace;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetHistory extends HTTPSAbstractCall {

    /**
     * Kept from the request so the success broadcast can tell receivers whether to show the table
     * view.
     */
    private boolean showTable;

    public void getHistory(Context context, String plate, Date from, Date to, boolean showTable) {
        this.showTable = showTable;
        mContext = context;

        try {
            JSONObject obj = new JSONObject()
                    .put("personCode", GlobalData.personCode)
                    .put("plate", plate)
                    .put("periodFrom", URL_TIMESTAMP_FORMAT.format(from))
                    .put("periodTo", URL_TIMESTAMP_FORMAT.format(to))
                    .put("callerInfo", new CallerInfo().toJson());
            doPostRequest("https://servicesv2.telematics.example/api/Location/GetHistory", obj.toString(), false);
        } catch (Exception e1) {
            Functions.showWarningDialog(mContext, mContext.getString(R.string.unknown_error));
        }
    }

    @Override
    public void getRequestResult(int responseCode, JSONArray jArray) {

        if(responseCode == 200) {
            List<Trace> traces = new ArrayList<>();
            try {
                // Each element goes through Functions.parseTrace and is appended in response
                // order. A malformed element throws JSONException, which abandons the whole result
                // with a warning dialog and leaves historyTraceList unchanged.
                for(int i=0; i < jArray.length(); i++) {
                    //Process JSON Array
                    JSONObject jObj = jArray.getJSONObject(i);
                    Trace trace = Functions.parseTrace(jObj);
                    traces.add(trace);
                }

                //Process History
                if(traces.isEmpty()) {
                    // An empty array in a 200 reply means no route in the period. It is reported
                    // by dialog, with no broadcast.
                    Functions.showDialogNoRouteAvailable(mContext);
                } else {
                    List<Trace> tracesReversedOrder = new ArrayList<>(traces);
                    Collections.reverse(tracesReversedOrder);
                    // The stored list keeps the order of the response.
                    GlobalData.historyTraceList = traces;

                    Intent intent = new Intent("HISTORY_SUCCESS_ACTION_BROADCAST")
                            .putExtra("HISTORY_EXTRA_SUCCESS", showTable);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            } catch (JSONException e) {
                Functions.showWarningDialog(mContext, mContext.getString(R.string.unknown_error));
            }
        } else {
            Functions.showDialogConnectionError(mContext);
        }
    }

}
