/*
 * Registers the current device for the logged-in person and client, and reports through the same
 * login_success and login_failed actions that the login call uses. registerDevice posts the device
 * name, push token, model, OS version and device id together with the person and client codes read
 * from GlobalData, so those fields must already be filled by a login. getRequestResult turns HTTP
 * 200 into login_success and any other status into login_failed with an errorMsg extra.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import org.json.JSONObject;

public class WSRegisterDevice extends HTTPSAbstractCall {
    public void registerDevice(Context context, String deviceName) {
        mContext = context;
        try {
            String callUrl = "https://services.telemetry.example/api/Auth/RegisterDevice";
            // isMobileRouteEnabled is sent as a constant false; the Salesforce flag is the
            // device-level value set during login.
            JSONObject jsonObject = new JSONObject()
                    .put("deviceName", deviceName)
                    .put("token", Functions.getStringFromPrefs(context, "registrationID"))
                    .put("isSalesforceEnabled", GlobalData.isSalesforceEnabledOnDevice)
                    .put("isMobileRouteEnabled", false)
                    .put("personCode", GlobalData.personCode)
                    .put("deviceId", Functions.getDeviceIMEI(context))
                    .put("model", Build.MODEL)
                    .put("OSVersion", Build.VERSION.RELEASE)
                    .put("clientCode", GlobalData.clientCode)
                    .put("callerInfo", new CallerInfo().toJson());
            doPostRequest(callUrl, jsonObject.toString(), false);
        } catch (Exception ex) {
            // A failure while building the body broadcasts login_failed with no errorMsg, unlike a
            // non-200 reply.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("login_failed"));
        }
    }

    @Override
    public void getRequestResult(int statusCode, JSONObject json) {
        Intent i = new Intent();
        if (statusCode == 200) {
            i.setAction("login_success");
        } else {
            i.setAction("login_failed");
            // errorMsg prefers the server Message field and falls back to the generic
            // no-connection string when the body is missing, lacks that field or cannot be read.
            try {
                if (json != null && json.has("Message")) {
                    i.putExtra("errorMsg", json.getString("Message"));
                } else {
                    i.putExtra("errorMsg", mContext.getResources().getString(R.string.no_connessione));
                }
            } catch (Exception e) {
                i.putExtra("errorMsg", mContext.getResources().getString(R.string.no_connessione));
            }
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }
}
