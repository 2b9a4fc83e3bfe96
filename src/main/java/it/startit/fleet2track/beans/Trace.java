/*
 * Holds one position event for a vehicle: plate, event id, time, location, address, speed, angle,
 * driver, status, distances, door-lock ability and DIN data. The constructor formats the date into
 * two display strings up front with the GUI formats from Constants. Those strings do not follow
 * later setDate calls. The helpers answer display questions: whether the DIN text or icon is
 * present, whether the event is in the PTO list or is a beacon, and which label to show for a
 * preference value.
 */
package it.startit.fleet2track.beans;

import it.startit.fleet2track.util.Constants;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Trace implements Serializable {

    /**
     * These empty defaults apply only until the constructor runs, which stores whatever it is
     * passed, including null.
     */
    private String plate = "";
    private String eventId = "";
    private Date date;
    private String dateFormatted = "";
    private String dateFormattedWithSeconds = "";
    private Location location;
    private String address = "";
    private int speed;
    private int angle;
    private String vehicleId = "";
    private String driver = "";
    private int status;
    private int dailyKm;
    private List<FeatureDout> featureDout;
    public String icon;
    private double distance;
    private int lastVehicleDashboardDistance;
    private String groupDesc;
    private String groupCode;
    private String groupColor;
    private String macAddress;
    private boolean canLockDoors;
    public DinTime dinTime;
    public long vehicleClassification;
    public int dinStatus;

    public Trace(String idVehicle, String driver, String plate, String eventId,
                 Date date, Location location, String address, int speed, int angle,
                 int status, int dailyKm, double distance, int lastVehicleDashboardDistance,
                 String macAddress, boolean canLockDoors, DinTime dinTime, long vehicleClassification, String icon, int dinStatus) {
        this.plate = plate;
        this.eventId = eventId;
        this.date = date;
        // Formatted once here; setDate later changes the date but leaves both strings, and
        // setDateFormatted overrides only the first.
        this.dateFormatted = Constants.GUI_TIMESTAMP_FORMAT.format(date);
        this.dateFormattedWithSeconds = Constants.GUI_TIMESTAMP_FORMAT_WITH_SECS.format(date);
        this.location = location;
        this.address = address;
        this.speed = speed;
        this.angle = angle;
        this.vehicleId = idVehicle;
        this.driver = driver;
        this.status = status;
        this.dailyKm = dailyKm;
        this.distance = distance;
        this.lastVehicleDashboardDistance = lastVehicleDashboardDistance;
        this.macAddress = macAddress;
        this.canLockDoors = canLockDoors;
        this.dinTime = dinTime;
        this.vehicleClassification = vehicleClassification;
        this.icon = icon;
        this.dinStatus = dinStatus;
    }

    public boolean hasValidDinTime() {
        // Needs both the span and the description to be non-null and non-empty; either one missing
        // makes the DIN time invalid.
        return dinTime != null && dinTime.dinTimeSpan != null && dinTime.dinDescr != null && !dinTime.dinTimeSpan.isEmpty() && !dinTime.dinDescr.isEmpty();
    }

    public boolean hasValidDinIcon() {
        return icon != null && !icon.isEmpty();
    }

    public boolean isPtoEvent() {
        // Looks up the untrimmed eventId, unlike getEventId and isBeacon, so surrounding spaces
        // change the result.
        return Constants.mListEventPTO.contains(eventId);
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String id) {
        vehicleId = id;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getDateFormatted() {
        return dateFormatted;
    }

    public String getDateFormattedWithSeconds() {
        return dateFormattedWithSeconds;
    }

    public int getDailyKm() { return dailyKm; }

    /**
     * The stored int is widened to double on return.
     */
    public double getLastVehicleDashboardDistance() { return lastVehicleDashboardDistance; }

    /**
     * The stored distance is divided by 1000, e.g. 2500 is returned as 2.5, while getDailyKm
     * returns its value as stored.
     */
    public double getDistance() { return distance / 1000; }

    public void setDateFormatted(String dateFormatted) {
        this.dateFormatted = dateFormatted;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getEventId() {
        // Trimming happens on read; the constructor and setEventId store the text as given.
        return eventId.trim();
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(String groupId) {
        this.groupDesc = groupId;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getGroupColor() {
        return groupColor;
    }

    public void setGroupColor(String groupColor) {
        this.groupColor = groupColor;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String toString() {
        return plate + " " + date + "  " + address;
    }

    public String getTitlePrefsBased(String labelValue) {
        // "s" selects the vehicle id, "d" the driver and any other value the plate; a null
        // labelValue throws because equals is called on it.
        if (labelValue.equals("s")) {
            return getVehicleId();
        } else if (labelValue.equals("d")) {
            return getDriver();
        } else {
            return getPlate();
        }
    }

    public boolean isBeacon(){
        // A beacon has exactly "b" as its event id once surrounding spaces are trimmed.
        return getEventId().equals("b");
    }

    public List<FeatureDout> getFeatureDout() {
        return featureDout;
    }

    public void setFeatureDout(List<FeatureDout> featureDout) {
        this.featureDout = featureDout;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean canLockDoors() {
        return canLockDoors;
    }

    public void setCanLockDoors(boolean canLockDoors) {
        this.canLockDoors = canLockDoors;
    }
}
