/*
 * Gives access to the single offline-login record: the DAO's LiveData is obtained once in the
 * constructor and shared, and insert and delete-all are queued on the shared database write
 * executor, so callers get control back before the write is done.
 */
package it.startit.fleet2track.database.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;

import it.startit.fleet2track.database.F2TRoomDatabase;
import it.startit.fleet2track.database.TBOfflineLogin;
import it.startit.fleet2track.database.TBOfflineLoginDao;

public class OfflineLoginRepository {

    F2TRoomDatabase f2tRoomDatabase;
    TBOfflineLoginDao offlineLoginDao;
    private LiveData<TBOfflineLogin> offlineLogin;

    public OfflineLoginRepository(Application application) {
        //initialize variables
        f2tRoomDatabase = F2TRoomDatabase.getDatabase(application);
        offlineLoginDao = f2tRoomDatabase.offLineLoginDao();
        offlineLogin = offlineLoginDao.getOfflineLogin();
    }

    /**
     * The argument is captured by the lambda and written later on the executor thread.
     */
    public void insertOfflineLogin(TBOfflineLogin offlineLogins) {
        F2TRoomDatabase.databaseWriteExecutor.execute(() -> {
            offlineLoginDao.insert(offlineLogins);
        });
    }

    public LiveData<TBOfflineLogin> getOfflineLogins() {
        return offlineLogin;
    }

    public void deleteAll() {
        F2TRoomDatabase.databaseWriteExecutor.execute(() -> {
            offlineLoginDao.deleteAll();
        });
    }

}
