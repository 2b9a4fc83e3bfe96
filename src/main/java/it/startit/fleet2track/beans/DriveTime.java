/*
 * Describes one driving-time limit as Gson maps it from JSON: the maximum time and the remaining
 * time, each as minutes and as span text, plus the remaining percentage. DriverInfo uses this
 * class for three separate limits. Fields stay null when their key is absent.
 */
package it.startit.fleet2track.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DriveTime implements Serializable {

    @Expose
    @SerializedName("MaxTimeMinutes")
    public Integer maxTimeMinutes;

    @Expose
    @SerializedName("MaxTimeSpan")
    public String maxTimeSpan;

    @Expose
    @SerializedName("RemainingPercentage")
    public Integer remainingPercentage;

    @Expose
    @SerializedName("RemainingTimeMinutes")
    public Integer remainingTimeMinutes;

    @Expose
    @SerializedName("RemainingTimeSpan")
    public String remainingTimeSpan;

}
