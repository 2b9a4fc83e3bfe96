/*
 * Implements the history-event DAO on a Room database. Each TBHistoryEvent is written to
 * historyevent_table through an insert or update adapter that binds its eight columns, and deletes
 * run as shared, reusable statements. Reads return LiveData lists rebuilt from a cursor. Every
 * write wraps its one statement in a transaction that is marked successful only after the
 * statement runs, so a thrown error rolls it back. Read queries are bound once when the LiveData
 * is created, then rerun by the invalidation tracker while observed and after the table changes,
 * so observers get a fresh list after each write.
 */
package it.startit.fleet2track.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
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

public final class TBHistoryEventDao_Impl implements TBHistoryEventDao {
  /**
   * Database shared by all adapters and statements; it supplies the transactions and the
   * invalidation tracker that the LiveData queries use.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TBHistoryEvent> __insertionAdapterOfTBHistoryEvent;

  private final EntityDeletionOrUpdateAdapter<TBHistoryEvent> __updateAdapterOfTBHistoryEvent;

  /**
   * Compiled once and reused: acquire hands out the statement and release returns it, so every
   * caller must release it in a finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteWithOriginCode;

  public TBHistoryEventDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTBHistoryEvent = new EntityInsertionAdapter<TBHistoryEvent>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: if the new row clashes with a uniqueness constraint, the existing row is
        // replaced instead of the insert failing. Placeholders 1 to 8 follow the column order
        // listed here, and bind must fill them in that same order.
        return "INSERT OR REPLACE INTO `historyevent_table` (`origin`,`originCode`,`idCarSharing`,`clientCode`,`personCode`,`plate`,`eventValue`,`unixTimeStamp`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final TBHistoryEvent value) {
        // Each null getter is bound as SQL NULL. For example, origin 3, originCode "A7" and
        // everything else null binds 3 to slot 1, "A7" to slot 2 and NULL to slots 3 to 8.
        if (value.getOrigin() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getOrigin());
        }
        if (value.getOriginCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOriginCode());
        }
        if (value.getIdCarSharing() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getIdCarSharing());
        }
        if (value.getClientCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getClientCode());
        }
        if (value.getPersonCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPersonCode());
        }
        if (value.getPlate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPlate());
        }
        if (value.getEventValue() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getEventValue());
        }
        if (value.getUnixTimeStamp() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getUnixTimeStamp());
        }
      }
    };
    this.__updateAdapterOfTBHistoryEvent = new EntityDeletionOrUpdateAdapter<TBHistoryEvent>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a constraint violation stops this statement with an error. Rows are matched by
        // originCode, and slot 9 gets the same value as slot 2, so an update cannot change a row's
        // originCode. When no row matches, nothing changes.
        return "UPDATE OR ABORT `historyevent_table` SET `origin` = ?,`originCode` = ?,`idCarSharing` = ?,`clientCode` = ?,`personCode` = ?,`plate` = ?,`eventValue` = ?,`unixTimeStamp` = ? WHERE `originCode` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final TBHistoryEvent value) {
        if (value.getOrigin() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getOrigin());
        }
        if (value.getOriginCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOriginCode());
        }
        if (value.getIdCarSharing() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getIdCarSharing());
        }
        if (value.getClientCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getClientCode());
        }
        if (value.getPersonCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPersonCode());
        }
        if (value.getPlate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPlate());
        }
        if (value.getEventValue() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getEventValue());
        }
        if (value.getUnixTimeStamp() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getUnixTimeStamp());
        }
        // Fills the WHERE placeholder: with originCode "A7" only the row whose originCode is 'A7'
        // is updated. A null originCode binds NULL, which matches no row because SQL '=' is never
        // true against NULL.
        if (value.getOriginCode() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getOriginCode());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite compares table names without regard to case, so historyEvent_table is the same
        // table as historyevent_table in the adapters.
        final String _query = "DELETE from historyEvent_table";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteWithOriginCode = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from historyEvent_table WHERE originCode = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final TBHistoryEvent historyEvent) {
    // Refuses to run when the caller is inside a suspending Room transaction; the check comes
    // before any transaction is opened here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTBHistoryEvent.insert(historyEvent);
      // Reached only when insert returns normally; if it throws, endTransaction in the finally
      // block rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TBHistoryEvent historyEvent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the bound update for this one entity; matching zero rows is not treated as an
      // error.
      __updateAdapterOfTBHistoryEvent.handle(historyEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the try so the finally block can release it after the delete, whether the
    // delete succeeded or threw.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; LiveData observers receive an empty list once the tracker reruns their
      // queries.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, so the statement returns for reuse only once the
      // transaction is closed.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteWithOriginCode(final String originCode) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWithOriginCode.acquire();
    // A null code binds NULL, and originCode = NULL is never true in SQL, so nothing is deleted.
    if (originCode == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, originCode);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteWithOriginCode.release(_stmt);
    }
  }

  @Override
  public LiveData<List<TBHistoryEvent>> getAllHistoryEvent() {
    final String _sql = "SELECT * from historyEvent_table";
    // Acquired with zero argument slots and kept for as long as the callable lives, because every
    // rerun reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observes historyEvent_table; false means the callable runs its query outside a Room
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"historyEvent_table"}, false, new Callable<List<TBHistoryEvent>>() {
      @Override
      public List<TBHistoryEvent> call() throws Exception {
        // Runs the query without copying the cursor and without a cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run; a missing column throws instead of
          // reading a wrong index.
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfOriginCode = CursorUtil.getColumnIndexOrThrow(_cursor, "originCode");
          final int _cursorIndexOfIdCarSharing = CursorUtil.getColumnIndexOrThrow(_cursor, "idCarSharing");
          final int _cursorIndexOfClientCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clientCode");
          final int _cursorIndexOfPersonCode = CursorUtil.getColumnIndexOrThrow(_cursor, "personCode");
          final int _cursorIndexOfPlate = CursorUtil.getColumnIndexOrThrow(_cursor, "plate");
          final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "eventValue");
          final int _cursorIndexOfUnixTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "unixTimeStamp");
          // Sized to the row count so the list never grows while rows are added; an empty table
          // gives an empty list, never null.
          final List<TBHistoryEvent> _result = new ArrayList<TBHistoryEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TBHistoryEvent _item;
            final Integer _tmpOrigin;
            // Numeric columns are checked with isNull so that a NULL stays null in the boxed field
            // instead of becoming a number.
            if (_cursor.isNull(_cursorIndexOfOrigin)) {
              _tmpOrigin = null;
            } else {
              _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
            }
            final String _tmpOriginCode;
            _tmpOriginCode = _cursor.getString(_cursorIndexOfOriginCode);
            final Long _tmpIdCarSharing;
            if (_cursor.isNull(_cursorIndexOfIdCarSharing)) {
              _tmpIdCarSharing = null;
            } else {
              _tmpIdCarSharing = _cursor.getLong(_cursorIndexOfIdCarSharing);
            }
            final String _tmpClientCode;
            _tmpClientCode = _cursor.getString(_cursorIndexOfClientCode);
            final String _tmpPersonCode;
            _tmpPersonCode = _cursor.getString(_cursorIndexOfPersonCode);
            final String _tmpPlate;
            _tmpPlate = _cursor.getString(_cursorIndexOfPlate);
            final Integer _tmpEventValue;
            if (_cursor.isNull(_cursorIndexOfEventValue)) {
              _tmpEventValue = null;
            } else {
              _tmpEventValue = _cursor.getInt(_cursorIndexOfEventValue);
            }
            final Long _tmpUnixTimeStamp;
            if (_cursor.isNull(_cursorIndexOfUnixTimeStamp)) {
              _tmpUnixTimeStamp = null;
            } else {
              _tmpUnixTimeStamp = _cursor.getLong(_cursorIndexOfUnixTimeStamp);
            }
            // Each row becomes a new object, so emitted lists share no instances with earlier
            // emissions.
            _item = new TBHistoryEvent(_tmpOrigin,_tmpOriginCode,_tmpIdCarSharing,_tmpClientCode,_tmpPersonCode,_tmpPlate,_tmpEventValue,_tmpUnixTimeStamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is freed even when a column lookup throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query to Room's pool only when the callable is garbage-collected, because
        // each rerun still needs it.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<TBHistoryEvent>> findHistoryEventWithOriginCode(final String originCode) {
    final String _sql = "SELECT  *  from historyEvent_table  WHERE originCode = ?";
    // One argument slot for the originCode placeholder. It is bound once here, and every rerun of
    // the LiveData reuses this binding.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null code binds NULL, which matches no row, so the LiveData emits an empty list.
    if (originCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, originCode);
    }
    // Watches the whole table, so any change to it reruns this filtered query, even a change to
    // rows with another originCode.
    return __db.getInvalidationTracker().createLiveData(new String[]{"historyEvent_table"}, false, new Callable<List<TBHistoryEvent>>() {
      @Override
      public List<TBHistoryEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfOriginCode = CursorUtil.getColumnIndexOrThrow(_cursor, "originCode");
          final int _cursorIndexOfIdCarSharing = CursorUtil.getColumnIndexOrThrow(_cursor, "idCarSharing");
          final int _cursorIndexOfClientCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clientCode");
          final int _cursorIndexOfPersonCode = CursorUtil.getColumnIndexOrThrow(_cursor, "personCode");
          final int _cursorIndexOfPlate = CursorUtil.getColumnIndexOrThrow(_cursor, "plate");
          final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "eventValue");
          final int _cursorIndexOfUnixTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "unixTimeStamp");
          final List<TBHistoryEvent> _result = new ArrayList<TBHistoryEvent>(_cursor.getCount());
          // Same row mapping as getAllHistoryEvent; a change to the columns has to be made in both
          // loops.
          while(_cursor.moveToNext()) {
            final TBHistoryEvent _item;
            final Integer _tmpOrigin;
            if (_cursor.isNull(_cursorIndexOfOrigin)) {
              _tmpOrigin = null;
            } else {
              _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
            }
            final String _tmpOriginCode;
            _tmpOriginCode = _cursor.getString(_cursorIndexOfOriginCode);
            final Long _tmpIdCarSharing;
            if (_cursor.isNull(_cursorIndexOfIdCarSharing)) {
              _tmpIdCarSharing = null;
            } else {
              _tmpIdCarSharing = _cursor.getLong(_cursorIndexOfIdCarSharing);
            }
            final String _tmpClientCode;
            _tmpClientCode = _cursor.getString(_cursorIndexOfClientCode);
            final String _tmpPersonCode;
            _tmpPersonCode = _cursor.getString(_cursorIndexOfPersonCode);
            final String _tmpPlate;
            _tmpPlate = _cursor.getString(_cursorIndexOfPlate);
            final Integer _tmpEventValue;
            if (_cursor.isNull(_cursorIndexOfEventValue)) {
              _tmpEventValue = null;
            } else {
              _tmpEventValue = _cursor.getInt(_cursorIndexOfEventValue);
            }
            final Long _tmpUnixTimeStamp;
            if (_cursor.isNull(_cursorIndexOfUnixTimeStamp)) {
              _tmpUnixTimeStamp = null;
            } else {
              _tmpUnixTimeStamp = _cursor.getLong(_cursorIndexOfUnixTimeStamp);
            }
            _item = new TBHistoryEvent(_tmpOrigin,_tmpOriginCode,_tmpIdCarSharing,_tmpClientCode,_tmpPersonCode,_tmpPlate,_tmpEventValue,_tmpUnixTimeStamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released at finalization, as in getAllHistoryEvent, because the bound originCode must
        // last through every rerun.
        _statement.release();
      }
    });
  }
}
