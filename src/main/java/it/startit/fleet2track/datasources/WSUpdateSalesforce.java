/*
 * Saves a salesforce visit record on the server. insertSalesforce turns the Salesforce bean into
 * JSON, adding reminder, check-in and check-out details only when they exist, and posts it.
 * getRequestResult broadcasts update_salesforces_success on HTTP 200 and update_salesforces_failed
 * otherwise. An error while building the body also broadcasts update_salesforces_failed. The
 * private helpers turn response fields into a Poi with its reminder and location, into dates, and
 * into nullable strings.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.Location;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.beans.Reminder;
import it.startit.fleet2track.beans.Salesforce;
import it.startit.fleet2track.util.Functions;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUpdateSalesforce extends HTTPSAbstractCall
{
	public void insertSalesforce(Context context, Salesforce pSalesforce)
	{
		mContext = context;

		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("id",			pSalesforce.getId());
			jObj.put("code",		pSalesforce.getCode());
			// Reminder fields are only sent when the POI exists and has a reminder. In the other
			// case, org.json's put with a null value leaves the reminder key out of the body.
			if(pSalesforce.getPoi()!=null && pSalesforce.getPoi().reminder!=null)
			{
				JSONObject reminder = new JSONObject();
				reminder.put("id", pSalesforce.getPoi().reminder.getId());
				reminder.put("notes", pSalesforce.getPoi().reminder.getNotes());
				reminder.put("isComplete", pSalesforce.getPoi().reminder.isComplete());
				jObj.put("reminder", reminder);
			}
			else
				jObj.put("reminder", null);
			jObj.put("notes", pSalesforce.getNotes());

			// the check-in location is only sent together with a check-in date
			if (pSalesforce.getCheckin() != null)
			{
				// If the date fails to format, localCheckin is skipped, but the check-in location
				// below is still added.
				try
				{
					jObj.put("localCheckin", JSON_TIMESTAMP_FORMAT_APIV2.format(pSalesforce.getCheckin()));
				}catch (Exception e){}

				if(pSalesforce.getCheckInLocation() != null)
				{
					JSONObject jsonCheckin = new JSONObject();
					jsonCheckin.put("latitude", pSalesforce.getCheckInLocation().getLatitude());
					jsonCheckin.put("longitude", pSalesforce.getCheckInLocation().getLongitude());
					jsonCheckin.put("address", pSalesforce.getCheckInLocation().getAddress());
					jObj.put("checkInLocation", jsonCheckin);
				}
			}

			// Check-out works like check-in: its location is only sent together with a check-out
			// date.
			if (	pSalesforce.getCheckout() != null)
			{
				try
				{
					jObj.put("localCheckout", JSON_TIMESTAMP_FORMAT_APIV2.format(pSalesforce.getCheckout()));
				}catch (Exception e){}

				if(pSalesforce.getCheckOutLocation() != null)
				{
					JSONObject jsonCheckout = new JSONObject();
					jsonCheckout.put("latitude", pSalesforce.getCheckOutLocation().getLatitude());
					jsonCheckout.put("longitude", pSalesforce.getCheckOutLocation().getLongitude());
					jsonCheckout.put("address", pSalesforce.getCheckOutLocation().getAddress());
					jObj.put("checkOutLocation", jsonCheckout);
				}
			}
			jObj.put("signatureName", pSalesforce.getSignatureName());
			jObj.put("signatureStream", pSalesforce.getSignatureStream());
			jObj.put("signatureLog", pSalesforce.getSignatureLog());
			jObj.put("callerInfo", new CallerInfo().toJson());
			doPostRequest("https://services.example/api/Salesforce/updateSalesforce", jObj.toString(), false);
		}
		catch (Exception ex)
		{
			Intent tIntent = new Intent();
			tIntent.setAction("update_salesforces_failed");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(tIntent);
		}
	}

	/**
	 * Turns the literal text "null", which org.json's getString returns for a JSON null, into a
	 * Java null. pString itself must not be null.
	 */
	private String getNullableString(String pString)
	{
		if(pString.equals("null")) pString = null;
		return pString;
	}

	private Date parseDate(String pString)
	{
		Date tDate = null;
		// Empty text and any timestamp on 2000-01-01 both count as no date. Text the pattern
		// cannot parse also returns null.
		if(pString == null || pString.length() == 0 || pString.contains("2000-01-01T")) return tDate;
		else
		{
			try
			{
				tDate = JSON_TIMESTAMP_FORMAT_APIV2.parse(pString);
			}
			catch (Exception e) { }
			return tDate;
		}
	}

	private Poi parsePoi(JSONObject pJObj)
	{
		Poi tPoi = null;
		try
		{
			// A missing poi object or a missing id, code, name or address makes the whole result
			// null. A bad or absent reminder only leaves the reminder null, and the POI is still
			// built.
			JSONObject jsonPoi = pJObj.getJSONObject("poi");
			Reminder reminder = null;
			try
			{
				JSONObject jsonReminder = jsonPoi.getJSONObject("reminder");
				reminder =
						new Reminder(jsonReminder.getString("id"),
								jsonReminder.getString("notes"),
								Functions.convertEpoch(pJObj, jsonReminder.getString("creationDate")),
								Functions.convertEpoch(pJObj, jsonReminder.getString("modificationDate")),
								jsonReminder.getBoolean("isComplete"));
			}
			catch (Exception jex)
			{
			}
			tPoi = new Poi(
					jsonPoi.getString("id"),
					jsonPoi.getString("code"),
					jsonPoi.getString("name"),
					jsonPoi.getString("address"),
					convertPoiLocation(pJObj),
					reminder);
		}
		catch (JSONException e)
		{
		}
		return tPoi;
	}


	/**
	 * Reads poi.location from the whole response, not from the poi object. It returns null if
	 * either level or either coordinate is missing.
	 */
	private it.startit.fleet2track.beans.Location convertPoiLocation(JSONObject jObj)
	{
		it.startit.fleet2track.beans.Location tLocation = null;
		try
		{
			JSONObject jsonLoc = jObj.getJSONObject("poi").getJSONObject("location");
			tLocation = new it.startit.fleet2track.beans.Location(jsonLoc.getDouble("latitude"), jsonLoc.getDouble("longitude"));
		}
		catch (JSONException jex)
		{
		}
		return  tLocation;
	}

	@Override
	protected void getRequestResult(int pStatusCode, JSONObject pJObj)
	{
		if(pStatusCode==HttpURLConnection.HTTP_OK)
		{
			Intent tIntent = new Intent();
			tIntent.setAction("update_salesforces_success");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(tIntent);
		}
		else
		{
			Intent tIntent = new Intent();
			tIntent.setAction("update_salesforces_failed");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(tIntent);
		}
	}
}
