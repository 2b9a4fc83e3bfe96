/*
 * Declares the operations that store, change, clear and observe offline login records, with reads
 * returned as LiveData.
 */
package it.startit.fleet2track.database;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface TBOfflineLoginDao {

    void insert(TBOfflineLogin offlineLogin);

    void update(TBOfflineLogin offlineLogin);

    void deleteAll();

    LiveData<TBOfflineLogin> getOfflineLogin();

    LiveData<List<TBOfflineLogin>> findOfflineLoginWithClientCode(String clientCode);


}
