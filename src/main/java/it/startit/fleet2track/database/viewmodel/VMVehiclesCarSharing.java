/*
 * Exposes car-sharing vehicles to the UI. It builds a repository from the Application, keeps the
 * repository's LiveData list in a final field for observers, and forwards inserts, deletes and
 * dateTo updates, which the repository queues on the database write executor.
 */
package it.startit.fleet2track.database.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import it.startit.fleet2track.database.TBVehiclesCarSharing;
import it.startit.fleet2track.database.repository.VehiclesCarSharingRepository;

import java.util.List;

public class VMVehiclesCarSharing extends AndroidViewModel {

    private VehiclesCarSharingRepository vehiclesCarSharingRepository;
    private final LiveData<List<TBVehiclesCarSharing>> listLiveData;

    public VMVehiclesCarSharing(Application application) {
        super(application);
        // Initialize variables
        vehiclesCarSharingRepository = new VehiclesCarSharingRepository(application);
        listLiveData = vehiclesCarSharingRepository.getAllVehiclesCarSharing();
    }

    public LiveData<List<TBVehiclesCarSharing>> getAllVehiclesCarSharingFromVm() {
        return listLiveData;
    }

    /**
     * Each vehicle becomes its own insert task; for an empty list nothing is queued, and a null
     * list throws before any insert.
     */
    public void insertVehicleCarSharing(List<TBVehiclesCarSharing> vehicles) {
        vehicles.forEach(e -> {
            vehiclesCarSharingRepository.insertVehiclesCarSharing(e);
        });
    }

    public void deleteAll() {
        vehiclesCarSharingRepository.deleteAll();
    }

    public void deleteById(Long id) {
        vehiclesCarSharingRepository.deleteById(id);
    }

    public void updateVehicleCarSharing(Long dateTo, String plate) {
        vehiclesCarSharingRepository.updateVehicleCarSharing(dateTo, plate);
    }
}
