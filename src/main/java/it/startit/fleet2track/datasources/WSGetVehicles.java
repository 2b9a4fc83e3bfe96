/*
 * Fetches the person's vehicle list, parsed as plain strings, into GlobalData.mVehicles and
 * announces the result by local broadcast. Unlike the other calls here, the body holds only
 * personCode.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSGetVehicles extends HTTPSAbstractCall {
    public void getVehicles(Context c) {
        this.mContext = c;
        try {
            JSONObject jObjParam = new JSONObject();
            jObjParam.put("personCode", GlobalData.personCode);
            doPostRequest("https://services.example/api/TimeTracking/getVehicles", jObjParam.toString(), false);
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("GET_VEHICLES_FAILED"));
        }
    }
    @Override
    public void getRequestResult(int responseCode, JSONArray jsonArray) {
        Intent intent = new Intent();
        // Starts as failure and is switched only when Gson parses the array. A non-OK code or a
        // parse error therefore both send GET_VEHICLES_FAILED and keep the previous mVehicles.
        intent.setAction("GET_VEHICLES_FAILED");
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                Gson gson = new Gson();
                GlobalData.mVehicles = gson.fromJson(jsonArray.toString(), new TypeToken<ArrayList<String>>() {}.getType());
                intent.setAction("SUCCESS_GET_VEHICLES");
            } catch (Exception ignored) {}
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
