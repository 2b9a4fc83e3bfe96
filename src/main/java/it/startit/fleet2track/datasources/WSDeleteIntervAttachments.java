/*
 * Deletes the attachments of one contract intervention for the current person, optionally only
 * those of one file type. It reports DELETE_INTERV_ATTACHMENTS_SUCCESS or
 * DELETE_INTERV_ATTACHMENTS_FAILED. Both getRequestResult overloads map the response the same way.
 * The outcome therefore depends only on the status code, whether the body arrives as an object or
 * as an array.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSDeleteIntervAttachments extends HTTPSAbstractCall{

	public void deleteAttachments(Context mContext, int interventionID, String fileType) {
    	this.mContext = mContext;

		try {
			String ws_url = "https://api.provider.example/api/Contracts/DeleteAttachments";
			JSONObject jsonData = new JSONObject();
			jsonData.put("personCode", GlobalData.personCode);
			jsonData.put("interventionID", interventionID);
			jsonData.put("callerInfo", new CallerInfo().toJson());

			// With a null fileType no type key is added, so the request names only the
			// intervention.
			if (fileType!=null)
				jsonData.put("type", fileType);

			doPostRequest(ws_url, jsonData.toString(), true);
		}catch (Exception e){
			Intent intent = new Intent("DELETE_INTERV_ATTACHMENTS_FAILED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}	
	}


	@Override
	protected void getRequestResult(int responseCode, JSONObject jResult) {
		Intent intent = new Intent();
	    if (responseCode == HttpURLConnection.HTTP_OK) {
			intent.setAction("DELETE_INTERV_ATTACHMENTS_SUCCESS");
        }else{
			intent.setAction("DELETE_INTERV_ATTACHMENTS_FAILED");
        }
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Same mapping as the JSONObject overload; neither one reads the body.
	 */
	@Override
	protected void getRequestResult(int responseCode, JSONArray jResult) {
		Intent intent = new Intent();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			intent.setAction("DELETE_INTERV_ATTACHMENTS_SUCCESS");
		}else{
			intent.setAction("DELETE_INTERV_ATTACHMENTS_FAILED");
		}
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
