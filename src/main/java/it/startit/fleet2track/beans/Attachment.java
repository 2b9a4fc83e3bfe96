/*
 * Holds one uploaded file's metadata and its content string in public fields set once by the
 * constructor. getUploadedDateString renders the upload time with the shared GUI timestamp format
 * from Constants.
 */
package it.startit.fleet2track.beans;

import it.startit.fleet2track.util.Constants;

import java.util.Date;

public class Attachment  {
	public String type;	
	public String id;
    public String fileName;
    public String uploadedBy;
	public Date uploadedUTCDate;
    public String saleforceID;
    public String fileStream;
    
    public Attachment(String type, String fileName, String uploadedBy, Date date, String saleforceID, String fileStream, String id)
    {
        this.type = type;
        this.id = id;
        this.fileName = fileName;
        this.uploadedBy = uploadedBy;
        this.uploadedUTCDate = date;
        this.saleforceID = saleforceID;
        this.fileStream = fileStream;
    }
    
    public String getUploadedDateString()
    {
    	// The constructor's date argument goes straight to the formatter, with no null check here.
    	return Constants.GUI_TIMESTAMP_FORMAT.format(uploadedUTCDate);
    }

}
