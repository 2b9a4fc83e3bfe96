/*
 * Row of historyevent_table holding one car sharing event keyed by originCode, with client,
 * person, plate, value and timestamp.
 */
package it.startit.fleet2track.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "historyevent_table")
public class TBHistoryEvent {

    @ColumnInfo
    Integer origin;

    /**
     * This is the only primary key, so inserting another event with the same originCode clashes
     * with the existing row.
     */
    @ColumnInfo
    @PrimaryKey
    @NonNull
    String originCode;

    @ColumnInfo
    @NonNull
    Long idCarSharing;

    @ColumnInfo
    @NonNull
    String clientCode;

    @ColumnInfo
    @NonNull
    String personCode;

    @ColumnInfo
    @NonNull
    String plate;

    @ColumnInfo
    Integer eventValue;

    @ColumnInfo
    Long unixTimeStamp;


    public TBHistoryEvent(Integer origin, String originCode, Long idCarSharing, String clientCode, String personCode, String plate, Integer eventValue, Long unixTimeStamp) {
        this.clientCode = clientCode;
        this.personCode = personCode;
        this.origin = origin;
        this.originCode = originCode;
        this.idCarSharing = idCarSharing;
        this.plate = plate;
        this.eventValue = eventValue;
        this.unixTimeStamp = unixTimeStamp;
    }

    /**
     * The only setter, so the key can change after construction while the other fields have no
     * setter.
     */
    public void setOriginCode(String originCode) {
        this.originCode = originCode;
    }

    public String getOriginCode() {
        return originCode;
    }

    public String getClientCode() {
        return clientCode;
    }

    public String getPersonCode() {
        return personCode;
    }

    public Integer getOrigin() {
        return origin;
    }

    public Long getIdCarSharing() {
        return idCarSharing;
    }

    public String getPlate() {
        return plate;
    }

    public Integer getEventValue() {
        return eventValue;
    }

    public Long getUnixTimeStamp() {
        return unixTimeStamp;
    }
}
