/*
 * Downloads the beacons for the current client code, publishes them as GlobalData.filterBeacon,
 * then broadcasts FOUND_BEACON_TO_INIT. A non-200 answer broadcasts nothing and shows the
 * connection-error dialog from Functions instead.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.Beacon;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetBeacons extends HTTPSAbstractCall{



	public void getBeacon(Context mContext) {
		this.mContext = mContext;
        try {
            String ws_url = "https://api.provider.example/api/Device/getBeaconsToInit";
            JSONObject jsonData = new JSONObject();
            jsonData.put("clientCode", GlobalData.clientCode);
            this.doPostRequest(ws_url, jsonData.toString(), false);
        }catch(Exception e){

        }
    }

	public void getRequestResult(int responseCode, JSONArray jsonArray){
		
	    if (responseCode == HttpURLConnection.HTTP_OK) {
	        List<Beacon> listBeacon = new ArrayList<Beacon>();
            // Each element is parsed on its own; one that throws JSONException is skipped after
            // printing its stack trace, so 5 elements with 1 bad one give a list of 4.
            for(int i = 0; i < jsonArray.length();i++){
                try {
                    Beacon beaconBean = Functions.parseBeacon(jsonArray.getJSONObject(i));
                    listBeacon.add(beaconBean);
                }catch(JSONException e) {
                    e.printStackTrace();
                }
	    	}
            // The reference is replaced, not merged, and an empty array yields an empty list.
            GlobalData.filterBeacon = listBeacon;
            Intent intent = new Intent();
            intent.setAction("FOUND_BEACON_TO_INIT");
	        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	    } else {
	        Functions.showDialogConnectionError(mContext);
	    }
	}
}
