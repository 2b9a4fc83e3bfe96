/*
 * Deletes one vehicle attachment on the server, sending its id and file name. It broadcasts
 * DELETE_ATTACHMENT_SUCCESS after a 200 and DELETE_ATTACHMENT_FAILED otherwise, also when building
 * the request throws. These are the same actions the Salesforce attachment delete sends, so a
 * receiver of those actions hears both.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.VehicleAttachment;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WSDeleteVehicleAttachment extends HTTPSAbstractCall{

	public void deleteAttach( Context mContext, VehicleAttachment attachmentBean){
    	this.mContext = mContext;
		try {
			String ws_url = "https://api.provider.example/api/Device/DeleteAttachment";
			JSONObject jsonData = new JSONObject();
			jsonData.put("attachID", attachmentBean.id);
			jsonData.put("filename", attachmentBean.fileName);
			jsonData.put("callerInfo", new CallerInfo().toJson());
			doPostRequest(ws_url, jsonData.toString(), true);
		}catch (Exception e){
			Intent intent = new Intent("DELETE_ATTACHMENT_FAILED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);	
		}	
	}

	@Override
	protected void getRequestResult(int responseCode, JSONObject jResult) {
		Intent intent = new Intent();
	    if (responseCode == HttpURLConnection.HTTP_OK) {
			// Only the status code matters; the response body is not read.
			intent.setAction("DELETE_ATTACHMENT_SUCCESS");
        }else{
			intent.setAction("DELETE_ATTACHMENT_FAILED");
        }
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
