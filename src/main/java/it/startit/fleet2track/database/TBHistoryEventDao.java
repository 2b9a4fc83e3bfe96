/*
 * Room data-access interface for historyevent_table: writes run synchronously on the caller's
 * thread, while the two reads return LiveData that emits again when the table changes.
 */
package it.startit.fleet2track.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TBHistoryEventDao {

    /**
     * REPLACE deletes any row with the same originCode before inserting, so re-inserting an event
     * overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TBHistoryEvent historyEvent);

    @Query("DELETE FROM historyevent_table")
    void deleteAll();

    @Update
    public void update(TBHistoryEvent optionalCategory);

    @Query("DELETE FROM historyevent_table WHERE originCode = :originCode")
    void deleteWithOriginCode(String originCode);

    @Query("SELECT * FROM historyevent_table WHERE originCode = :originCode")
    LiveData<List<TBHistoryEvent>> findHistoryEventWithOriginCode(String originCode);

    /**
     * Newest first; rows with a null unixTimeStamp sort last, since SQLite ranks NULL lowest.
     */
    @Query("SELECT * FROM historyevent_table ORDER BY unixTimeStamp DESC")
    LiveData<List<TBHistoryEvent>> getAllHistoryEvent();
}
