/*
 * Sends a command that switches digout number digout on or off for the vehicle with the given
 * plate, along with a message, and broadcasts whether the service accepted it. setDigout posts the
 * command with the session codes; getRequestResult reports SUCCESS_SET_DIGOUT on HTTP 200 and
 * otherwise SET_DIGOUT_FAILED, with the status code in EXTRA_ERROR_CODE.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import org.json.JSONObject;

public class WSSetDigout extends HTTPSAbstractCall {

    public void setDigout(Context mContext, int digout, boolean enable, String plate, String message) {
        this.mContext = mContext;
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("personCode", GlobalData.personCode)
                    .put("clientCode", GlobalData.clientCode)
                    .put("plate", plate)
                    .put("message", message)
                    .put("digoutNumber", digout)
                    .put("enable", enable)
                    .put("callerInfo", new CallerInfo().toJson());
            String callUrl = "https://services.telemetry.example/api/Device/setDigout";
            doPostRequest(callUrl, jsonObject.toString(), false);
        } catch (Exception ex) {
            // Build failures show a generic warning dialog and send no broadcast, so listeners
            // waiting for SET_DIGOUT_FAILED do not receive one.
            Functions.showWarningDialog(this.mContext, mContext.getString(R.string.unknown_error_generic));
        }
    }

    @Override
    public void getRequestResult(int statusCode, JSONObject json) {
        Intent i = new Intent();
        i.setAction("SET_DIGOUT_FAILED");
        if (statusCode == 200) {
            i.setAction("SUCCESS_SET_DIGOUT");
        } else {
            i.putExtra("EXTRA_ERROR_CODE", statusCode);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }
}
