/*
 * Retrieves push notifications for the current person and broadcasts them as a JSON string extra.
 * The per-instance background flag picks the action family: GET_NOTIFICATIONS_* for a foreground
 * fetch and GET_NOTIFICATIONS_COUNT_* for a background one. Its inverse is sent as
 * updateShownFlag. parseNotification turns each array element into a Notification, choosing a
 * constructor by version and push type.
 */
package it.startit.fleet2track.datasources;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import it.startit.fleet2track.FragmentChangeActivity;
import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.Notification;
import it.startit.fleet2track.util.Functions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSGetNotifications extends HTTPSAbstractCall {

    private boolean background = false;

    /**
     * The person code is read from shared preferences rather than GlobalData. The activity serves
     * as the context for broadcasts and for parsing.
     */
    public void getNotifications(FragmentChangeActivity parent, boolean background) {
        this.background = background;
        mContext = parent;

        try {
            JSONObject obj = new JSONObject()
                    .put("personCode", Functions.getStringFromPrefs(parent, "PREFS_PERSON_CODE"))
                    .put("target", 0)
                    .put("updateShownFlag", !background)
                    .put("callerInfo", new CallerInfo().toJson());
            // Errors while building the body are swallowed, so no broadcast is sent.
            doPostRequest("https://servicesv2.telematics.example/api/PushNotification/getPushNotifications", obj.toString(), background);
        } catch (Exception ignored) { }
    }

    @Override
    public void getRequestResult(int responseCode, JSONArray jArray) {

        Intent intent = new Intent();

        if (responseCode == 200) {

            List<Notification> notificationList = new ArrayList<>();

            try {
                for (int i = 0; i < jArray.length(); i++) {
                    //Process JSON Array
                    JSONObject jObj = jArray.getJSONObject(i);
                    // Elements that parseNotification cannot handle come back null and are
                    // dropped, so one bad entry does not fail the batch. Only an error reading the
                    // array itself leads to the failure action.
                    Notification not = parseNotification(jObj);

                    if (not != null)
                        notificationList.add(not);
                }

                // The list travels as Gson JSON text, not as Parcelables; an empty list still
                // counts as success.
                intent.putExtra("EXTRA_NOTIFICATIONS", new Gson().toJson(notificationList));

                if (background) {
                    intent.setAction("GET_NOTIFICATIONS_COUNT_SUCCESS");
                } else {
                    intent.setAction("GET_NOTIFICATIONS_SUCCESS");
                }

            } catch (Exception e) {
                if (!background) {
                    intent.setAction("GET_NOTIFICATIONS_FAILED");
                } else {
                    intent.setAction("GET_NOTIFICATIONS_COUNT_FAILED");
                }
            }
        } else {
            if (!background) {
                intent.setAction("GET_NOTIFICATIONS_FAILED");
            } else {
                intent.setAction("GET_NOTIFICATIONS_COUNT_FAILED");
            }
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    private Notification parseNotification(JSONObject jObj) {

        Notification notification = null;

        try {

            // Version 2 entries are built before pushType is read and carry elementId, target and
            // outcome.
            if(jObj.getInt("version") == 2)
                return new Notification(jObj.getInt("version"),
                        jObj.getString("message"),
                        jObj.getString("title"),
                        JSON_TIMESTAMP_FORMAT_APIV2.parse(jObj.getString("lastSent")),
                        jObj.getString("elementId"),
                        jObj.getInt("target"),
                        jObj.getInt("outcome"),
                        jObj.getBoolean("seen"));

            int pushType = jObj.getInt("pushType");

            // For other versions, pushType 1 carries a plate, and pushType 0 carries an optional
            // link and description, which become null when the keys are absent. Any other pushType
            // leaves the result null.
            switch (pushType) {

                // message bound to a plate
                case 1:

                    notification = new Notification(jObj.getInt("version"),
                            jObj.getString("message"),
                            jObj.getString("title"),
                            JSON_TIMESTAMP_FORMAT_APIV2.parse(jObj.getString("lastSent")),
                            jObj.getString("plate"),
                            jObj.getBoolean("seen"));
                    break;

                // message with optional link
                case 0:
                    notification = new Notification(mContext,
                            jObj.getInt("version"),
                            jObj.getString("message"),
                            JSON_TIMESTAMP_FORMAT_APIV2.parse(jObj.getString("lastSent")),
                            jObj.has("link") ? jObj.getString("link") : null,
                            jObj.has("linkDescription") ? jObj.getString("linkDescription") : null);
                    break;

            }
        } catch (Exception e) {
            // Missing keys or an unparsable lastSent date end up here, and null is returned.
            Log.e("JSON Parser", "Error parsing notification: " + e.toString());
        }
        return notification;
    }

}
