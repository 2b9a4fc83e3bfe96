/*
 * Implements the abstract database: it creates and checks the SQLite schema, tracks table changes
 * and builds each DAO on demand. createOpenHelper wires a RoomOpenHelper delegate whose hooks
 * create, drop, validate and open the three data tables plus room_master_table, then hands that
 * callback to the configured SQLite helper factory. createInvalidationTracker lists the same table
 * names so writes notify observers of those tables. clearAllTables empties all three tables in one
 * transaction, and the three DAO getters each lazily create a single instance shared by every
 * caller.
 */
package it.startit.fleet2track.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class F2TRoomDatabase_Impl extends F2TRoomDatabase {
  // Cached DAO instances, volatile so that a reference published inside a synchronized block is
  // seen by threads that read it without the lock.
  private volatile TBOfflineLoginDao _tBOfflineLoginDao;

  private volatile TBVehiclesCarSharingDao _tBVehiclesCarSharingDao;

  private volatile TBHistoryEventDao _tBHistoryEventDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) carries schema version 1, matching the @Database version; the first hash string
    // passed below equals the identity hash written to room_master_table in createAllTables, so
    // the two must stay equal.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The composite PRIMARY KEY(clientCode, personCode) allows one row per client and person
        // pair; both key columns are NOT NULL while every other column may hold null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `offlinelogin_table` (`clientCode` TEXT NOT NULL, `personCode` TEXT NOT NULL, `userName` TEXT, `password` TEXT, `hasFeatureCarSharing` INTEGER, `personName` TEXT, `clientName` TEXT, `isClientStock` INTEGER, `isPassepartout` INTEGER, PRIMARY KEY(`clientCode`, `personCode`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `vehiclesCarSharing_table` (`clientCode` TEXT NOT NULL, `plate` TEXT NOT NULL, `macAddress` TEXT NOT NULL, `dateFrom` INTEGER, `dateTo` INTEGER, `id` INTEGER, PRIMARY KEY(`clientCode`, `plate`))");
        // Only originCode is the key here, so two events with the same originCode cannot both be
        // stored.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `historyevent_table` (`origin` INTEGER, `originCode` TEXT NOT NULL, `idCarSharing` INTEGER NOT NULL, `clientCode` TEXT NOT NULL, `personCode` TEXT NOT NULL, `plate` TEXT NOT NULL, `eventValue` INTEGER, `unixTimeStamp` INTEGER, PRIMARY KEY(`originCode`))");
        // room_master_table keeps the schema identity hash under a fixed id, and INSERT OR REPLACE
        // leaves one such row even if this runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fde1358583d681ae30ca57691314353c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the three data tables and leaves room_master_table, then tells each
        // registered callback that a destructive migration removed the data.
        _db.execSQL("DROP TABLE IF EXISTS `offlinelogin_table`");
        _db.execSQL("DROP TABLE IF EXISTS `vehiclesCarSharing_table`");
        _db.execSQL("DROP TABLE IF EXISTS `historyevent_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callback was registered; the indexed loop visits the
        // callbacks in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before the callbacks run, so a callback's
        // onOpen already sees an initialized database and change tracking.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected columns of offlinelogin_table. Column arguments are name, SQL type, not-null
        // flag, position in the primary key (0 when not part of it), default value and origin; for
        // example clientCode has position 1 and personCode 2, matching PRIMARY KEY(clientCode,
        // personCode) in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsOfflinelogin = new HashMap<String, TableInfo.Column>(9);
        _columnsOfflinelogin.put("clientCode", new TableInfo.Column("clientCode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflinelogin.put("personCode", new TableInfo.Column("personCode", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflinelogin.put("userName", new TableInfo.Column("userName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflinelogin.put("password", new TableInfo.Column("password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflinelogin.put("hasFeatureCarSharing", new TableInfo.Column("hasFeatureCarSharing", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflinelogin.put("personName", new TableInfo.Column("personName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflinelogin.put("clientName", new TableInfo.Column("clientName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflinelogin.put("isClientStock", new TableInfo.Column("isClientStock", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflinelogin.put("isPassepartout", new TableInfo.Column("isPassepartout", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflinelogin = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflinelogin = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflinelogin = new TableInfo("offlinelogin_table", _columnsOfflinelogin, _foreignKeysOfflinelogin, _indicesOfflinelogin);
        // TableInfo.read inspects the table actually on disk; equals compares columns, foreign
        // keys and indices, so a change of type, nullability or key order on either side yields a
        // failed result carrying both descriptions.
        final TableInfo _existingOfflinelogin = TableInfo.read(_db, "offlinelogin_table");
        if (! _infoOfflinelogin.equals(_existingOfflinelogin)) {
          // Returns at the first mismatching table, so the tables after it are not checked.
          return new RoomOpenHelper.ValidationResult(false, "offlinelogin_table(it.startit.fleet2track.database.TBOfflineLogin).\n"
                  + " Expected:\n" + _infoOfflinelogin + "\n"
                  + " Found:\n" + _existingOfflinelogin);
        }
        // In vehiclesCarSharing_table clientCode and plate form the key at positions 1 and 2,
        // macAddress is NOT NULL without being a key, and id is a plain nullable INTEGER rather
        // than a key.
        final HashMap<String, TableInfo.Column> _columnsVehiclesCarSharingTable = new HashMap<String, TableInfo.Column>(6);
        _columnsVehiclesCarSharingTable.put("clientCode", new TableInfo.Column("clientCode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVehiclesCarSharingTable.put("plate", new TableInfo.Column("plate", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVehiclesCarSharingTable.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVehiclesCarSharingTable.put("dateFrom", new TableInfo.Column("dateFrom", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVehiclesCarSharingTable.put("dateTo", new TableInfo.Column("dateTo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVehiclesCarSharingTable.put("id", new TableInfo.Column("id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVehiclesCarSharingTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVehiclesCarSharingTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVehiclesCarSharingTable = new TableInfo("vehiclesCarSharing_table", _columnsVehiclesCarSharingTable, _foreignKeysVehiclesCarSharingTable, _indicesVehiclesCarSharingTable);
        final TableInfo _existingVehiclesCarSharingTable = TableInfo.read(_db, "vehiclesCarSharing_table");
        if (! _infoVehiclesCarSharingTable.equals(_existingVehiclesCarSharingTable)) {
          return new RoomOpenHelper.ValidationResult(false, "vehiclesCarSharing_table(it.startit.fleet2track.database.TBVehiclesCarSharing).\n"
                  + " Expected:\n" + _infoVehiclesCarSharingTable + "\n"
                  + " Found:\n" + _existingVehiclesCarSharingTable);
        }
        // In historyevent_table originCode alone is the key at position 1; idCarSharing,
        // clientCode, personCode and plate are NOT NULL but not keys, matching the @NonNull fields
        // of TBHistoryEvent.
        final HashMap<String, TableInfo.Column> _columnsHistoryevent = new HashMap<String, TableInfo.Column>(8);
        _columnsHistoryevent.put("origin", new TableInfo.Column("origin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryevent.put("originCode", new TableInfo.Column("originCode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryevent.put("idCarSharing", new TableInfo.Column("idCarSharing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryevent.put("clientCode", new TableInfo.Column("clientCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryevent.put("personCode", new TableInfo.Column("personCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryevent.put("plate", new TableInfo.Column("plate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryevent.put("eventValue", new TableInfo.Column("eventValue", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryevent.put("unixTimeStamp", new TableInfo.Column("unixTimeStamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryevent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistoryevent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistoryevent = new TableInfo("historyevent_table", _columnsHistoryevent, _foreignKeysHistoryevent, _indicesHistoryevent);
        final TableInfo _existingHistoryevent = TableInfo.read(_db, "historyevent_table");
        if (! _infoHistoryevent.equals(_existingHistoryevent)) {
          return new RoomOpenHelper.ValidationResult(false, "historyevent_table(it.startit.fleet2track.database.TBHistoryEvent).\n"
                  + " Expected:\n" + _infoHistoryevent + "\n"
                  + " Found:\n" + _existingHistoryevent);
        }
        // Reached only when all three tables match, which lets the open go ahead.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fde1358583d681ae30ca57691314353c", "ce629f6ddb5b437eeab086f68d376747");
    // The database file name comes from the configuration, which getDatabase fills with
    // f2t_database; the factory decides which SQLite helper runs the callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The shadow-table and view maps are empty because no FTS tables or views are mapped in this
    // database.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the table names used in queries, so that a write to
    // historyevent_table refreshes LiveData results from TBHistoryEventDao.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "offlinelogin_table","vehiclesCarSharing_table","historyevent_table");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `offlinelogin_table`");
      _db.execSQL("DELETE FROM `vehiclesCarSharing_table`");
      _db.execSQL("DELETE FROM `historyevent_table`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful was reached and otherwise rolls
      // back.
      super.endTransaction();
      // Once the transaction has ended, a full WAL checkpoint writes logged pages back to the main
      // file and VACUUM then shrinks it; VACUUM is skipped while a transaction is still open
      // because SQLite refuses it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TBOfflineLoginDao offLineLoginDao() {
    // Double-checked locking: the unsynchronized read serves the common case, and the second null
    // check inside the lock stops two threads from each building a DAO.
    if (_tBOfflineLoginDao != null) {
      return _tBOfflineLoginDao;
    } else {
      synchronized(this) {
        if(_tBOfflineLoginDao == null) {
          _tBOfflineLoginDao = new TBOfflineLoginDao_Impl(this);
        }
        return _tBOfflineLoginDao;
      }
    }
  }

  @Override
  public TBVehiclesCarSharingDao vehiclesCarSharingDao() {
    // Same lazy, single-instance pattern as offLineLoginDao.
    if (_tBVehiclesCarSharingDao != null) {
      return _tBVehiclesCarSharingDao;
    } else {
      synchronized(this) {
        if(_tBVehiclesCarSharingDao == null) {
          _tBVehiclesCarSharingDao = new TBVehiclesCarSharingDao_Impl(this);
        }
        return _tBVehiclesCarSharingDao;
      }
    }
  }

  @Override
  public TBHistoryEventDao historyEventDao() {
    // Same lazy, single-instance pattern as offLineLoginDao.
    if (_tBHistoryEventDao != null) {
      return _tBHistoryEventDao;
    } else {
      synchronized(this) {
        if(_tBHistoryEventDao == null) {
          _tBHistoryEventDao = new TBHistoryEventDao_Impl(this);
        }
        return _tBHistoryEventDao;
      }
    }
  }
}
