/*
 * Starts a work shift on the server for the client and person stored in GlobalData, at the given
 * position, with an asset plate and notes. On HTTP 200 the response is mapped to a WorkShift with
 * Gson and added to the shared daily shift list, then SUCCESS_START_WORKSHIFT is broadcast. Any
 * other status broadcasts START_WORKSHIFT_FAILED, and so does an error while building the request.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;

import it.startit.fleet2track.beans.WorkShift;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WSStartWorkShift extends HTTPSAbstractCall
{
	public void startWorkShift(Context c, Location pLoc, String pAssetCode, String pNote)
	{
		// Set before the request so that getRequestResult can broadcast with this context later.
		mContext = c;
		
		try
		{
			String jsonToSend = new JSONObject()
					.put("clientCode",      GlobalData.clientCode)
					.put("personCode",      GlobalData.personCode)
					.put("latitude",        pLoc.getLatitude())
					.put("longitude",       pLoc.getLongitude())
					.put("plate",           pAssetCode)
					.put("notes",           pNote)
					.toString();

			doPostRequest("https://services.example/api/TimeTracking/startWorkShift", jsonToSend, false);
		}
		catch (Exception e)
		{
			LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("START_WORKSHIFT_FAILED"));
		}
	}


	@Override
	public void getRequestResult(int httpStatusCode, JSONObject jsonResponse)
	{
		Intent tIntent = new Intent();
		WorkShift tWorkShift = null;
		if(httpStatusCode == HttpURLConnection.HTTP_OK)
		{
			try
			{
				// Response dates must match this pattern, which has no zone and no milliseconds.
				// If Gson fails, tWorkShift stays null.
				tWorkShift = new GsonBuilder()
						.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
						.create()
						.fromJson(jsonResponse.toString(), WorkShift.class);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The server has started the shift, so success stands; only a parsed shift is listed.
			if (tWorkShift != null)
				GlobalData.mDailyWorkShifts.add(tWorkShift);
			tIntent.setAction("SUCCESS_START_WORKSHIFT");
		}else
			tIntent.setAction("START_WORKSHIFT_FAILED");

		// Exactly one broadcast is sent for each response, whichever branch was taken.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(tIntent);
	}
}
