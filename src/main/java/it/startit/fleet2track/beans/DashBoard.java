/*
 * Carries dashboard data that Gson maps from JSON through the serialized names, and that can be
 * passed between Android components as a Parcelable. It holds a list of DashBoardValue readings,
 * tachograph data and five nullable capability flags. getDashBoardDataOfType and getDashBoardIO
 * filter the readings by iosType or by code.
 */
package it.startit.fleet2track.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DashBoard implements Serializable, Parcelable
{
    /**
     * Null until Gson or a setter fills it; the lookup methods below treat null as an empty list.
     */
    @Expose
    @SerializedName("DashBoardData")
    private List<DashBoardValue> dashBoardData = null;

    @Expose
    @SerializedName("TachoData")
    private TachoData tachoData = null;

    /**
     * The has* flags are Boolean objects, so their getters return null when the JSON omits them,
     * and unboxing one in a condition would then throw.
     */
    @Expose
    @SerializedName("hasFlag")
    private Boolean hasFlag;

    @Expose
    @SerializedName("hasCan")
    private Boolean hasCan;

    @Expose
    @SerializedName("hasSensor")
    private Boolean hasSensor;

    @Expose
    @SerializedName("hasTacho")
    private Boolean hasTacho;

    @Expose
    @SerializedName("hasContinental")
    private Boolean hasContinental;

    /**
     * Kept fixed so that Java serialization keeps accepting stored instances across compatible
     * changes to the class.
     */
    private final static long serialVersionUID = -4578592923712675207L;

    public DashBoard() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: data list, then hasFlag, hasCan, hasSensor,
     * hasTacho, hasContinental, tachoData. Adding a field means changing both in step.
     */
    protected DashBoard(Parcel in) {
        // A list is always created here, so dashBoardData is non-null after unparceling even if it
        // was null when written.
        this.dashBoardData = new ArrayList<DashBoardValue>();
        in.readList(this.dashBoardData, DashBoardValue.class.getClassLoader());
        this.hasFlag = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.hasCan = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.hasSensor = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.hasTacho = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.hasContinental = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.tachoData = (TachoData) in.readValue(TachoData.class.getClassLoader());
    }

    public List<DashBoardValue> getDashBoardData() {
        return dashBoardData;
    }

    /**
     * Returns a new list, empty when there is no data or no match, so callers may change it
     * without touching dashBoardData.
     */
    public ArrayList<DashBoardValue> getDashBoardDataOfType(int type) {
        ArrayList<DashBoardValue> result = new ArrayList<DashBoardValue>();
        if (dashBoardData != null) {
            for (DashBoardValue it : dashBoardData) {
                // Each entry must have a non-null iosType, because the Integer is unboxed for the
                // comparison.
                if(it.getIosType() == type)
                    result.add(it);
            }
        }
        return result;
    }

    /**
     * Returns the first reading whose code matches, or null when none does or the list is null.
     * Each entry scanned needs a non-null code for the same unboxing reason.
     */
    public DashBoardValue getDashBoardIO(int code)
    {
        if (dashBoardData != null) {
            for (DashBoardValue it : dashBoardData) {
                if(it.getCode() == code)
                    return it;
            }
        }
        return null;
    }

    public void setDashBoardData(List<DashBoardValue> dashBoardData)
    {
        this.dashBoardData = dashBoardData;
    }

    public Boolean getHasFlag() {
        return hasFlag;
    }

    public void setHasFlag(Boolean hasFlag) {
        this.hasFlag = hasFlag;
    }

    public Boolean getHasCan() {
        return hasCan;
    }

    public void setHasCan(Boolean hasCan) {
        this.hasCan = hasCan;
    }

    public Boolean getHasSensor() {
        return hasSensor;
    }

    public void setHasSensor(Boolean hasSensor) {
        this.hasSensor = hasSensor;
    }

    public Boolean getHasTacho() {
        return hasTacho;
    }

    public void setHasTacho(Boolean hasTacho) {
        this.hasTacho = hasTacho;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DashBoard> CREATOR = new Creator<DashBoard>() {

        public DashBoard createFromParcel(Parcel in) {
            return new DashBoard(in);
        }

        public DashBoard[] newArray(int size) {
            return (new DashBoard[size]);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each element through writeValue, which stores a DashBoardValue as a
        // Parcelable.
        dest.writeList(dashBoardData);
        dest.writeValue(hasFlag);
        dest.writeValue(hasCan);
        dest.writeValue(hasSensor);
        dest.writeValue(hasTacho);
        dest.writeValue(hasContinental);
        dest.writeValue(tachoData);
    }

    public Boolean getHasContinental() {
        return hasContinental;
    }

    public void setHasContinental(Boolean hasContinental) {
        this.hasContinental = hasContinental;
    }

    public TachoData getTachoData() {
        return tachoData;
    }

    public void setTachoData(TachoData tachoData) {
        this.tachoData = tachoData;
    }
}
