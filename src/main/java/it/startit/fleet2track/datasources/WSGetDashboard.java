/*
 * Requests the dashboard data of one vehicle plate and broadcasts it as a Parcelable extra. If the
 * response cannot be turned into a DashBoard, it resends the same request once. getDashboard
 * stores its arguments in fields so getRequestResult can repeat the call. Because retriesLeft is
 * never reset, each instance allows only a single retry.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.DashBoard;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.util.Date;

import org.json.JSONObject;

public class WSGetDashboard extends HTTPSAbstractCall {

    /**
     * Automatic resends left for this instance; starting at 1 allows at most two requests in
     * total.
     */
    private int retriesLeft = 1;
    private String plate;
    private Date lastPositionDatetime;

    public void getDashboard(Context context, String plate, Date lastPositionDatetime) {
        this.plate = plate;
        this.lastPositionDatetime = lastPositionDatetime;
        mContext = context;
        try {
            JSONObject obj = new JSONObject()
                    .put("personCode", GlobalData.personCode)
                    .put("plate", plate)
                    .put("lastPositionDatetime", JSON_TIMESTAMP_FORMAT_WITHOUT_T.format(lastPositionDatetime))
                    .put("callerInfo", new CallerInfo().toJson());
            doPostRequest("https://servicesv2.telematics.example/api/Dashboard/GetDashBoard", obj.toString(), true);
        } catch (Exception e) {
            // A failure while building the request shows a warning dialog and sends no broadcast.
            Functions.showWarningDialog(mContext, mContext.getString(R.string.unknown_error));
        }
    }

    @Override
    public void getRequestResult(int responseCode, JSONObject jObj) {

        // The intent starts as the failure action and becomes success only when Gson returns a
        // non-null DashBoard, so every other path ends as failure.
        Intent intent = new Intent("GET_DASHBOARD_FAILED");

        if(responseCode == 200) {
            try {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                DashBoard dashBoard = gson.fromJson(jObj.toString(), DashBoard.class);
                if(dashBoard != null) {
                    intent.setAction("GET_DASHBOARD_SUCCESS");
                    intent.putExtra("EXTRA_DASHBOARD_DATA", (Parcelable) dashBoard);
                }
            } catch (Exception e) {
                Log.e("",e.toString());
            }
        }

        // With a retry left, the counter is decremented before resending, so a second failure
        // falls through to the broadcast. The plate extra lets receivers match the result to the
        // vehicle they asked about.
        if(intent.getAction().equals("GET_DASHBOARD_FAILED")
                && retriesLeft > 0) {
            retriesLeft--;
            getDashboard(mContext, plate, lastPositionDatetime);
        } else {
            intent.putExtra("EXTRA_PLATE", plate);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

}
