/*
 * Models one intervention at a point of interest, with its check-in, check-out and creation times
 * and locations, and parses it from API JSON. parseInterventions walks a JSON array through
 * parseIntervention, which returns null on any error, so the bad entry is dropped. Notes pass
 * through getNotes and dates through parseDate first. isCompleted decides completion from type and
 * status.
 */
package it.startit.fleet2track.beans;

import android.util.Log;

import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.Functions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractIntervention implements Constants {
	public int id;
	public String notesAlert;
	public String notes;
	public String codePoi;	
	public String createdBy;
	public Date localCheckin;
	public Date localCheckout;
	public Date localCreationDate;
	public Location checkInLocation;
	public Location checkOutLocation;
	public int status;
	public int type;
	

	
	public ContractIntervention(int id, String notesAlert, String notes, String codePoi, String createdBy,
			Date localCheckin, Date localCheckout, Date localCreationDate,
			Location checkInLocation, Location checkOutLocation, int status, int type) {
		super();
		this.id = id;
		this.notesAlert = notesAlert;
		this.notes = notes;
		this.codePoi = codePoi;
		this.createdBy = createdBy;
		this.localCheckin = localCheckin;
		this.localCheckout = localCheckout;
		this.localCreationDate = localCreationDate;
		this.checkInLocation = checkInLocation;
		this.checkOutLocation = checkOutLocation;
		this.status = status;
		this.type = type;
	}

	/**
	 * Any exception, such as a missing key, leaves inter null, so the caller gets null rather than
	 * a partly filled object.
	 */
	public static ContractIntervention parseIntervention(JSONObject jObj)
	{
		ContractIntervention inter = null;
		
		try {
			Location checkInLoc = Functions.convertLocation(jObj,"checkInLocation");
			Location checkOutLoc = Functions.convertLocation(jObj, "checkOutLocation");
			
			inter = new ContractIntervention(
					jObj.getInt("id"), 
					getNotes(jObj.getString("notesAlert")),
					getNotes(jObj.getString("notes")),
					jObj.getString("codePoi"), 
					jObj.getString("createdBy"), 
					parseDate(jObj.getString("localCheckin")), 
					parseDate(jObj.getString("localCheckout")), 
					parseDate(jObj.getString("localCreationDate")),
					checkInLoc, 
					checkOutLoc,
					jObj.getInt("status"),
					jObj.getInt("type"));
		
		} catch (Exception e) {
			
		}
			
		return inter;
	}
	
	public static List<ContractIntervention> parseInterventions(JSONArray jArray)
	{
		List<ContractIntervention> _items = new ArrayList<>();
		
		if (jArray != null) { 
			   
			   for (int i = 0; i < jArray.length(); i++) { 
				   
				   try {
					   // parseIntervention already swallows its own errors, so this catch only
					   // logs failures of getJSONObject, such as a non-object element.
					   ContractIntervention inter = parseIntervention(jArray.getJSONObject(i));
					   if (inter != null)
						   _items.add(inter); 
					
				   } catch (Exception e) {
					   Log.e("", e.toString());
				   }
				    			   
			   } 
		}
			
		return _items;
	}

	/**
	 * Maps the literal text "null" back to a Java null.
	 */
	private static String getNotes(String notes)
	{
		if(notes.equals("null"))
			return null;
		else
			return notes;	
	}
	
	/**
	 * Empty or unparseable text gives null instead of throwing, so a missing checkout time does
	 * not discard the whole intervention.
	 */
	private static Date parseDate(String date)
	{
		if(date != null && date.length() > 0) {
			try {
				return JSON_TIMESTAMP_FORMAT_APIV2.parse(date);
			} catch (Exception e) {
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Type 2 counts as completed once its checkout time has passed; other types need status 4. A
	 * null checkout makes before throw, and the catch then returns false.
	 */
	public boolean isCompleted() {	
		try {
			if(type == 2) {
				return localCheckout.before(new Date());			
			} else {
				if(status == 4) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}	
	}
}
