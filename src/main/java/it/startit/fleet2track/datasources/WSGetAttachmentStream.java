/*
 * Fetches one Salesforce attachment with its content stream and swaps it into
 * GlobalData.mAttachmentsList in place of the entry with the same id. getAttachStream keeps the
 * share flag in a field. The success broadcast returns it as PARAM_SHARE together with attachID,
 * so receivers get back the flag they asked with. A non-200 code or any error while parsing or
 * replacing yields GET_ATTACHMENT_STREAM_FAILED.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.IntPair;
import com.annimon.stream.Stream;

import it.startit.fleet2track.beans.Attachment;
import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WSGetAttachmentStream extends HTTPSAbstractCall{
	
	private boolean share;
	
    public void getAttachStream(Context mContext, String attachID, boolean share) {
    	this.mContext = mContext;
		this.share = share;
		
		try {
			String ws_url = "https://api.provider.example/api/Salesforce/getAttachmentStream";
			JSONObject jsonData = new JSONObject();
			jsonData.put("personCode", GlobalData.personCode);
			jsonData.put("attachID", attachID);
			jsonData.put("callerInfo", new CallerInfo().toJson());
			doPostRequest(ws_url, jsonData.toString(), false);
		}catch (Exception e){
			Intent intent = new Intent("GET_ATTACHMENTS_FAILED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);	
		}		
	}

	@Override
	protected void getRequestResult(int responseCode, JSONObject jResult) {
		Intent intent = new Intent();
	    if (responseCode == HttpURLConnection.HTTP_OK) {
	    	try{
				Attachment attachmentBean = Functions.parseAttachment(jResult);
				// findIndexed gives an empty result when no cached attachment has this id, and
				// get() then throws into the failure branch, so the list must already hold the
				// attachment. Example: cached ids a, b, c and a response id b give index 1, and
				// entry 1 is replaced.
				IntPair<Attachment> item = Stream.of(GlobalData.mAttachmentsList).findIndexed((i,attBean)-> attBean.id.equals(attachmentBean.id)).get();
				GlobalData.mAttachmentsList.set(item.getFirst(), attachmentBean);
				intent.putExtra("attachID", attachmentBean.id);
				intent.putExtra("PARAM_SHARE", share);
				intent.setAction("GET_ATTACHMENT_STREAM_SUCCESS");
	    	}catch(Exception e){
				intent.setAction("GET_ATTACHMENT_STREAM_FAILED");
	    	}
		} else {
			intent.setAction("GET_ATTACHMENT_STREAM_FAILED");
		}
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
