/*
 * Assigns or releases a route for the current person for today. set and leave store the operation,
 * route and plate in fields, sendRequest posts the body, and the JSONArray result callback uses
 * those fields to update GlobalData and pick one of four broadcast actions. Because the fields
 * belong to the instance, a second call before the first reply changes what that reply reports.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.util.GlobalData;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSAssignRoute extends HTTPSAbstractCall {

    private boolean leaving = false;
    private String routeCode = null;
    private String plate = null;

    public void set(Context mContext, String routeCode, String plate) {
        leaving = false;
        this.routeCode = routeCode;
        this.plate = plate;
        sendRequest(mContext, routeCode, GlobalData.personCode, plate);
    }

    public void leave(Context mContext, String routeCode) {
        leaving = true;
        this.routeCode = routeCode;
        // Passing null makes JSONObject.put drop the assignToCode and plate keys, so a release
        // body carries only person, period, route and caller info.
        sendRequest(mContext, routeCode, null, null);
    }

    private void sendRequest(Context mContext, String routeCode, String assignToCode, String plate) {
        this.mContext = mContext;

        // day wide period
        Calendar theDay = Calendar.getInstance();
        // Builds today's span from midnight to the last second of the day; the clone lets the end
        // be set without moving the start. For example, a call at 14:32 gives 00:00:00 to 23:59:59
        // of the same date.
        theDay.set(Calendar.HOUR_OF_DAY, 0);
        theDay.set(Calendar.MINUTE, 0);
        theDay.set(Calendar.SECOND, 0);
        Calendar theDayEnd = (Calendar) theDay.clone();
        theDayEnd.set(Calendar.HOUR_OF_DAY, 23);
        theDayEnd.set(Calendar.MINUTE, 59);
        theDayEnd.set(Calendar.SECOND, 59);

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("personCode", GlobalData.personCode);
            jsonObject.put("periodFrom", JSON_TIMESTAMP_FORMAT.format(theDay.getTime()));
            jsonObject.put("periodTo", JSON_TIMESTAMP_FORMAT.format(theDayEnd.getTime()));
            jsonObject.put("assignToCode", assignToCode);
            jsonObject.put("plate", plate);
            jsonObject.put("routeCode", routeCode);
            jsonObject.put("callerInfo", new CallerInfo().toJson());

            doPostRequest("https://services.company.example/api/Salesforce/AssignRoute", jsonObject.toString(), false);

        } catch (Exception e1) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(getIntentAction(false)));
        }
    }

    /**
     * leaving chooses the LEAVE or SET pair, and success chooses the action within that pair.
     */
    private String getIntentAction(boolean success) {
        if (leaving) return success ? "ASSIGN_ROUTE_LEAVE_SUCCESS" : "ASSIGN_ROUTE_LEAVE_FAILED";
        else return success ? "ASSIGN_ROUTE_SET_SUCCESS" : "ASSIGN_ROUTE_SET_FAILED";
    }

    @Override
    protected void getRequestResult(int statusCode, JSONArray jsonResArray) {
        Intent intent = new Intent();
        if (statusCode == 200) {
            // After a successful release the stored route and plate are cleared; after an
            // assignment they become the values that were sent.
            GlobalData.setMySalesforceRoute(leaving ? null : routeCode, leaving ? null : plate);
            intent.setAction(getIntentAction(true));
        } else {
            intent.setAction(getIntentAction(false));
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
