package it.startit.fleet2track.beans;

/**
 * A beacon to write or reset, sent by Gson with the keys id, plate, imei, name, address,
 * latitude and longitude.
 */
public class BeaconToInit {
    private String id;
    private String plate;
    private String imei;
    private String name;
    private String address;
    private double latitude;
    private double longitude;

    public BeaconToInit(String id, String plate, String imei, String name, String address, double latitude, double longitude) {
        this.id = id;
        this.plate = plate;
        this.imei = imei;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getPlate() {
        return plate;
    }

    public String getName() {
        return name;
    }
}
