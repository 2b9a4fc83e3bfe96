/*
 * Holds one process-wide Room database over the offline login, car sharing vehicle and history
 * event tables, hands out their DAOs, and shares a four-thread executor for database writes.
 */
package it.startit.fleet2track.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {TBOfflineLogin.class, TBVehiclesCarSharing.class, TBHistoryEvent.class}, version = 1)
public abstract class F2TRoomDatabase extends RoomDatabase {

    public abstract TBOfflineLoginDao offLineLoginDao();
    public abstract TBVehiclesCarSharingDao vehiclesCarSharingDao();
    public abstract TBHistoryEventDao historyEventDao();

    private static volatile F2TRoomDatabase f2TRoomDatabase;
    private static final int NUMBER_OF_THREADS = 4;
    public static final ExecutorService databaseWriteExecutor =
            Executors.newFixedThreadPool(NUMBER_OF_THREADS);

    // Double-checked locking on the volatile field builds the database once, and later calls skip
    // the lock; the application context is used so the singleton keeps no shorter-lived context.
    public static F2TRoomDatabase getDatabase(final Context context){
        if( f2TRoomDatabase == null){
            synchronized (F2TRoomDatabase.class){
                if( f2TRoomDatabase == null){
                    f2TRoomDatabase = Room.databaseBuilder(context.getApplicationContext(), F2TRoomDatabase.class, "f2t_database").build();
                }
            }
        }
        return f2TRoomDatabase;
    }

}
