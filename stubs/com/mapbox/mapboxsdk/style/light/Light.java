// Stand-in for com.mapbox.mapboxsdk.style.light.Light (mapbox-android-sdk 9.2.0), which sets the native style's
// light: it keeps the values, starting at the style specification's defaults.
package com.mapbox.mapboxsdk.style.light;

public class Light {
    private String anchor = "viewport";
    private String color = "#ffffff";
    private float intensity = 0.5f;
    private Position position = new Position(1.15f, 210, 30);

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public Position getPosition() {
        return position;
    }
}
