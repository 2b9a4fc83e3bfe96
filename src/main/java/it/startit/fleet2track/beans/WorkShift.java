/*
 * A plain mutable record of one work shift: id, type, local start and end dates, notes, duration
 * as text, person code, plate, place, and a cancelled flag with its cause.
 */
package it.startit.fleet2track.beans;

import java.util.Date;

public class WorkShift
{
    public long   id;
    public int    type;
    public Date   startLocalDate;
    public Date   endLocalDate;
    public String  notes;
    public String   duration;
    public String  personCode;
    public String  plate;
    public String   place;
    public boolean  canceled;
    public String   cancelCausal;

}
