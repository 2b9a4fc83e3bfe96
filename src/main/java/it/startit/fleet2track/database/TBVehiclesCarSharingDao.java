package it.startit.fleet2track.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TBVehiclesCarSharingDao {

    /**
     * A reservation for the same client and plate replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TBVehiclesCarSharing vehicle);

    @Query("DELETE FROM vehiclesCarSharing_table")
    void deleteAll();

    @Query("DELETE FROM vehiclesCarSharing_table WHERE id = :id")
    void deleteById(Long id);

    /**
     * Moves the end of every reservation of the plate; dateTo is in Unix seconds.
     */
    @Query("UPDATE vehiclesCarSharing_table SET dateTo = :dateTo WHERE plate = :plate")
    void updateDateTo(Long dateTo, String plate);

    @Query("SELECT * FROM vehiclesCarSharing_table ORDER BY dateFrom")
    LiveData<List<TBVehiclesCarSharing>> getVehiclesCarSharing();
}
