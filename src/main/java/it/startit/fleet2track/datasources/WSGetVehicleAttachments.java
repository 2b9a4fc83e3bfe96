/*
 * Fetches the attachments of a vehicle plate for one type and rebuilds the matching cached list.
 * Both getAttach overloads post to the same endpoint, and the second also sends an id. The
 * response handler clears the list picked by mType, fills it from the array and broadcasts the
 * type with success or failure. mType is shared between request and response, so a second request
 * before the first response changes which list that response fills.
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

public class WSGetVehicleAttachments extends HTTPSAbstractCall {
    public String mType;

    public void getAttach(Context c, String plate, String type) {
        this.mContext = c;
        this.mType = type;try {
            JSONObject jObjParam = new JSONObject();
            jObjParam.put("personCode", GlobalData.personCode);
            jObjParam.put("plate", plate);
            jObjParam.put("type", type);
            jObjParam.put("callerInfo", new CallerInfo().toJson());

            doPostRequest("https://services.example/api/Device/getAttachments", jObjParam.toString(), true);
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("GET_ATTACHMENTS_FAILED").putExtra("type",mType));
        }
    }

    /**
     * Same as the shorter overload, with an added id field in the body.
     */
    public void getAttach(Context c, String plate, String type, String id) {
        this.mContext = c;
        this.mType = type;
        try {
            JSONObject jObjParam = new JSONObject();
            jObjParam.put("personCode", GlobalData.personCode);
            jObjParam.put("plate", plate);
            jObjParam.put("id", id);
            jObjParam.put("type", type);
            jObjParam.put("callerInfo", new CallerInfo().toJson());

            doPostRequest("https://services.example/api/Device/getAttachments", jObjParam.toString(), true);
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("GET_ATTACHMENTS_FAILED").putExtra("type",mType));
        }
    }

    @Override
    protected void getRequestResult(int responseCode, JSONArray jsonArray) {
        // The list is cleared before the response code is checked, so a failed response leaves it
        // empty rather than stale.
        if (mType.equals("vehicleData")) {
            GlobalData.mVehicleAttachmentsList.clear();
        }
        if (mType.equals("vehicleCarSharing")) {
            GlobalData.mVehicleCarSharingAttachmentsList.clear();
        }

        Intent intent = new Intent();
        // Set before the outcome is known, so every broadcast from the response carries the type.
        intent.putExtra("type", mType);
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                // Entries are appended one at a time. If one fails to parse, the earlier ones stay
                // in the list and the failure action is sent. A type that matches neither list
                // clears nothing and still reports success.
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (mType.equals("vehicleData")) {
                        GlobalData.mVehicleAttachmentsList.add(Functions.parseVehicleAttachment(jsonArray.getJSONObject(i)));
                    }
                    if (mType.equals("vehicleCarSharing")) {
                        GlobalData.mVehicleCarSharingAttachmentsList.add(Functions.parseVehicleAttachment(jsonArray.getJSONObject(i)));
                    }
                }
                intent.setAction("GET_ATTACHMENTS_SUCCESS");
            } catch (Exception e) {
                intent.setAction("GET_ATTACHMENTS_FAILED");
            }
        } else {
            intent.setAction("GET_ATTACHMENTS_FAILED");
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
