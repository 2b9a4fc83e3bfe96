/*
 * Posts a work-shift cancellation with the shift id and a causal text as JSON, then reports the
 * outcome through a local broadcast. Only the response code is read: 200 gives
 * SUCCESS_CANCEL_WORKSHIFT, any other code gives CANCEL_WORKSHIFT_FAILED.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WSCancelWorkShift extends HTTPSAbstractCall{

	public void cancelWorkShift(Context mContext, long id, final String causal) {

		// Stored in the inherited field because getRequestResult uses it to reach
		// LocalBroadcastManager.
		this.mContext = mContext;
		try {
			String ws_url = "https://api.provider.example/api/TimeTracking/cancelWorkShift";
			JSONObject jsonData = new JSONObject();
			jsonData.put("id", id);
			jsonData.put("causal", causal);
			doPostRequest(ws_url, jsonData.toString(), false);
		}catch(Exception e){

		}
    }

	public void getRequestResult(int responseCode, JSONObject jResult){
        Intent intent = new Intent();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			intent.setAction("SUCCESS_CANCEL_WORKSHIFT");
		} else {
			intent.setAction("CANCEL_WORKSHIFT_FAILED");
		}
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);		
	}

}
