/*
 * Holds one dashboard reading, mapped from JSON by Gson through the serialized names and passed
 * between Android components as a Parcelable. A reading has a plate, icon, timestamp, value text,
 * unit, numeric code, type and state flags. DashBoard groups these readings and looks them up by
 * code or iosType. Every field travels through writeValue and readValue, so null fields come back
 * as null.
 */
package it.startit.fleet2track.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class DashBoardValue implements Serializable, Parcelable {

    @Expose
    @SerializedName("plate")
    private String plate;

    @Expose
    @SerializedName("icon")
    private String icon;

    /**
     * utcTs is a Date, but getUtcTs returns it typed as Object, so callers must cast it to use it
     * as a date.
     */
    @Expose
    @SerializedName("utcTs")
    private Date utcTs;

    /**
     * value is text even for numeric readings; getValueAsInteger gives the integer form when the
     * text parses.
     */
    @Expose
    @SerializedName("value")
    private String value;

    @Expose
    @SerializedName("unit")
    private String unit;

    @Expose
    @SerializedName("code")
    private Integer code;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("iosType")
    private Integer iosType;

    @Expose
    @SerializedName("active")
    private Boolean active;

    @Expose
    @SerializedName("errorFlag")
    private Integer errorFlag;

    @Expose
    @SerializedName("handledValueDescription")
    private String handledValueDescription;

    private final static long serialVersionUID = -2987647257658707324L;

    /**
     * Reads fields in exactly the order writeToParcel writes them, from plate through
     * handledValueDescription. Any new field must go into both methods at the same position.
     */
    protected DashBoardValue(Parcel in) {
        this.plate = (String) in.readValue(String.class.getClassLoader());
        this.icon = (String) in.readValue(String.class.getClassLoader());
        // A Date is Serializable, so writeValue stores it as a serialized object and readValue
        // restores a Date that the cast accepts.
        this.utcTs = (Date) in.readValue(Object.class.getClassLoader());
        this.value = (String) in.readValue(String.class.getClassLoader());
        this.unit = (String) in.readValue(String.class.getClassLoader());
        this.code = (Integer) in.readValue(Integer.class.getClassLoader());
        this.description = (String) in.readValue(String.class.getClassLoader());
        this.iosType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.active = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.errorFlag = (Integer) in.readValue(Integer.class.getClassLoader());
        this.handledValueDescription = (String) in.readValue(String.class.getClassLoader());
    }

    public DashBoardValue() {
    }

    //region Getter and Setter
    public Integer getValueAsInteger() {
        // Returns null for a null or empty value and for text that Integer.parseInt rejects, such
        // as '12.5' or ' 7'. The text '42' gives 42.
        try {
            if (value != null && !value.isEmpty())
                return Integer.parseInt(value);
        } catch (Exception ex) { /* Do nothing */ }
        return null;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Object getUtcTs() {
        return utcTs;
    }

    public void setUtcTs(Date utcTs) {
        this.utcTs = utcTs;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getIosType() {
        return iosType;
    }

    public void setIosType(Integer iosType) {
        this.iosType = iosType;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public boolean isError() {
        // errorFlag is unboxed here, so it must be non-null; only the value 1 counts as an error.
        return errorFlag == 1 /* ErrorFlag is '1' */;
    }

    public String getHandledValueDescription() {
        return handledValueDescription;
    }

    public void setHandledValueDescription(String handledValueDescription) {
        this.handledValueDescription = handledValueDescription;
    }

    public String getUnit() {
        return unit;
    }

    public void SetUnit(String _unit) {
        this.unit = _unit;
    }

    /**
     * Android finds this static field by name when it unparcels a DashBoardValue, including the
     * elements of a DashBoard's list.
     */
    public static final Parcelable.Creator<DashBoardValue> CREATOR = new Creator<DashBoardValue>() {

        public DashBoardValue createFromParcel(Parcel in) {
            return new DashBoardValue(in);
        }

        public DashBoardValue[] newArray(int size) {
            return (new DashBoardValue[size]);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeValue(plate);
        dest.writeValue(icon);
        dest.writeValue(utcTs);
        dest.writeValue(value);
        dest.writeValue(unit);
        dest.writeValue(code);
        dest.writeValue(description);
        dest.writeValue(iosType);
        dest.writeValue(active);
        dest.writeValue(errorFlag);
        dest.writeValue(handledValueDescription);
    }
    //endregion

}
