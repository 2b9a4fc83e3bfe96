/*
 * Holds a driver's status as Gson maps it from JSON keys with capitalized names. It carries
 * activity and state codes, the card, the name, the time since the last update, and three
 * DriveTime limits: daily driving, driving without breaks, and time until daily rest.
 */
package it.startit.fleet2track.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DriverInfo implements Serializable {

    /**
     * The Integer fields stay null when their key is absent, so unboxing them needs a null check
     * first.
     */
    @Expose
    @SerializedName("Activity")
    public Integer activity;

    @Expose
    @SerializedName("Card")
    public String card;

    @Expose
    @SerializedName("LastUpdateMinutesAgo")
    public Integer lastUpdateMinutesAgo;

    @Expose
    @SerializedName("LastUpdateTimeSpanAgo")
    public String lastUpdateTimeSpanAgo;

    @Expose
    @SerializedName("Name")
    public String name;

    @Expose
    @SerializedName("RemainingDailyDrivingTime")
    public DriveTime remainingDailyDrivingTime;

    @Expose
    @SerializedName("RemainingDrivingTimeWithoutBreaks")
    public DriveTime remainingDrivingTimeWithoutBreaks;

    @Expose
    @SerializedName("RemainingTimeUntilDailyRest")
    public DriveTime remainingTimeUntilDailyRest;

    @Expose
    @SerializedName("TimeRelatedStates")
    public Integer timeRelatedStates;

}
