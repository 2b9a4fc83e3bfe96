/*
 * Uploads a batch of attachments in a single request and reports whether the server accepted it.
 * sendAttach copies each Attachment's fields into a JSON array and posts it with the person code.
 * The response handler ignores the body and maps the status code to a success or failure
 * broadcast.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.Attachment;
import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSInsertAttachment extends HTTPSAbstractCall {
    public void sendAttach(Context c, List<Attachment> attachments, int type) {
        this.mContext = c;
        try {
            JSONArray array = new JSONArray();
            for (Attachment attach: attachments) {
                // Fields are copied as they are, and saleforceID is sent under the key
                // salesforceID. An empty list sends an empty array.
                array.put(new JSONObject()
                        .put("salesforceID", attach.saleforceID)
                        .put("uploadedBy", attach.uploadedBy)
                        .put("fileStream", attach.fileStream)
                        .put("type", attach.type)
                        .put("filename", attach.fileName)
                );
            }
            JSONObject jObjParam = new JSONObject();
            jObjParam.put("personCode", GlobalData.personCode);
            jObjParam.put("attachments", array);
            jObjParam.put("callerInfo", new CallerInfo().toJson());

            // Type 1 posts to the Salesforce endpoint; any other value, such as 0 or 2, goes to
            // the Contracts endpoint.
            doPostRequest(type == 1? "https://services.example/api/Salesforce/insertAttachment" : "https://services.example/api/Contracts/insertAttachment", jObjParam.toString(), true);
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("INSERT_ATTACHMENT_FAILED"));
        }
    }

    @Override
    protected void getRequestResult(int responseCode, JSONObject obj){
        // Only the status code matters; the response object is not read.
        Intent intent = new Intent();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            intent.setAction("INSERT_ATTACHMENT_SUCCESS");
        } else {
            intent.setAction("INSERT_ATTACHMENT_FAILED");
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
