/*
 * Exposes history events to the UI by delegating to a repository it builds from the Application.
 * Reads return the repository's shared LiveData, and writes are forwarded to the repository, which
 * queues them on the database write executor.
 */
package it.startit.fleet2track.database.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import it.startit.fleet2track.database.TBHistoryEvent;
import it.startit.fleet2track.database.repository.HistoryEventRepository;

import java.util.List;

public class VMHistoryEvent extends AndroidViewModel {

    private HistoryEventRepository historyEventRepository;
    private LiveData<List<TBHistoryEvent>> liveData;

    public VMHistoryEvent(Application application) {
        super(application);
        // Initialize variables
        historyEventRepository = new HistoryEventRepository(application);
        liveData = historyEventRepository.getAllHistoryEvent();
    }

    public LiveData<List<TBHistoryEvent>> getAllHistoryEvent() {
        // Reassigns the field, but the repository returns the instance it cached in its
        // constructor, so the result is the same object each time.
        return liveData = historyEventRepository.getAllHistoryEvent();
    }

    public void insertHistoryEvent(TBHistoryEvent historyEvent) {
        historyEventRepository.insertHistoryEvent(historyEvent);
    }

    /**
     * Submits one insert per element, so an empty list does nothing and a null list throws before
     * anything is queued.
     */
    public void insertHistoryEvent(List<TBHistoryEvent> historyEvent) {
        historyEvent.forEach(e -> {
            historyEventRepository.insertHistoryEvent(e);
        });
    }

    public void deleteAll() {
        historyEventRepository.deleteAll();
    }

    public void deleteWithOriginCode(String originCode) {
        historyEventRepository.deleteWithOriginCode(originCode);
    }
}
