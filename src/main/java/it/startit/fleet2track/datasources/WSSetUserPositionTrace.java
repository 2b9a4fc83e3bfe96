/*
 * Sends the device's current position to the server as one trace point and reports how it went.
 * setUserPositionTrace builds the JSON body and posts it. getRequestResult either broadcasts a
 * local success action or logs the error and shows error dialogs. Both methods use the context
 * stored in mContext.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.util.Functions;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONObject;

public class WSSetUserPositionTrace extends HTTPSAbstractCall
{
	/**
	 * save user position
	 */
	public void setUserPositionTrace(Context c, Location pLoc, String pPersonCode, String pClientCode)
	{
		try
		{
			// Stored before the body is built, because getRequestResult reads mContext for the
			// broadcast and both dialogs.
			mContext = c;

			String jsonToSend = new JSONObject()
					.put("plate", pPersonCode)
					.put("clientCode", pClientCode)
					.put("deviceId", Functions.getDeviceIMEI(mContext))
					.put("location", new it.startit.fleet2track.beans.Location(pLoc.getLatitude(), pLoc.getLongitude()).toJson())
					.put("localDate", JSON_TIMESTAMP_FORMAT_WITHOUT_T.format(new Date()))
					.put("callerInfo", new CallerInfo().toJson())
					.toString();

			doPostRequest("https://services.example/api/Location/SetUserPositionTrace", jsonToSend, true);
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void getRequestResult(int pStatusCode, JSONObject pJObj)
	{
		if(pStatusCode==HttpURLConnection.HTTP_OK)
		{
			Intent tIntent = new Intent();
			tIntent.setAction("UPDATE_USER_POSITION_TRACE_SUCCESS");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(tIntent);
		}
		else
		{
			// Every status other than 200 comes here, including other 2xx codes. The user sees a
			// warning and a connection error dialog.
			Log.e("SETUSERPOSITIONFAILED", mContext.getString(R.string.unknown_error));
			Functions.showWarningDialog(mContext, mContext.getString(R.string.unknown_error));
			Functions.showDialogConnectionError(mContext);
		}
	}
}
