/*
 * Holds one file attached to a vehicle: type, id, file name, uploader, upload date, vehicle id and
 * the file content. The content arrives as base64 text in fileBase64 and is kept in fileStream.
 * getUploadedDateString formats the upload date with the same GUI timestamp format that Trace
 * uses.
 */
package it.startit.fleet2track.beans;

import it.startit.fleet2track.util.Constants;

import java.util.Date;

public class VehicleAttachment {

    /**
     * Arguments come in a different order from the fields; id is last here.
     */
    public VehicleAttachment(String type, String fileName, String uploadedByUsername, Date uploadedDateUTC, String vehicleID, String fileBase64, String id) {
        this.type = type;
        this.id = id;
        this.fileName = fileName;
        this.uploadedBy = uploadedByUsername;
        this.uploadedUTCDate = uploadedDateUTC;
        this.vehicleID = vehicleID;
        this.fileStream = fileBase64;
    }

    public String getUploadedDateString() {
        return Constants.GUI_TIMESTAMP_FORMAT.format(this.uploadedUTCDate);
    }
    public String getFileName() {
        return this.fileName;
    }

    public String type;
    public String id;
    public String fileName;
    public String uploadedBy;
    public Date uploadedUTCDate;
    public String vehicleID;
    public String fileStream;
}
