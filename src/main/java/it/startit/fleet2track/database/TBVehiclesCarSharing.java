package it.startit.fleet2track.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import java.util.Date;

/**
 * A car sharing reservation: one row per client and plate. dateFrom and dateTo are Unix seconds.
 * Gson reads it from the login's listDeviceVehicleCarSharing with the field names as keys.
 */
@Entity(tableName = "vehiclesCarSharing_table", primaryKeys = {"clientCode", "plate"})
public class TBVehiclesCarSharing {

    @ColumnInfo
    @NonNull
    String clientCode;

    @ColumnInfo
    @NonNull
    String plate;

    @ColumnInfo
    @NonNull
    String macAddress;

    @ColumnInfo
    Long dateFrom;

    @ColumnInfo
    Long dateTo;

    @ColumnInfo
    Long id;

    public TBVehiclesCarSharing(String clientCode, String plate, Long dateFrom, Long dateTo, String macAddress, Long id) {
        this.clientCode = clientCode;
        this.plate = plate;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.macAddress = macAddress;
        this.id = id;
    }

    public String getPlate() {
        return plate;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Long getId() {
        return id;
    }

    /**
     * The end of the reservation as a Date; null when dateTo is not set.
     */
    public Date getDateToUnix() {
        return dateTo != null ? new Date(dateTo * 1000) : null;
    }
}
