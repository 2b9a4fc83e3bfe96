/*
 * A route record that Gson fills from the JSON keys named in the annotations. It can move between
 * Android components either through Java serialization or as a Parcel. writeToParcel and the
 * Parcel constructor handle the seven fields in the same order with writeValue and readValue,
 * which also carry nulls, so the two must change together. Besides the accessors, it builds a
 * display text, checks whether the route is assigned to GlobalData.personCode, and checks whether
 * every visit in GlobalData.mSalesforces on this route has checked out.
 */
package it.startit.fleet2track.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.annimon.stream.Stream;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.startit.fleet2track.util.GlobalData;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class SalesforceRoute implements Serializable, Parcelable
{
    /**
     * Fixed so that serialized instances stay readable while the field layout stays compatible;
     * changing it rejects previously serialized data.
     */
    private final static long serialVersionUID = 7759335174897521465L;

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays on the receiving
     * side.
     */
    public final static Parcelable.Creator<SalesforceRoute> CREATOR = new Parcelable.Creator<SalesforceRoute>() {
        @Override
        public SalesforceRoute createFromParcel(Parcel in) {
            return new SalesforceRoute(in);
        }

        @Override
        public SalesforceRoute[] newArray(int size) {
            return new SalesforceRoute[size];
        }
    };

    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("category")
    @Expose
    private String category;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("assignedToCode")
    @Expose
    private String assignedToCode;
    @SerializedName("assignedToName")
    @Expose
    private String assignedToName;
    @SerializedName("plate")
    @Expose
    private String plate;
    /**
     * Boxed, so it stays null when the JSON omits it; isAvailable returns that null, and unboxing
     * it in a condition throws.
     */
    @SerializedName("available")
    @Expose
    private Boolean available;

    /**
     *
     * @return
     *     The code
     */
    public String getCode() {
        return code;
    }

    /**
     *
     * @param code
     *     The code
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     *
     * @return
     *     The category
     */
    public String getCategory() {
        return category;
    }

    /**
     *
     * @param category
     *     The category
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     *
     * @return
     *     The description
     */
    public String getDescription() {
        return description;
    }

    /**
     *
     * @param description
     *     The description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     *
     * @return
     *     The assignedToCode
     */
    public String getAssignedToCode() {
        return assignedToCode;
    }

    /**
     *
     * @param assignedToCode
     *     The assignedToCode
     */
    public void setAssignedToCode(String assignedToCode) {
        this.assignedToCode = assignedToCode;
    }

    /**
     *
     * @return
     *     The assignedToName
     */
    public String getAssignedToName() {
        return assignedToName;
    }

    /**
     *
     * @param assignedToName
     *     The assignedToName
     */
    public void setAssignedToName(String assignedToName) {
        this.assignedToName = assignedToName;
    }

    /**
     *
     * @return
     *     The plate
     */
    public String getPlate() {
        return plate;
    }

    /**
     *
     * @param plate
     *     The plate
     */
    public void setPlate(String plate) {
        this.plate = plate;
    }

    /**
     *
     * @return
     *     The available
     */
    public Boolean isAvailable() {
        return available;
    }

    /**
     *
     * @param available
     *     The available
     */
    public void setAvailable(Boolean available) {
        this.available = available;
    }


    /**
     * Must read in exactly the order writeToParcel writes, or values land in the wrong fields or
     * fail the String cast.
     */
    protected SalesforceRoute(Parcel in) {
        code = (String) in.readValue(String.class.getClassLoader());
        category = (String) in.readValue(String.class.getClassLoader());
        description = (String) in.readValue(String.class.getClassLoader());
        assignedToCode = (String) in.readValue(String.class.getClassLoader());
        assignedToName = (String) in.readValue(String.class.getClassLoader());
        plate = (String) in.readValue(String.class.getClassLoader());
        available = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public SalesforceRoute() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(code);
        dest.writeValue(category);
        dest.writeValue(description);
        dest.writeValue(assignedToCode);
        dest.writeValue(assignedToName);
        dest.writeValue(plate);
        dest.writeValue(available);
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so no content flags are set.
        return 0;
    }

    public String getFullDescription() {
        // Example: description "North" and plate "AB1" give "North - AB1"; a null plate or the
        // text "null" gives just "North", and a null description with a plate gives "null - AB1".
        return plate == null || plate.equals("null") ? description : description +  " - " + plate;
    }

    public boolean isMine() {
        // Case-sensitive match; a null assignee is never mine, even when personCode is null too.
        return this.assignedToCode != null && this.assignedToCode.equals(GlobalData.personCode);
    }

    public boolean isFinish() {
        // Starting at true means a null global list, or a route with no matching visits, counts as
        // finished.
        boolean allFinish = true;
        List<Salesforce> salesforces = GlobalData.mSalesforces;
        if(salesforces != null){
            List<Salesforce> salesforcesFiltered = Stream.of(GlobalData.mSalesforces)
                    .filter(sf -> sf.hasValidRouteCode() && Objects.equals(sf.getRouteCode(), this.code))
                    .toList();

            // Example: three visits share this route code and two have a check-out, so allMatch
            // fails and the result is false.
            if(salesforcesFiltered.size() != 0)
                if(!Stream.of(salesforcesFiltered).allMatch(Salesforce::isFinish))
                    allFinish = false;
        }

        return allFinish;
    }
}
