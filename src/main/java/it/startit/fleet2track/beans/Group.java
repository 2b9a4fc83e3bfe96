/*
 * Holds a category code, description, hex color text and the category's plates. The constructor
 * keeps the given list itself, so later changes by the caller show here.
 */
package it.startit.fleet2track.beans;

import it.startit.fleet2track.util.Constants;

import java.util.List;

public class Group implements Constants
{	
    public String categoryCode;
    public String description;
    public String hexColor;
    public List<String> platesList;
    
    public Group(String categoryCode, String description, String hexColor, List<String> platesList)
    {
        this.categoryCode = categoryCode;
        this.description = description;
        this.hexColor = hexColor;
        this.platesList = platesList;
    }
}
