/*
 * Exposes the offline-login record to the UI: it creates its own repository from the Application
 * and forwards reads and writes to it, with writes running later on the database write executor.
 */
package it.startit.fleet2track.database.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import it.startit.fleet2track.database.TBOfflineLogin;
import it.startit.fleet2track.database.repository.OfflineLoginRepository;

public class VMOfflineLogin extends AndroidViewModel {

    private OfflineLoginRepository offlineLoginRepository;
    private LiveData<TBOfflineLogin> liveData;

    public VMOfflineLogin(Application application) {
        super(application);
        // Initialize variables
        offlineLoginRepository = new OfflineLoginRepository(application);
        liveData = offlineLoginRepository.getOfflineLogins();
    }

    public LiveData<TBOfflineLogin> getAllOfflineLoginFromVm() {
        // Returns the same LiveData the repository cached at construction, so reassigning the
        // field leaves its value unchanged.
        return liveData = offlineLoginRepository.getOfflineLogins();
    }

    public void insertOfflineLogin(TBOfflineLogin offlineLogins) {
        offlineLoginRepository.insertOfflineLogin(offlineLogins);
    }

    public void deleteAll() {
        offlineLoginRepository.deleteAll();
    }
}
