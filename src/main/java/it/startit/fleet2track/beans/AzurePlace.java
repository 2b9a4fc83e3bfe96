/*
 * Builds a geocoding result from a JSON object with 'position' and 'address' members, and rejects
 * any object without coordinates or a freeformAddress. The other address parts are optional and
 * stay null when absent. getSubtitle joins the parts that add something beyond the freeform
 * address, and toString returns the freeform address itself, so a list can show a title line and a
 * subtitle line.
 */
package it.startit.fleet2track.beans;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AzurePlace {
	
	public String freeformAddress;
	public String municipality;
	public String municipalitySubdivision;
	public String countrySecondarySubdivision;
	public String countrySubdivision;
	public String country;
	public String postalCode;
	public Location location;
	
	public AzurePlace(JSONObject json) throws JSONException {
		JSONObject position = json.getJSONObject("position");
        // A missing lat or lon fails the whole parse with an empty-message JSONException, so
        // callers never get a partial place.
        if ((!position.has("lat") || !position.has("lon")))
        	throw new JSONException("");
		this.location = new Location(position.getDouble("lat"), position.getDouble("lon"));

		JSONObject address = json.getJSONObject("address");
		// freeformAddress is required because getSubtitle calls methods on it without a null
		// check.
		if (!address.has("freeformAddress"))
			throw new JSONException("");
		this.freeformAddress = address.getString("freeformAddress");
		
		if (address.has("municipality"))
			this.municipality = address.getString("municipality");
		if (address.has("municipalitySubdivision"))
			this.municipalitySubdivision = address.getString("municipalitySubdivision");
		if (address.has("countrySecondarySubdivision"))
			this.countrySecondarySubdivision = address.getString("countrySecondarySubdivision");
		if (address.has("countrySubdivision"))
			this.countrySubdivision = address.getString("countrySubdivision");
		if (address.has("country"))
			this.country = address.getString("country");
		if (address.has("postalCode"))
			this.postalCode = address.getString("postalCode");
		
	}

	/**
	 * Keeps each non-blank part that the freeform address does not already contain, ignoring case,
	 * in this order: postal code, municipality subdivision, municipality, secondary subdivision,
	 * subdivision, country. Example: freeformAddress 'Via Roma 1, 00100 Roma' with postalCode
	 * '00100', municipality 'Roma' and country 'Italia' yields 'Italia'.
	 */
	public String getSubtitle() {
		List<CharSequence> list = new ArrayList<>();
		if (postalCode != null && postalCode.trim().length() > 0 && !freeformAddress.toLowerCase().contains(postalCode.toLowerCase()))
			list.add(postalCode);
		if (municipalitySubdivision != null && municipalitySubdivision.trim().length() > 0 && !freeformAddress.toLowerCase().contains(municipalitySubdivision.toLowerCase()))
			list.add(municipalitySubdivision);
		if (municipality != null && municipality.trim().length() > 0 && !freeformAddress.toLowerCase().contains(municipality.toLowerCase()))
			list.add(municipality);
		if (countrySecondarySubdivision != null && countrySecondarySubdivision.trim().length() > 0 && !freeformAddress.toLowerCase().contains(countrySecondarySubdivision.toLowerCase()))
			list.add(countrySecondarySubdivision);
		if (countrySubdivision != null && countrySubdivision.trim().length() > 0 && !freeformAddress.toLowerCase().contains(countrySubdivision.toLowerCase()))
			list.add(countrySubdivision);
		if (country != null && country.trim().length() > 0 && !freeformAddress.toLowerCase().contains(country.toLowerCase()))
			list.add(country);
		// Returns an empty string when every part is skipped.
		return TextUtils.join(", ", list);
	}

	@Override
	public String toString() {
		return freeformAddress != null ? freeformAddress : "";
	}
}
