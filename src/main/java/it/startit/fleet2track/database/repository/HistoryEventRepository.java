/*
 * Wraps the history-event DAO for its callers: reads come from one LiveData fetched from the DAO
 * at construction and returned as-is, while inserts and deletes go to the shared database write
 * executor so they run off the caller's thread. Because writes are queued, each write method
 * returns before the row change has happened.
 */
package it.startit.fleet2track.database.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;

import it.startit.fleet2track.database.F2TRoomDatabase;
import it.startit.fleet2track.database.TBHistoryEvent;
import it.startit.fleet2track.database.TBHistoryEventDao;

import java.util.List;

public class HistoryEventRepository {

    F2TRoomDatabase f2tRoomDatabase;
    TBHistoryEventDao historyEventDao;
    private LiveData<List<TBHistoryEvent>> historyEvent;

    public HistoryEventRepository(Application application) {
        //initialize variables
        f2tRoomDatabase = F2TRoomDatabase.getDatabase(application);
        historyEventDao = f2tRoomDatabase.historyEventDao();
        // Fetched once here; getAllHistoryEvent hands this same instance to every caller.
        historyEvent = historyEventDao.getAllHistoryEvent();
    }

    public void insertHistoryEvent(TBHistoryEvent historyEvent) {
        F2TRoomDatabase.databaseWriteExecutor.execute(() -> {
            historyEventDao.insert(historyEvent);
        });
    }

    public LiveData<List<TBHistoryEvent>> getAllHistoryEvent() {
        return historyEvent;
    }

    public void deleteAll() {
        F2TRoomDatabase.databaseWriteExecutor.execute(() -> {
            historyEventDao.deleteAll();
        });
    }

    public void deleteWithOriginCode(String originCode) {
        F2TRoomDatabase.databaseWriteExecutor.execute(() -> {
            historyEventDao.deleteWithOriginCode(originCode);
        });
    }
}
