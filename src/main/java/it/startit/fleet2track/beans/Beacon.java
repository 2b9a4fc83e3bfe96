package it.startit.fleet2track.beans;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;

/**
 * A beacon of the client, as listed by the server, or one seen in a BLE scan. A scanned beacon
 * gets the server's id, plate, imei, name and position flag once it is matched by name.
 */
public class Beacon {
    private BluetoothDevice device;
    private int rssi;
    private String id;
    private String plate;
    private String imei;
    private String name;
    private boolean hasPosition;
    private boolean checked = false;

    public Beacon(String id, String plate, String imei, String name, boolean hasPosition) {
        this.id = id;
        this.plate = plate;
        this.imei = imei;
        this.name = name;
        this.hasPosition = hasPosition;
    }

    /**
     * The name starts as the one advertised in the scan record (complete or short local name),
     * else the device's name.
     */
    public Beacon(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        // The record is a run of [length][type][data] fields; a zero length ends it.
        for (int i = 0; scanRecord != null && i < scanRecord.length - 1 && scanRecord[i] > 0; i += scanRecord[i] + 1) {
            int length = Math.min(scanRecord[i], scanRecord.length - i - 1);
            if (scanRecord[i + 1] == 0x09 || (scanRecord[i + 1] == 0x08 && name == null)) {
                name = new String(scanRecord, i + 2, length - 1, StandardCharsets.UTF_8);
            }
        }
        if (name == null) {
            name = device.getName();
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * One line "address;name;plate;imei;rssi", used to filter the scan list by text.
     */
    public String getCsv() {
        return device.getAddress() + ";" + name + ";" + plate + ";" + imei + ";" + rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public void updateRssi(Beacon beacon) {
        this.rssi = beacon.rssi;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasPosition() {
        return hasPosition;
    }

    public void setHasPosition(boolean hasPosition) {
        this.hasPosition = hasPosition;
    }

    /**
     * After a reset the server holds the plate as the name and no position, as sent by
     * WSResetBeacons.
     */
    public void reset() {
        this.name = plate;
        this.hasPosition = false;
    }
}
