/*
 * Sends a vehicle's new status to the server and, after a 200, mirrors it into realtime data
 * through Functions.updateStatusInRealtime. changeVehicleStatusRequest stores the plate and status
 * in fields because the response handler needs them. Listeners get change_vehicle_status_success
 * or change_vehicle_status_failed. The failure action is also sent when building the request
 * throws.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.util.Functions;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WSChangeStatus extends HTTPSAbstractCall{

    private String mPlate;
    private int mStatus;

	public void changeVehicleStatusRequest(Context mContext, String plate, int status){
		this.mContext = mContext;
        mPlate = plate;
        mStatus = status;
        try {
            String ws_url = "https://api.provider.example/api/Device/changeVehicleStatus/";
            JSONObject jsonData = new JSONObject();
            jsonData.put("plate", plate);
            jsonData.put("status", status);

            doPostRequest(ws_url, jsonData.toString(), false);
        }catch (Exception e){
            Intent intent = new Intent();
            intent.setAction("change_vehicle_status_failed");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
	}

    public void getRequestResult(int responseCode, JSONObject jResult){
        Intent intent = new Intent();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            intent.setAction("change_vehicle_status_success");
            // The local update runs only after the server accepted the change, and uses the values
            // kept from the request.
            Functions.updateStatusInRealtime(mPlate, mStatus);
        }else{
            intent.setAction("change_vehicle_status_failed");
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
