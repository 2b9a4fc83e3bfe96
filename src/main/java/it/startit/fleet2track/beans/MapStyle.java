package it.startit.fleet2track.beans;

public class MapStyle
{
	public int number;
	public String description;
	
	/**
	 * number and description are stored as given, without any check.
	 */
	public MapStyle(int number, String description) {
		super();
		this.number = number;
		this.description = description;
	}
}
