/*
 * Pairs a digoutNumber with a description, which toString returns as the display text.
 */
package it.startit.fleet2track.beans;

public class FeatureDout {
	public String description;
	public int digoutNumber;
		
	@Override
	public String toString()	
	{
			return description;
	}
	
	
}
