/*
 * Downloads one vehicle attachment with its content and swaps it into the matching cached list.
 * getAttachStream stores the list type and the share flag, then posts the attachment id. The
 * response handler parses the attachment and replaces the entry with the same id in the list
 * chosen by mType. It then broadcasts the id, the share flag and the type. mType must still hold
 * this request's value when the response arrives.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.IntPair;
import com.annimon.stream.Stream;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.VehicleAttachment;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WSGetVehicleAttachmentStream extends HTTPSAbstractCall {
    public String mType;
    /**
     * Only echoed back as PARAM_SHARE in the success broadcast.
     */
    private boolean share;

    public void getAttachStream(Context c, String id, boolean share, String type) {
        this.mContext = c;
        this.mType = type;
        this.share = share;
        try {
            JSONObject jObjParam = new JSONObject();
            jObjParam.put("personCode", GlobalData.personCode);
            jObjParam.put("attachID", id);
            jObjParam.put("callerInfo", new CallerInfo().toJson());

            doPostRequest("https://services.example/api/Device/getAttachmentStream", jObjParam.toString(), false);
        } catch (Exception e) {
            // The request-building failure sends GET_ATTACHMENTS_FAILED, a different action from
            // the GET_ATTACHMENT_STREAM_FAILED of the response path.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("GET_ATTACHMENTS_FAILED"));
        }
    }

    @Override
    protected void getRequestResult(int responseCode, JSONObject jsonObject) {
        Intent intent = new Intent();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                VehicleAttachment attachment = Functions.parseVehicleAttachment(jsonObject);
                // Replaces the entry in place at the found index, so list order is kept. If no
                // cached entry has this id, get() throws and the failure action is sent. A type
                // that matches neither list updates nothing but still reports success.
                if (mType.equals("vehicleData")) {
                    IntPair<VehicleAttachment> element = Stream.of(GlobalData.mVehicleAttachmentsList)
                            .findIndexed((i, value) -> value.id.equals(attachment.id))
                            .get();
                    GlobalData.mVehicleAttachmentsList.set(element.getFirst(), attachment);
                }
                if (mType.equals("vehicleCarSharing")) {
                    IntPair<VehicleAttachment> element = Stream.of(GlobalData.mVehicleCarSharingAttachmentsList)
                            .findIndexed((i, value) -> value.id.equals(attachment.id))
                            .get();
                    GlobalData.mVehicleCarSharingAttachmentsList.set(element.getFirst(), attachment);
                }
                intent.putExtra("attachID", attachment.id);
                intent.putExtra("PARAM_SHARE", share);
                intent.putExtra("type", mType);
                intent.setAction("GET_ATTACHMENT_STREAM_SUCCESS");
            } catch (Exception e) {
                intent.setAction("GET_ATTACHMENT_STREAM_FAILED");
            }
        } else {
            intent.setAction("GET_ATTACHMENT_STREAM_FAILED");
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


}
