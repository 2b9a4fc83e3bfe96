/*
 * Maps TBOfflineLogin objects to rows of offlinelogin_table and back through Room's helpers. The
 * constructor builds two binding adapters and one shared delete statement. The three write methods
 * each run their statement inside their own transaction. The two read methods return LiveData that
 * re-runs its query on Room's executor whenever the table is written. Column order is fixed in
 * three places that must agree: the SQL column list, the placeholder numbers 1 to 9 in bind, and
 * the by-name lookups in the readers.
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

/**
 * Room access to the offline login table, written as Room generates it. TBOfflineLoginDao carries
 * no annotations, so the statements are these: insert replaces the row with the same
 * (clientCode, personCode), since every online login stores the record again; update matches on
 * that key; getOfflineLogin reads "SELECT * FROM offlinelogin_table LIMIT 1" and
 * findOfflineLoginWithClientCode "SELECT * FROM offlinelogin_table WHERE clientCode = ?".
 */
public final class TBOfflineLoginDao_Impl implements TBOfflineLoginDao {
  /**
   * Owns the connection, the transactions and the invalidation tracker used by every method.
   */
  private final RoomDatabase __db;

  /**
   * Extends Room's shared statement: each insert acquires the compiled INSERT, runs bind on it,
   * executes it and releases it.
   */
  private final EntityInsertionAdapter<TBOfflineLogin> __insertionAdapterOfTBOfflineLogin;

  /**
   * Fills eleven placeholders per row: nine SET values, then the two key values of the WHERE
   * clause.
   */
  private final EntityDeletionOrUpdateAdapter<TBOfflineLogin> __updateAdapterOfTBOfflineLogin;

  /**
   * Takes no arguments, so one compiled statement is shared and only needs acquire and release
   * around each run.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public TBOfflineLoginDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTBOfflineLogin = new EntityInsertionAdapter<TBOfflineLogin>(__db) {
      @Override
      public String createQuery() {
        // A collision removes the whole old row, so columns the new object leaves null are stored
        // as NULL rather than kept from before.
        return "INSERT OR REPLACE INTO `offlinelogin_table` (`clientCode`,`personCode`,`userName`,`password`,`hasFeatureCarSharing`,`personName`,`clientName`,`isClientStock`,`isPassepartout`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers are 1-based and follow the column list of createQuery, from clientCode
      // at 1 to isPassepartout at 9.
      @Override
      public void bind(final SupportSQLiteStatement stmt, final TBOfflineLogin value) {
        // Booleans are stored as INTEGER 1/0, and a null Boolean as NULL.
        if (value.clientCode == null) {
          // Null strings go through bindNull, because the framework's bindString rejects a null
          // value.
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.clientCode);
        }
        if (value.personCode == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.personCode);
        }
        if (value.userName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.userName);
        }
        if (value.password == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.password);
        }
        final Integer _tmpHasFeatureCarSharing;
        _tmpHasFeatureCarSharing = value.hasFeatureCarSharing == null ? null : (value.hasFeatureCarSharing ? 1 : 0);
        if (_tmpHasFeatureCarSharing == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmpHasFeatureCarSharing);
        }
        if (value.personName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.personName);
        }
        if (value.clientName == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.clientName);
        }
        final Integer _tmpIsClientStock;
        _tmpIsClientStock = value.isClientStock == null ? null : (value.isClientStock ? 1 : 0);
        if (_tmpIsClientStock == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmpIsClientStock);
        }
        final Integer _tmpIsPassepartout;
        _tmpIsPassepartout = value.isPassepartout == null ? null : (value.isPassepartout ? 1 : 0);
        if (_tmpIsPassepartout == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmpIsPassepartout);
        }
      }
    };
    this.__updateAdapterOfTBOfflineLogin = new EntityDeletionOrUpdateAdapter<TBOfflineLogin>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: if the new values break a constraint, the statement is undone and
        // SQLiteConstraintException leaves update before setTransactionSuccessful, so the whole
        // transaction rolls back.
        return "UPDATE OR ABORT `offlinelogin_table` SET `clientCode` = ?,`personCode` = ?,`userName` = ?,`password` = ?,`hasFeatureCarSharing` = ?,`personName` = ?,`clientName` = ?,`isClientStock` = ?,`isPassepartout` = ? WHERE `clientCode` = ? AND `personCode` = ?";
      }

      // Slots 1 to 9 mirror the insert binding; slots 10 and 11 repeat the key from the same
      // object, so an update can only rewrite the row that already has this key, never move a row
      // to another key.
      @Override
      public void bind(final SupportSQLiteStatement stmt, final TBOfflineLogin value) {
        if (value.clientCode == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.clientCode);
        }
        if (value.personCode == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.personCode);
        }
        if (value.userName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.userName);
        }
        if (value.password == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.password);
        }
        final Integer _tmpHasFeatureCarSharing;
        _tmpHasFeatureCarSharing = value.hasFeatureCarSharing == null ? null : (value.hasFeatureCarSharing ? 1 : 0);
        if (_tmpHasFeatureCarSharing == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmpHasFeatureCarSharing);
        }
        if (value.personName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.personName);
        }
        if (value.clientName == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.clientName);
        }
        final Integer _tmpIsClientStock;
        _tmpIsClientStock = value.isClientStock == null ? null : (value.isClientStock ? 1 : 0);
        if (_tmpIsClientStock == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmpIsClientStock);
        }
        final Integer _tmpIsPassepartout;
        _tmpIsPassepartout = value.isPassepartout == null ? null : (value.isPassepartout ? 1 : 0);
        if (_tmpIsPassepartout == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmpIsPassepartout);
        }
        // A null clientCode here matches no row, because clientCode = NULL is never true in SQL,
        // so the update changes nothing.
        if (value.clientCode == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.clientCode);
        }
        if (value.personCode == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.personCode);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM offlinelogin_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final TBOfflineLogin offlineLogin) {
    // Throws if the caller is inside a suspending Room transaction; this blocking call belongs
    // outside one.
    __db.assertNotSuspendingTransaction();
    // Even a single insert gets an explicit transaction, so a failure skips
    // setTransactionSuccessful and endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTBOfflineLogin.insert(offlineLogin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TBOfflineLogin offlineLogin) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is dropped here, so a call that matched
      // no row looks the same to the caller as one that did.
      __updateAdapterOfTBOfflineLogin.handle(offlineLogin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction starts and released in finally after it ends, so the shared
    // statement goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // With no WHERE clause every row goes, so getOfflineLogin then yields null and
      // findOfflineLoginWithClientCode an empty list.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<TBOfflineLogin> getOfflineLogin() {
    // With no ORDER BY, which row comes back when several are stored is left to SQLite.
    final String _sql = "SELECT * FROM offlinelogin_table LIMIT 1";
    // Taken from Room's statement pool with zero arguments and returned only in finalize below, so
    // every re-run of call uses this same statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query runs without a wrapping transaction; the table name tells the tracker
    // that any write to offlinelogin_table reruns call and pushes the new value to active
    // observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"offlinelogin_table"}, false, new Callable<TBOfflineLogin>() {
      @Override
      public TBOfflineLogin call() throws Exception {
        // false asks for the cursor without copying it into memory first, and null passes no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name once per run; a missing column throws
          // IllegalArgumentException instead of reading the wrong data.
          final int _cursorIndexOfClientCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clientCode");
          final int _cursorIndexOfPersonCode = CursorUtil.getColumnIndexOrThrow(_cursor, "personCode");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfHasFeatureCarSharing = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFeatureCarSharing");
          final int _cursorIndexOfPersonName = CursorUtil.getColumnIndexOrThrow(_cursor, "personName");
          final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
          final int _cursorIndexOfIsClientStock = CursorUtil.getColumnIndexOrThrow(_cursor, "isClientStock");
          final int _cursorIndexOfIsPassepartout = CursorUtil.getColumnIndexOrThrow(_cursor, "isPassepartout");
          // An empty table gives null.
          final TBOfflineLogin _item;
          if(_cursor.moveToFirst()) {
            final String _tmpClientCode;
            // getString gives null for a NULL column, so the text fields need no isNull check.
            _tmpClientCode = _cursor.getString(_cursorIndexOfClientCode);
            final String _tmpPersonCode;
            _tmpPersonCode = _cursor.getString(_cursorIndexOfPersonCode);
            final String _tmpUserName;
            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            final String _tmpPassword;
            _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            final Boolean _tmpHasFeatureCarSharing;
            final Integer _tmpHasFeatureCarSharingInt;
            // getInt cannot tell a NULL apart from a number, so isNull is checked first to keep an
            // unknown flag as a null Boolean.
            if (_cursor.isNull(_cursorIndexOfHasFeatureCarSharing)) {
              _tmpHasFeatureCarSharingInt = null;
            } else {
              _tmpHasFeatureCarSharingInt = _cursor.getInt(_cursorIndexOfHasFeatureCarSharing);
            }
            // Any nonzero value reads as true: 1 gives true, 0 gives false, and a stored 2 would
            // also give true.
            _tmpHasFeatureCarSharing = _tmpHasFeatureCarSharingInt == null ? null : _tmpHasFeatureCarSharingInt != 0;
            final String _tmpPersonName;
            _tmpPersonName = _cursor.getString(_cursorIndexOfPersonName);
            final String _tmpClientName;
            _tmpClientName = _cursor.getString(_cursorIndexOfClientName);
            final Boolean _tmpIsClientStock;
            final Integer _tmpIsClientStockInt;
            if (_cursor.isNull(_cursorIndexOfIsClientStock)) {
              _tmpIsClientStockInt = null;
            } else {
              _tmpIsClientStockInt = _cursor.getInt(_cursorIndexOfIsClientStock);
            }
            _tmpIsClientStock = _tmpIsClientStockInt == null ? null : _tmpIsClientStockInt != 0;
            final Boolean _tmpIsPassepartout;
            final Integer _tmpIsPassepartoutInt;
            if (_cursor.isNull(_cursorIndexOfIsPassepartout)) {
              _tmpIsPassepartoutInt = null;
            } else {
              _tmpIsPassepartoutInt = _cursor.getInt(_cursorIndexOfIsPassepartout);
            }
            _tmpIsPassepartout = _tmpIsPassepartoutInt == null ? null : _tmpIsPassepartoutInt != 0;
            // Room matches the constructor's parameters by name, so the Strings come first here.
            _item = new TBOfflineLogin(_tmpClientCode,_tmpPersonCode,_tmpUserName,_tmpPassword,_tmpPersonName,_tmpClientName,_tmpHasFeatureCarSharing,_tmpIsClientStock,_tmpIsPassepartout);
          } else {
            _item = null;
          }
          return _item;
        } finally {
          // The cursor is closed on every path, even when a column lookup throws.
          _cursor.close();
        }
      }

      // finalize runs when the garbage collector chooses, after the LiveData and this Callable are
      // unreachable, so the pooled statement may stay checked out for a while.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<TBOfflineLogin>> findOfflineLoginWithClientCode(final String clientCode) {
    final String _sql = "SELECT * FROM offlinelogin_table WHERE clientCode = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null clientCode binds NULL, and clientCode = NULL is never true in SQL, so that call
    // yields an empty list rather than the rows whose clientCode is null.
    if (clientCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientCode);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"offlinelogin_table"}, false, new Callable<List<TBOfflineLogin>>() {
      @Override
      public List<TBOfflineLogin> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClientCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clientCode");
          final int _cursorIndexOfPersonCode = CursorUtil.getColumnIndexOrThrow(_cursor, "personCode");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfHasFeatureCarSharing = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFeatureCarSharing");
          final int _cursorIndexOfPersonName = CursorUtil.getColumnIndexOrThrow(_cursor, "personName");
          final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
          final int _cursorIndexOfIsClientStock = CursorUtil.getColumnIndexOrThrow(_cursor, "isClientStock");
          final int _cursorIndexOfIsPassepartout = CursorUtil.getColumnIndexOrThrow(_cursor, "isPassepartout");
          // Sized from the row count; no match gives an empty list, never null.
          final List<TBOfflineLogin> _result = new ArrayList<TBOfflineLogin>(_cursor.getCount());
          // moveToNext from the starting position before the first row visits each row once, so an
          // empty cursor skips the loop.
          while(_cursor.moveToNext()) {
            final TBOfflineLogin _item;
            final String _tmpClientCode;
            _tmpClientCode = _cursor.getString(_cursorIndexOfClientCode);
            final String _tmpPersonCode;
            _tmpPersonCode = _cursor.getString(_cursorIndexOfPersonCode);
            final String _tmpUserName;
            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            final String _tmpPassword;
            _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            final Boolean _tmpHasFeatureCarSharing;
            final Integer _tmpHasFeatureCarSharingInt;
            if (_cursor.isNull(_cursorIndexOfHasFeatureCarSharing)) {
              _tmpHasFeatureCarSharingInt = null;
            } else {
              _tmpHasFeatureCarSharingInt = _cursor.getInt(_cursorIndexOfHasFeatureCarSharing);
            }
            _tmpHasFeatureCarSharing = _tmpHasFeatureCarSharingInt == null ? null : _tmpHasFeatureCarSharingInt != 0;
            final String _tmpPersonName;
            _tmpPersonName = _cursor.getString(_cursorIndexOfPersonName);
            final String _tmpClientName;
            _tmpClientName = _cursor.getString(_cursorIndexOfClientName);
            final Boolean _tmpIsClientStock;
            final Integer _tmpIsClientStockInt;
            if (_cursor.isNull(_cursorIndexOfIsClientStock)) {
              _tmpIsClientStockInt = null;
            } else {
              _tmpIsClientStockInt = _cursor.getInt(_cursorIndexOfIsClientStock);
            }
            _tmpIsClientStock = _tmpIsClientStockInt == null ? null : _tmpIsClientStockInt != 0;
            final Boolean _tmpIsPassepartout;
            final Integer _tmpIsPassepartoutInt;
            if (_cursor.isNull(_cursorIndexOfIsPassepartout)) {
              _tmpIsPassepartoutInt = null;
            } else {
              _tmpIsPassepartoutInt = _cursor.getInt(_cursorIndexOfIsPassepartout);
            }
            _tmpIsPassepartout = _tmpIsPassepartoutInt == null ? null : _tmpIsPassepartoutInt != 0;
            // Room matches the constructor's parameters by name, so the Strings come first here.
            _item = new TBOfflineLogin(_tmpClientCode,_tmpPersonCode,_tmpUserName,_tmpPassword,_tmpPersonName,_tmpClientName,_tmpHasFeatureCarSharing,_tmpIsClientStock,_tmpIsPassepartout);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the statement with its bound clientCode to Room's pool; until then the LiveData
        // re-runs the same filter.
        _statement.release();
      }
    });
  }
}
