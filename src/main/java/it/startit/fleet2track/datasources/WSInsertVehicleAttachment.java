/*
 * Uploads a list of vehicle attachments to the remote service and reports the outcome through
 * local broadcasts. sendAttach stores the context, turns each attachment into a JSON object, wraps
 * the list with the current person code and caller info, and posts it. getRequestResult later maps
 * the HTTP status to a success or failure action using that same stored context, so sendAttach
 * must run first.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.VehicleAttachment;
import it.startit.fleet2track.util.GlobalData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chiamata web service usata per invio degli attacchments
 */
public class WSInsertVehicleAttachment extends HTTPSAbstractCall {

    /**
     * Any exception while building the body or starting the post, including a null list, becomes
     * the failure broadcast, so listeners see the same action as for a rejected reply.
     */
    public void sendAttach(Context mContext, List<VehicleAttachment> vehicleAttachmentList) {
        this.mContext = mContext;
        try {
            JSONArray attachArray = new JSONArray();
            for (VehicleAttachment attachment : vehicleAttachmentList) {
                // Each attachment becomes one object with five fields; an empty list still posts a
                // body with an empty attachments array.
                attachArray.put(new JSONObject()
                        .put("vehicleID", attachment.vehicleID)
                        .put("uploadedBy", attachment.uploadedBy)
                        .put("fileStream", attachment.fileStream)
                        .put("type", attachment.type)
                        .put("filename", attachment.fileName));
            }

            JSONObject jsonObject = new JSONObject()
                    .put("personCode", GlobalData.personCode)
                    .put("attachments", attachArray)
                    .put("callerInfo", new CallerInfo().toJson());
            String callUrl = "https://services.telemetry.example/api/Device/insertAttachment";
            doPostRequest(callUrl, jsonObject.toString(), true);
        } catch (Exception ex) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("INSERT_ATTACHMENT_FAILED"));
        }
    }

    @Override
    protected void getRequestResult(int statusCode, JSONObject json) {
        Intent i = new Intent();
        // Only status 200 counts as success; any other code, including other 2xx values, sends the
        // failure action.
        if (statusCode == 200) {
            i.setAction("INSERT_ATTACHMENT_SUCCESS");
        } else {
            i.setAction("INSERT_ATTACHMENT_FAILED");
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }
}
