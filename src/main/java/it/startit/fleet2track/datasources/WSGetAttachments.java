/*
 * Loads the attachment list of one Salesforce task for the current person into
 * GlobalData.mAttachmentsList. It then broadcasts GET_ATTACHMENTS_SUCCESS or
 * GET_ATTACHMENTS_FAILED. The response is handled as a JSON array, and each element is parsed by
 * Functions.parseAttachment.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSGetAttachments extends HTTPSAbstractCall{

	public void getAttach( Context mContext, String codeSalesForceTask){
    	this.mContext = mContext;
		try {
			String ws_url = "https://api.provider.example/api/Salesforce/getAttachments";
			JSONObject jsonData = new JSONObject();
			jsonData.put("personCode", GlobalData.personCode);
			jsonData.put("salesforceID", codeSalesForceTask);
			jsonData.put("callerInfo", new CallerInfo().toJson());
			doPostRequest(ws_url, jsonData.toString(), true);
		}catch (Exception e){
			Intent intent = new Intent("GET_ATTACHMENTS_FAILED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);	
		}		
	}

	@Override
	protected void getRequestResult(int responseCode, JSONArray jsonArray) {
		// Cleared before the status is checked, so any non-200 answer leaves the list empty.
		GlobalData.mAttachmentsList.clear();
		Intent intent = new Intent();
	    if (responseCode == HttpURLConnection.HTTP_OK) {
	    	try{
	    		// A parse error partway keeps the items already added and reports failure: if
	    		// element 2 of 4 fails, elements 0 and 1 stay in the list.
	    		for(int i = 0; i < jsonArray.length(); i++){
					GlobalData.mAttachmentsList.add(Functions.parseAttachment(jsonArray.getJSONObject(i)));
				}
				intent.setAction("GET_ATTACHMENTS_SUCCESS");
	    	}catch(Exception e){
				intent.setAction("GET_ATTACHMENTS_FAILED");
	    	}
		} else {
			intent.setAction("GET_ATTACHMENTS_FAILED");
		}
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		
	}
}
