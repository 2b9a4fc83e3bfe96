/*
 * Turns date text, parsed with JSON_TIMESTAMP_FORMAT2, into a '/Date(milliseconds)/' string. On a
 * parse failure the constructor leaves the field null, and setDate keeps the old value.
 */
package it.startit.fleet2track.beans;

import it.startit.fleet2track.util.Constants;

public class DateEpoch {
	
	private String Date;
	
	public DateEpoch(String _date) {
		try {
			Date = "/Date(" + Constants.JSON_TIMESTAMP_FORMAT2.parse(_date).getTime() + ")/";
		} catch (Exception e) {
			
		}
	}

	public String getDate() {
		return Date;
	}

	public void setDate(String _date) {
		try {
			Date = "/Date(" + Constants.JSON_TIMESTAMP_FORMAT2.parse(_date).getTime() + ")/";
		} catch (Exception e) {
			
		}
	}
}
