/*
 * Holds a dinNumber with a seconds count, time-span text and a description, each set once by the
 * constructor and public for direct reads.
 */
package it.startit.fleet2track.beans;

import it.startit.fleet2track.util.Constants;

public class DinTime  implements Constants {
	public long dinNumber;
	public long dinSeconds;
	public String dinTimeSpan;
	public String dinDescr;
	
	public DinTime(long _dinNumber, long _dinSeconds, String _dinTimeSpan, String _dinDescr)
	{
		this.dinNumber = _dinNumber;
		this.dinSeconds = _dinSeconds;
		this.dinTimeSpan = _dinTimeSpan;
		this.dinDescr = _dinDescr;
	}
}
