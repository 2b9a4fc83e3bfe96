/*
 * Replaces the notes of one work shift, identified by id, on the server. It broadcasts
 * SUCCESS_EDIT_WORKSHIFT_NOTES after a 200 and EDIT_WORKSHIFT_NOTES_FAILED for any other code.
 * Only the status code is read.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WSEditWorkShiftNotes extends HTTPSAbstractCall{

    public void editWorkShiftNotes(Context mContext, String notes, long id) {
        // Stored before the request so that getRequestResult can reach LocalBroadcastManager with
        // it.
        this.mContext = mContext;
        try {
            String ws_url = "https://api.provider.example/api/TimeTracking/editWorkShiftNotes";
            JSONObject jsonData = new JSONObject();
            jsonData.put("id", id);
            jsonData.put("notes", notes);
            doPostRequest(ws_url, jsonData.toString(), false);
        }catch(Exception e){

        }
    }

    public void getRequestResult(int responseCode, JSONObject jResult){
        Intent intent = new Intent();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            intent.setAction("SUCCESS_EDIT_WORKSHIFT_NOTES");
        } else {
            intent.setAction("EDIT_WORKSHIFT_NOTES_FAILED");
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
