/*
 * Sends a lunch break for the current person with position, place and notes. On a 200 reply it
 * turns the returned JSON into a WorkShift, appends it to the shared daily shift list and
 * broadcasts SUCCESS_ADD_LUNCH_TIME. Any other status, including the 500 used for transport
 * failures, broadcasts ADD_LUNCH_TIME_FAILED.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;

import it.startit.fleet2track.beans.WorkShift;
import it.startit.fleet2track.util.GlobalData;

import org.json.JSONObject;

public class WSAddLunchTime extends HTTPSAbstractCall {

    public void addLunchTime(Context mContext, Location location, String notes, String place) {
        this.mContext = mContext;
        JSONObject jBody;
        // An exception while building the body means no request is made and ADD_LUNCH_TIME_FAILED is
        // broadcast.
        try {
            jBody = new JSONObject();
            jBody.put("clientCode", GlobalData.clientCode);
            jBody.put("personCode", GlobalData.personCode);
            // location must be non-null; otherwise getLatitude throws and the failure broadcast
            // runs with no request sent.
            jBody.put("latitude", location.getLatitude());
            jBody.put("longitude", location.getLongitude());
            jBody.put("place", place);
            jBody.put("notes", notes);

            doPostRequest("https://services.company.example/api/TimeTracking/addLunchTime", jBody.toString(), false);
        } catch (Exception ignored) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ADD_LUNCH_TIME_FAILED"));
        }
    }

    @Override
    public void getRequestResult(int statusCode, JSONObject jsonObject) {
        Intent intent = new Intent();
        if (statusCode == 200) {
            WorkShift workShift = null;
            try {
                // The reply is re-serialized and read by Gson with this date pattern. If Gson
                // throws, workShift stays null and nothing is added, yet success is still
                // broadcast.
                workShift = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create()
                        .fromJson(jsonObject.toString(), WorkShift.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (workShift != null)
                GlobalData.mDailyWorkShifts.add(workShift);
            intent.setAction("SUCCESS_ADD_LUNCH_TIME");
        } else {
            intent.setAction("ADD_LUNCH_TIME_FAILED");
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
