/*
 * Fetches the plate strings available to the current person into GlobalData.mPlates and broadcasts
 * GET_PLATES_SUCCESS or GET_PLATES_FAILED.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.startit.fleet2track.util.GlobalData;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSGetPlates extends HTTPSAbstractCall {

    public void getPlates(Context context) {
        mContext = context;

        try {
            JSONObject obj = new JSONObject().put("personCode", GlobalData.personCode);
            doPostRequest("https://servicesv2.telematics.example/api/Device/getPlates", obj.toString(), true);
        } catch (Exception e) {
            // A request-building error is reported with the same failure action as a bad response.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("GET_PLATES_FAILED"));
        }

    }

    @Override
    public void getRequestResult(int responseCode, JSONArray jArray) {

        Intent intent = new Intent();
        // Failure is the default, so a non-200 code and a parse exception both send
        // GET_PLATES_FAILED. In those cases mPlates keeps its previous value, because it is
        // assigned only after a successful conversion.
        intent.setAction("GET_PLATES_FAILED");

        try {

            if (responseCode == 200) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<String>>(){}.getType();
                    GlobalData.mPlates = gson.fromJson(jArray.toString(), type);
                    intent.setAction("GET_PLATES_SUCCESS");
            }

        } catch (Exception e) {
            intent.setAction("GET_PLATES_FAILED");
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }
}
