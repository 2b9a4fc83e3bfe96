/*
 * Fetches the current person's Salesforce routes for today and reports the outcome through local
 * broadcasts. getRoutes builds a JSON body that spans local midnight to 23:59:59. It stores the
 * two flags it must echo later and posts the body. The overridden getRequestResult then replaces
 * GlobalData.mSalesforceRoutes with the parsed list and broadcasts success or failure. Receivers
 * get askConfirmation and showChoiseDialog back as extras, so the values come from whichever
 * request last set them on this instance.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.SalesforceRoute;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSGetSalesforceRoutes extends HTTPSAbstractCall {
    /**
     * Kept from the request until the asynchronous response, so that both broadcast paths can
     * return it as EXTRA_ASK_CONFIRMATION.
     */
    boolean askConfirmation;
    boolean showChoiseDialog;

    /**
     * Shorthand that passes true for showChoiseDialog.
     */
    public void getRoutes(Context context, boolean on, boolean loading, boolean askConfirmation) {
        getRoutes(context, on, loading, askConfirmation, true);
    }

    public void getRoutes(Context context, boolean on, boolean loading, boolean askConfirmation, boolean showChoiseDialog) {
        this.mContext = context;
        this.askConfirmation = askConfirmation;
        this.showChoiseDialog = showChoiseDialog;
        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        // Cloned so the end shares today's date and only its time changes, which gives the range
        // 00:00:00 to 23:59:59 of the day of the call.
        Calendar endDate = (Calendar) startDate.clone();
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);

        try {
            JSONObject jObjParam = new JSONObject();
            jObjParam.put("personCode", GlobalData.personCode);
            jObjParam.put("periodFrom", JSON_TIMESTAMP_FORMAT.format(startDate.getTime()));
            jObjParam.put("periodTo", JSON_TIMESTAMP_FORMAT.format(endDate.getTime()));
            // The on flag is sent as onlyAvailable.
            jObjParam.put("onlyAvailable", on);
            jObjParam.put("callerInfo", new CallerInfo().toJson());

            doPostRequest("https://services.example/api/Salesforce/GetSalesforceRoutes", jObjParam.toString(), loading, !loading);
        } catch (Exception e) {
            // This early failure carries only EXTRA_ASK_CONFIRMATION and has no EXTRA_FOR_CHANGE
            // extra.
            LocalBroadcastManager.getInstance(mContext)
                    .sendBroadcast(new Intent("GET_SALESFORCE_ROUTES_FAILED").putExtra("EXTRA_ASK_CONFIRMATION", askConfirmation));
        }
    }

    @Override
    protected void getRequestResult(int responseCode, JSONArray jsonArray) {
        Intent intent = new Intent();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                Gson gson = new Gson();
                // The whole list is replaced, not merged. A Gson error leaves the previous value
                // in place and sends the failure action.
                GlobalData.mSalesforceRoutes = gson.fromJson(jsonArray.toString(), new TypeToken<ArrayList<SalesforceRoute>>() {}.getType());
                intent.setAction("GET_SALESFORCE_ROUTES_SUCCESS");
            } catch (Exception ex) {
                intent.setAction("GET_SALESFORCE_ROUTES_FAILED");
            }
        } else {
            intent.setAction("GET_SALESFORCE_ROUTES_FAILED");
        }
        intent.putExtra("EXTRA_ASK_CONFIRMATION", askConfirmation);
        intent.putExtra("EXTRA_FOR_CHANGE", showChoiseDialog);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
