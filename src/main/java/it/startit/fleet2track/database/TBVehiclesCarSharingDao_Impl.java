package it.startit.fleet2track.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room access to the car sharing vehicle table, written as Room generates it for
 * TBVehiclesCarSharingDao. Each write runs in its own transaction, and the read returns LiveData
 * that queries the table again when it changes.
 */
public final class TBVehiclesCarSharingDao_Impl implements TBVehiclesCarSharingDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TBVehiclesCarSharing> __insertionAdapterOfTBVehiclesCarSharing;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDateTo;

  public TBVehiclesCarSharingDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTBVehiclesCarSharing = new EntityInsertionAdapter<TBVehiclesCarSharing>(__db) {
      @Override
      public String createQuery() {
        // A row with the same (clientCode, plate) is replaced.
        return "INSERT OR REPLACE INTO `vehiclesCarSharing_table` (`clientCode`,`plate`,`macAddress`,`dateFrom`,`dateTo`,`id`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final TBVehiclesCarSharing value) {
        // The fields are package-private, so they are read directly, as Room does for
        // accessible fields.
        if (value.clientCode == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.clientCode);
        }
        if (value.plate == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.plate);
        }
        if (value.macAddress == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.macAddress);
        }
        if (value.dateFrom == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.dateFrom);
        }
        if (value.dateTo == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.dateTo);
        }
        if (value.id == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.id);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vehiclesCarSharing_table";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vehiclesCarSharing_table WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDateTo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE vehiclesCarSharing_table SET dateTo = ? WHERE plate = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final TBVehiclesCarSharing vehicle) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTBVehiclesCarSharing.insert(vehicle);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteById(final Long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // Binding null deletes nothing, since = NULL never matches a row.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void updateDateTo(final Long dateTo, final String plate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDateTo.acquire();
    int _argIndex = 1;
    if (dateTo == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, dateTo);
    }
    _argIndex = 2;
    if (plate == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, plate);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDateTo.release(_stmt);
    }
  }

  @Override
  public LiveData<List<TBVehiclesCarSharing>> getVehiclesCarSharing() {
    final String _sql = "SELECT * FROM vehiclesCarSharing_table ORDER BY dateFrom";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"vehiclesCarSharing_table"}, false, new Callable<List<TBVehiclesCarSharing>>() {
      @Override
      public List<TBVehiclesCarSharing> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClientCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clientCode");
          final int _cursorIndexOfPlate = CursorUtil.getColumnIndexOrThrow(_cursor, "plate");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfDateFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "dateFrom");
          final int _cursorIndexOfDateTo = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTo");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final List<TBVehiclesCarSharing> _result = new ArrayList<TBVehiclesCarSharing>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TBVehiclesCarSharing _item;
            final String _tmpClientCode;
            _tmpClientCode = _cursor.getString(_cursorIndexOfClientCode);
            final String _tmpPlate;
            _tmpPlate = _cursor.getString(_cursorIndexOfPlate);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            // Numeric columns are checked for NULL first, so an absent value stays null.
            final Long _tmpDateFrom;
            if (_cursor.isNull(_cursorIndexOfDateFrom)) {
              _tmpDateFrom = null;
            } else {
              _tmpDateFrom = _cursor.getLong(_cursorIndexOfDateFrom);
            }
            final Long _tmpDateTo;
            if (_cursor.isNull(_cursorIndexOfDateTo)) {
              _tmpDateTo = null;
            } else {
              _tmpDateTo = _cursor.getLong(_cursorIndexOfDateTo);
            }
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            // The constructor takes macAddress after the two dates.
            _item = new TBVehiclesCarSharing(_tmpClientCode,_tmpPlate,_tmpDateFrom,_tmpDateTo,_tmpMacAddress,_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
