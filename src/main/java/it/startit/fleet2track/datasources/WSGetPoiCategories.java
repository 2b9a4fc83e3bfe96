/*
 * Loads the client's point-of-interest categories into GlobalData.categories and broadcasts
 * get_categ_success or get_categ_failed.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.PoiCategory;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSGetPoiCategories extends HTTPSAbstractCall {
    public void getCategories(Context context) {
        mContext = context;

        try {
            JSONObject obj = new JSONObject()
                    .put("clientCode", GlobalData.clientCode)
                    .put("callerInfo", new CallerInfo().toJson());
            // A request-building error is swallowed: no dialog and no broadcast.
            doPostRequest("https://servicesv2.telematics.example/api/Poi/getPoiCategories", obj.toString(), false);
        } catch (Exception e1) {

        }

    }

    @Override
    public void getRequestResult(int responseCode, JSONArray jArray) {
        // Only a 200 reply broadcasts; any other code shows the connection-error dialog instead.
        if (responseCode == 200) {
            Intent intent = new Intent();
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<List<PoiCategory>>() {
                }.getType();
                // Gson converts the array into PoiCategory objects in response order. If
                // conversion throws, get_categ_failed is sent and the previous categories are
                // kept.
                GlobalData.categories = gson.fromJson(jArray.toString(), type);
                intent.setAction("get_categ_success");
            } catch (Exception e) {
                intent.setAction("get_categ_failed");
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else {
            Functions.showDialogConnectionError(mContext);
        }
    }
}
