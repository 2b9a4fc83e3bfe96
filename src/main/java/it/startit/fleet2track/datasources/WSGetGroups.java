/*
 * Downloads the client's vehicle groups with a GET request whose path ends with
 * GlobalData.clientCode. It stores them in GlobalData.mGroups and broadcasts getgroups_success or
 * getgroups_failed.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.startit.fleet2track.beans.Group;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class WSGetGroups extends HTTPSAbstractCall {
    public void getGroups(Context context) {
        mContext = context;
        doGetRequest("https://servicesv2.telematics.example/api/Groups/getGroups/"+GlobalData.clientCode, false);
    }

    @Override
    public void getRequestResult(String message) {

        // A null or empty body shows the connection-error dialog instead of broadcasting, so
        // receivers hear nothing in that case.
        if (message != null && message.length() != 0) {
            Intent intent = new Intent();
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<Group>>() {
                }.getType();
                GlobalData.mGroups = gson.fromJson(message, type);
                // The filtered list is set to the same list object, so it starts out unfiltered.
                GlobalData.mFilteredGroups = GlobalData.mGroups;
                intent.setAction("getgroups_success");
            } catch (Exception e) {
                intent.setAction("getgroups_failed");
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else {
            Functions.showDialogConnectionError(mContext);
        }

    }
}
