/*
 * Posts a POI's code, coordinates, address and caller info so the server stores its new location.
 * On HTTP 200 it broadcasts UPDATE_POI_LOCATION_SUCCESS. Otherwise it shows the connection error
 * dialog and sends no broadcast.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.util.Functions;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WSUpdatePoiLocation extends HTTPSAbstractCall
{
	public void updatePoiLocation(Context c, Poi pPoi)
	{
		try
		{
			// Set first because getRequestResult uses mContext for the broadcast or the dialog.
			mContext = c;

			// Both pPoi and pPoi.location are read here. If building the body throws, no request
			// is sent and nothing is broadcast.
			String jsonToSend = new JSONObject()
				    .put("code",		pPoi.code)
				    .put("latitude",	pPoi.location.getLatitude())
				    .put("longitude",	pPoi.location.getLongitude())
				    .put("address",		pPoi.address)
				    .put("callerInfo",	new CallerInfo().toJson())
				    .toString();

			doPostRequest("https://services.example/api/Poi/updatePoiLocation", jsonToSend, false);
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
			tIntent.setAction("UPDATE_POI_LOCATION_SUCCESS");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(tIntent);
		}
		else
		{
			Functions.showDialogConnectionError(mContext);
		}
	}
}
