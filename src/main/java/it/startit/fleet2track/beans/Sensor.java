/*
 * Holds one sensor reading for a plate: the I/O id, a value and a timestamp wrapped in DateEpoch.
 * Both constructors URL-encode the value with Uri.encode unless idIo is 2003, in which case it is
 * stored as given. setVal stores its argument without encoding.
 */
package it.startit.fleet2track.beans;

import android.net.Uri;

public class Sensor {

    private String plate;
    private String val;
    private int idIo;
    private DateEpoch timestamp;

    public Sensor(String plate, String val, int idIo,String timestamp ) {
        this.plate=plate;
        this.idIo = idIo;
        this.val = (idIo != 2003) ? Uri.encode(val): val;
        this.timestamp = new DateEpoch(timestamp);
    }

    public Sensor(String plate, String iofunctionid, String val, int idIo,String timestamp ) {
        this.plate=plate;
        this.idIo = idIo;
        this.val = (idIo != 2003) ? Uri.encode(val): val;
        this.timestamp = new DateEpoch(timestamp);
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public int getIdIo() {
        return idIo;
    }

    public void setIdIo(int idIo) {
        this.idIo = idIo;
    }

    public String getTimestamp() {
        // Returns DateEpoch's text rather than a Date; setTimestamp replaces the wrapper with one
        // built from new text.
        return timestamp.getDate();
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = new DateEpoch(timestamp);
    }
}
