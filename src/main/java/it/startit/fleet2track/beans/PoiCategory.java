/*
 * Holds one point-of-interest category: its code, display name, icon reference and colour as hex
 * text, all filled by the constructor.
 */
package it.startit.fleet2track.beans;

public class PoiCategory {
    public String categoryCode;
    public String name;
    public String icon;
    public String hexColor;

    public PoiCategory(String categoryCode, String name, String icon, String hexColor){
        this.categoryCode = categoryCode;
        this.name = name;
        this.icon = icon;
        this.hexColor = hexColor;
    }
}
