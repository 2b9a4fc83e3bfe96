package it.startit.fleet2track.beans;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A position with an optional address. Gson writes it inside Poi with the keys latitude,
 * longitude and address.
 */
public class Location implements Serializable {
    private double latitude;
    private double longitude;
    private String address;

    public Location(double latitude, double longitude) {
        this(latitude, longitude, null);
    }

    public Location(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public JSONObject toJson() throws JSONException {
        // A null address drops the key, as put with null does in org.json.
        return new JSONObject()
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("address", address);
    }
}
