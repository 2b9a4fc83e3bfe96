/*
 * A plain record for one scheduled visit, holding its planned time, check-in and check-out times
 * and places, linked POI, cycle settings, priority, signature data and route. It is filled by the
 * long constructor or copied from another instance, then read and changed through accessors. The
 * status helpers answer display questions: isFinish looks only at check-out, while getColor needs
 * both stamps. SalesforceRoute.isFinish uses the route helpers to group visits by route code. The
 * signature getters report the literal text "null" as a real null.
 */
package it.startit.fleet2track.beans;

import it.startit.fleet2track.R;

import java.util.Date;

public class Salesforce {
    private String id;
    private String code;
    private String notes;
    private Date checkin;
    private Date checkout;
    private Date todo;
    private Date durationCycle;
    private Location checkInLocation, checkOutLocation;
    private Poi poi;
    private boolean isCycle;
    private int recurrentCycle;
    private int priority;
    private String signatureStream;
    private String signatureName;
    private String signatureLog;
    private int duration;
    private String routeCode;
    private String routeDescription;
    /**
     * Copy of the POI code taken at construction; setPoi does not refresh it, so the two can
     * diverge unless both setters are called.
     */
    private String codePoi;

    public Salesforce(
            String id,
            String code,
            String notes,
            Date checkin,
            Date checkout,
            Date todo,
            Date durationCycle,
            Location checkInLocation,
            Location checkOutLocation,
            Poi poi,
            boolean isCycle,
            int recurrentCycle,
            int priority,
            String signatureStream,
            String signatureName,
            String signatureLog,
            int duration,
            String routeCode,
            String routeDescription

    ){
        this.id = id;
        this.code = code;
        this.notes = notes;
        this.checkin = checkin;
        this.checkout = checkout;
        this.todo = todo;
        this.durationCycle = durationCycle;
        this.checkInLocation = checkInLocation;
        this.checkOutLocation = checkOutLocation;
        this.poi = poi;
        // Read once here; later setPoi calls leave codePoi as it was.
        this.codePoi = poi != null ? poi.code : null;
        this.isCycle = isCycle;
        this.recurrentCycle = recurrentCycle;
        this.priority = priority;
        this.signatureStream = signatureStream;
        this.signatureName = signatureName;
        this.signatureLog = signatureLog;
        this.duration = duration;
        this.routeCode = routeCode;
        this.routeDescription = routeDescription;
    }

    /**
     * Shallow copy: the getters return the stored Date, Location and Poi references, so both
     * instances share them and mutating a Date in one shows in the other. Signature fields pass
     * through their getters, so a stored "null" text becomes a real null in the copy.
     */
    public Salesforce(Salesforce sf){
        id = sf.getId();
        code = sf.getCode();
        notes = sf.getNotes();
        checkin = sf.getCheckin();
        checkout = sf.getCheckout();
        todo = sf.getTodo();
        durationCycle = sf.getDurationCycle();
        checkInLocation = sf.getCheckInLocation();
        checkOutLocation = sf.getCheckOutLocation();
        poi = sf.getPoi();
        // Taken from sf's own codePoi rather than from its POI, so a value that has diverged from
        // poi.code is preserved.
        setCodePoi(sf.getCodePoi());
        isCycle = sf.isCycle();
        recurrentCycle = sf.getRecurrentCycle();
        priority = sf.getPriority();
        signatureStream = sf.getSignatureStream();
        signatureName = sf.getSignatureName();
        signatureLog = sf.getSignatureLog();
        duration = sf.getDuration();
        routeCode = sf.getRouteCode();
        routeDescription = sf.getRouteDescription();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDurationCycle() {
        return durationCycle;
    }

    public void setDurationCycle(Date durationCycle) {
        this.durationCycle = durationCycle;
    }

    public boolean isCycle() {
        return isCycle;
    }

    public void setCycle(boolean cycle) {
        isCycle = cycle;
    }

    public int getRecurrentCycle() {
        return recurrentCycle;
    }

    public void setRecurrentCycle(int recurrentCycle) {
        this.recurrentCycle = recurrentCycle;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getCheckin() {
        return checkin;
    }

    public void setCheckin(Date checkin) {
        this.checkin = checkin;
    }

    public Date getCheckout() {
        return checkout;
    }

    public void setCheckout(Date checkout) {
        this.checkout = checkout;
    }

    public Date getTodo() {
        return todo;
    }

    public void setTodo(Date todo) {
        this.todo = todo;
    }

    public Location getCheckInLocation() {
        return checkInLocation;
    }

    public void setCheckInLocation(Location checkInLocation) {
        this.checkInLocation = checkInLocation;
    }

    public Location getCheckOutLocation() {
        return checkOutLocation;
    }

    public void setCheckOutLocation(Location checkOutLocation) {
        this.checkOutLocation = checkOutLocation;
    }

    /**
     * True as soon as check-out is set. Check-in is not required.
     */
    public boolean isFinish() {
        return this.checkout != null;
    }

    public Poi getPoi() {
        return poi;
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
    }

    public String getCodePoi() {
        return codePoi;
    }

    public void setCodePoi(String codePoi) {
        this.codePoi = codePoi;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getSignatureStream() {
        // Only the getter masks the text "null"; the field keeps it.
        return signatureStream != null && signatureStream.equals("null") ? null : signatureStream;
    }

    public void setSignatureStream(String signatureStream) {
        this.signatureStream = signatureStream;
    }

    public String getSignatureName() {
        return signatureName != null && signatureName.equals("null") ? null : signatureName;
    }

    public void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }

    public String getSignatureLog() {
        return signatureLog != null && signatureLog.equals("null") ? null : signatureLog;
    }

    public void setSignatureLog(String signatureLog) {
        this.signatureLog = signatureLog;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getRouteCode() {
        return routeCode;
    }

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    /**
     * Only a real null is reset to an empty string, so the first append yields just the value; a
     * stored "null" text is extended as it is, e.g. "null" plus "x" gives "nullx".
     */
    public void appendToSignatureLog(String value) {
        if(this.signatureLog == null)
            this.signatureLog = "";

        this.signatureLog += value;
    }

    public boolean hasValidRouteCode() {
        // Unlike hasValidPersonCode, the text "null" counts as a valid route code here.
        return this.routeCode != null && this.routeCode.length() > 0;
    }

    public boolean hasValidPersonCode() {
        // Rejects null, an empty code and the literal text "null".
        return this.code != null && !this.code.equals("null") && this.code.length() > 0;
    }

    /**
     * Shows orange if either check-in or check-out is missing, and green only when both are set.
     * isFinish, by contrast, needs just check-out.
     */
    public int getColor(){
        // The result is a colour resource id from R.color, not a packed colour value, so it must
        // be resolved through resources before drawing.
        int color = R.color.green_material;

        try {
            if ((getCheckin() == null || getCheckout() == null))
                color = R.color.orange_material;
        }catch(Exception e){}

        return color;
    }
}
