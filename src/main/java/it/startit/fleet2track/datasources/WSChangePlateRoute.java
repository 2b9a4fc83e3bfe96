/*
 * Asks the server to assign a plate to the current person's Salesforce route for the whole current
 * day. On a 200 it also writes the plate to the cached route. changePlate keeps the plate in a
 * field so that getRequestResult, which receives a JSON array response, can store it only after
 * success. Every path, including a failure while building the request, ends in a
 * CHANGE_PLATE_ROUTE_SUCCESS or CHANGE_PLATE_ROUTE_FAILED broadcast.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSChangePlateRoute extends HTTPSAbstractCall{

    /**
     * Holds the plate from the last changePlate call until the response is handled; null before
     * any call.
     */
    private String plate = null;

    public void changePlate(Context context, final String plate){
        this.mContext = context;
        this.plate = plate;

        // Bounds of the current local day: for a call at 14:30, periodFrom is 00:00:00 and
        // periodTo is 23:59:59 of that same date.
        Calendar cal1 = Calendar.getInstance();
        cal1.set(Calendar.HOUR_OF_DAY, 0); //set hours to zero
        cal1.set(Calendar.MINUTE, 0); // set minutes to zero
        cal1.set(Calendar.SECOND, 0); //set seconds to zero

        // The clone keeps the same date, so only the time fields change for the upper bound.
        Calendar cal2 = (Calendar) cal1.clone();
        cal2.set(Calendar.HOUR_OF_DAY, 23); //set hours to 23
        cal2.set(Calendar.MINUTE, 59); // set minutes to 59
        cal2.set(Calendar.SECOND, 59); //set seconds to 59

        try {
            String ws_url = "https://api.provider.example/api/Salesforce/ChangePlate";
            JSONObject jsonData = new JSONObject();
            jsonData.put("personCode", GlobalData.personCode);
            jsonData.put("periodFrom", JSON_TIMESTAMP_FORMAT.format(cal1.getTime()));
            jsonData.put("periodTo", JSON_TIMESTAMP_FORMAT.format(cal2.getTime()));
            jsonData.put("assignToCode", GlobalData.personCode);
            jsonData.put("plate", plate);
            // requireNonNull throws when no route is cached; the catch turns that into the failure
            // broadcast and no request is sent.
            jsonData.put("routeCode", Objects.requireNonNull(GlobalData.getMySalesforceRoute()).getCode());
            jsonData.put("callerInfo", new CallerInfo().toJson());

            doPostRequest(ws_url, jsonData.toString(), false, false);

        }catch(Exception e){
            Intent intent = new Intent(getIntentAction(false));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    protected void getRequestResult(int responseCode, JSONArray jResult){
        Intent intent = new Intent();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Written only on a 200, so a rejected change leaves the cached plate as it was.
            GlobalData.setMySalesforceRoutePlate(plate);
            intent.setAction(getIntentAction(true));
        } else {
            intent.setAction(getIntentAction(false));
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private String getIntentAction(boolean success){
        return success ? "CHANGE_PLATE_ROUTE_SUCCESS" : "CHANGE_PLATE_ROUTE_FAILED";
    }
}
