/*
 * Wraps the car-sharing vehicle DAO: one LiveData list is fetched in the constructor and returned
 * to all readers. Every write (insert, delete all, delete by id, and the dateTo update for a
 * plate) is queued on the shared database write executor and runs after the call returns.
 */
package it.startit.fleet2track.database.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;

import it.startit.fleet2track.database.F2TRoomDatabase;
import it.startit.fleet2track.database.TBVehiclesCarSharing;
import it.startit.fleet2track.database.TBVehiclesCarSharingDao;

import java.util.List;

public class VehiclesCarSharingRepository {

    F2TRoomDatabase f2tRoomDatabase;
    TBVehiclesCarSharingDao vehiclesCarSharingDao;
    private LiveData<List<TBVehiclesCarSharing>> listVehiclesCarSharing;

    public VehiclesCarSharingRepository(Application application) {
        //initialize variables
        f2tRoomDatabase = F2TRoomDatabase.getDatabase(application);
        vehiclesCarSharingDao = f2tRoomDatabase.vehiclesCarSharingDao();
        listVehiclesCarSharing = vehiclesCarSharingDao.getVehiclesCarSharing();
    }

    public void insertVehiclesCarSharing(TBVehiclesCarSharing vehicles) {
        F2TRoomDatabase.databaseWriteExecutor.execute(() -> {
            vehiclesCarSharingDao.insert(vehicles);
        });
    }

    public LiveData<List<TBVehiclesCarSharing>> getAllVehiclesCarSharing() {
        return listVehiclesCarSharing;
    }

    public void deleteAll() {
        F2TRoomDatabase.databaseWriteExecutor.execute(() -> {
            vehiclesCarSharingDao.deleteAll();
        });
    }

    public void deleteById(Long id) {
        F2TRoomDatabase.databaseWriteExecutor.execute(() -> {
            vehiclesCarSharingDao.deleteById(id);
        });
    }

    /**
     * Forwards dateTo and plate, in that order, to the DAO's updateDateTo. Nothing is returned, so
     * a caller that needs to see the result must observe the LiveData list.
     */
    public void updateVehicleCarSharing(Long dateTo, String plate) {
        F2TRoomDatabase.databaseWriteExecutor.execute(() -> {
            vehiclesCarSharingDao.updateDateTo(dateTo, plate);
        });
    }

}
