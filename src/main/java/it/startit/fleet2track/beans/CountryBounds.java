/*
 * Holds a latitude/longitude box. The constructor takes latmin, latmax, longmin, longmax, not two
 * corner points.
 */
package it.startit.fleet2track.beans;

public class CountryBounds {
	public double latmin;
	public double latmax;
	public double longmin;
	public double longmax;
	
	public CountryBounds(double latmin, double latmax, double longmin, double longmax) {
		super();
		
		this.latmin = latmin;
		this.latmax = latmax;
		this.longmin = longmin;
		this.longmax = longmax;	
	}	
}
