/*
 * Closes a work shift by posting its id and the current coordinates. The response body is not
 * read. It broadcasts SUCCESS_STOP_WORKSHIFT for HTTP 200, and STOP_WORKSHIFT_FAILED for any other
 * status or for an error while building the body.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WSStopWorkShift extends HTTPSAbstractCall
{
	public void stopWorkShift(Context c, Location pLoc, long pWorkShiftID)
	{
		// Kept for getRequestResult, which sends the result broadcast through mContext.
		mContext = c;
		
		try
		{
			String jsonToSend = new JSONObject()
					.put("id",				pWorkShiftID)
					.put("latitude",        pLoc.getLatitude())
					.put("longitude",       pLoc.getLongitude())
					.toString();

			doPostRequest("https://services.example/api/TimeTracking/stopWorkShift", jsonToSend, false);
		}
		catch (Exception e)
		{
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("STOP_WORKSHIFT_FAILED"));
		}
	}


	@Override
	public void getRequestResult(int httpStatusCode, JSONObject jsonResponse)
	{
		Intent tIntent = new Intent();
		if(httpStatusCode == HttpURLConnection.HTTP_OK)
		{
			tIntent.setAction("SUCCESS_STOP_WORKSHIFT");
		}else
			tIntent.setAction("STOP_WORKSHIFT_FAILED");

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(tIntent);
	}
}
