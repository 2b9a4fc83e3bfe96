/*
 * Gson maps the capitalised JSON keys Plate, Driver1Info and Driver2Info onto a plate and two
 * DriverInfo records; @Expose keeps all three when Gson is set to serialize only exposed fields.
 */
package it.startit.fleet2track.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TachoData implements Serializable {
    @Expose
    @SerializedName("Plate")
    public String plate;
    @Expose
    @SerializedName("Driver1Info")
    public DriverInfo driver1Info;
    @Expose
    @SerializedName("Driver2Info")
    public DriverInfo driver2Info;
}
