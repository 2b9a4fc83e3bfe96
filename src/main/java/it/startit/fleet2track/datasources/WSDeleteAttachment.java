/*
 * Deletes one Salesforce attachment on the server by id and file name. It broadcasts
 * DELETE_ATTACHMENT_SUCCESS on a 200 and DELETE_ATTACHMENT_FAILED otherwise. A failure while
 * building the request body sends the same failure action directly. No cached attachment list is
 * touched here.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.Attachment;
import it.startit.fleet2track.beans.CallerInfo;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WSDeleteAttachment extends HTTPSAbstractCall{

	/**
	 * attachmentBean must be non-null: reading its fields on null throws, and the catch turns that
	 * into the failure broadcast.
	 */
	public void deleteAttach( Context mContext, Attachment attachmentBean){
    	this.mContext = mContext;
		try {
			String ws_url = "https://api.provider.example/api/Salesforce/DeleteAttachment";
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
			intent.setAction("DELETE_ATTACHMENT_SUCCESS");
        }else{
			intent.setAction("DELETE_ATTACHMENT_FAILED");
        }
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
