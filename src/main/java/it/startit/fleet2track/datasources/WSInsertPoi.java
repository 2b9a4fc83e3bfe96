/*
 * Sends a new POI to the server. Success is reported by a local broadcast and failure by a
 * connection-error dialog.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.util.Functions;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WSInsertPoi extends HTTPSAbstractCall {
    public void insertPoi(Context mContext, Poi poi) {
        this.mContext = mContext;
        // Any exception in this block ends the call with no broadcast and no dialog.
        try {
            Gson gson = new Gson();
            // Gson serializes the Poi using its field names. The text is parsed back into a
            // JSONObject so that it nests as an object rather than as a quoted string.
            String json = gson.toJson(poi);

            JSONObject jObjParam = new JSONObject();
            jObjParam.put("poi", new JSONObject(json));
            jObjParam.put("callerInfo", new CallerInfo().toJson());
            doPostRequest("https://services.example/api/Poi/insertPoi", jObjParam.toString(), false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void getRequestResult(int responseCode, JSONObject obj){
        if (responseCode == HttpURLConnection.HTTP_OK) {
            Intent intent = new Intent();
            intent.setAction("insert_poi_success");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else {
            // A non-OK code shows a dialog instead of sending a failure broadcast, so listeners
            // only hear about success.
            Functions.showDialogConnectionError(mContext);
        }
    }
}
