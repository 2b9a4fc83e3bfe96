/*
 * Fetches the current user's work shifts for today from the time-tracking service, stores them in
 * GlobalData.mDailyWorkShifts and reports the outcome through a local broadcast.
 * getDailyWorkShifts builds the request and hands it to doPostRequest, and getRequestResult
 * receives the status code and response array. The shared list is cleared first and refilled only
 * by a successful parse, so it should be read after the success broadcast.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.WorkShift;
import it.startit.fleet2track.util.GlobalData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSGetDailyWorkShifts extends HTTPSAbstractCall {
    public void getDailyWorkShifts(Context context) {
        mContext = context;
        // Cleared before the request, so until a new response is parsed readers see no list rather
        // than an earlier one.
        GlobalData.mDailyWorkShifts = null;
        try {
            // The window is today in the device time zone, from 00:00:00.000 to 23:59:59. The same
            // Calendar is reused, so the second group of calls only moves the time of day.
            Calendar startCal = Calendar.getInstance();
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            Date from = startCal.getTime();
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
            Date to = startCal.getTime();
            JSONObject obj = new JSONObject()
                    .put("personCode", GlobalData.personCode)
                    .put("periodFrom", JSON_TIMESTAMP_FORMAT.format(from))
                    .put("periodTo", JSON_TIMESTAMP_FORMAT.format(to));
            // Errors while building the body are swallowed, so in that case no broadcast is sent
            // and the list stays null.
            doPostRequest("https://servicesv2.telematics.example/api/TimeTracking/getDailyWorkShifts", obj.toString(), false);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void getRequestResult(int responseCode, JSONArray jArray) {

        Intent intent = new Intent();

        if (responseCode == 200) {
            try {
                // Dates are read with the pattern yyyy-MM-dd'T'HH:mm:ss. A date in any other shape
                // makes fromJson throw, and the outer catch then reports failure.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                Type type = new TypeToken<ArrayList<WorkShift>>() {}.getType();
                GlobalData.mDailyWorkShifts = gson.fromJson(jArray.toString(), type);
                for (WorkShift workShift : GlobalData.mDailyWorkShifts) {
                    // A duration is computed only for shifts that are not canceled, have type 1 or
                    // 2, and have an end date.
                    if (!workShift.canceled && (workShift.type == 1 || workShift.type ==2) && workShift.endLocalDate != null) {
                        String duration = "";
                        try {
                            // Example: a difference of 9,000,000 ms gives 9,000,000 / 3,600,000 =
                            // 2 hours and 9,000,000 / 60,000 = 150, and 150 % 60 = 30 minutes.
                            // Both are passed as strings to duration_format.
                            long diffMillis = workShift.endLocalDate.getTime() - workShift.startLocalDate.getTime();
                            long diffHours = diffMillis / (60 * 60 * 1000);
                            long diffMinutes = diffMillis / (60 * 1000) % 60;
                            duration = mContext.getString(R.string.duration_format, String.valueOf(diffHours), String.valueOf(diffMinutes));
                        } catch (Exception ignored) {}
                        // If the calculation throws, for example on a missing start date, the
                        // shift gets an empty string.
                        workShift.duration = duration;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse error, including a null array, discards partial data, so the list is
                // either complete or null.
                GlobalData.mDailyWorkShifts = null;
            }
                // A 200 response broadcasts success only when the list was parsed; otherwise the
                // list stays null and failure is broadcast.
                intent.setAction(GlobalData.mDailyWorkShifts != null ? "SUCCESS_GET_DAILY_WORKSHIFTS" : "GET_DAILY_WORKSHIFTS_FAILED");
        } else {
            intent.setAction("GET_DAILY_WORKSHIFTS_FAILED");
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }
}
