/*
 * Stores and reads VitaAccessInfo rows in SQLite through Room. Writes go through one insertion
 * adapter that binds the four columns. Reads build each object from a cursor. The access_history
 * list is kept in a single text column: the shared StringListConverter turns it into a string on
 * write and parses it back on read. Each write runs in its own transaction on the shared
 * RoomDatabase, and each read closes its cursor and releases its pooled query in a finally block.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.valdanor.pinduoduo.arch.vita.database.StringListConverter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class VitaAccessDao_Impl implements VitaAccessDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by both insert and insertAll; each execution binds
   * one VitaAccessInfo.
   */
  private final EntityInsertionAdapter __insertionAdapterOfVitaAccessInfo;

  /**
   * One converter instance serves both directions, so the string written in bind is the same form
   * that the three query methods parse back.
   */
  private final StringListConverter __stringListConverter = new StringListConverter();

  public VitaAccessDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVitaAccessInfo = new EntityInsertionAdapter<VitaAccessInfo>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites a row that clashes with an existing key instead of failing the
        // insert; the column order here fixes bind indexes 1 to 4 below.
        return "INSERT OR REPLACE INTO `VitaAccessInfo`(`comp_id`,`version`,`access_count`,`access_history`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VitaAccessInfo value) {
        // Bind indexes are 1-based; a null field is bound as SQL NULL rather than passed to
        // bindString.
        if (value.compId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.compId);
        }
        if (value.version == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.version);
        }
        // accessCount is a primitive long, so it needs no null branch.
        stmt.bindLong(3, value.accessCount);
        // The list is flattened into one string; if the converter returns null, the column is
        // stored as NULL.
        final String _tmp = __stringListConverter.toJson(value.accessHistory);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
      }
    };
  }

  @Override
  public void insert(VitaAccessInfo vitaAccessInfo) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVitaAccessInfo.insert(vitaAccessInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(List<VitaAccessInfo> vitaAccessInfos) {
    __db.beginTransaction();
    try {
      // Every element is written inside this single transaction, so a failure on any element
      // leaves none of the list committed; an empty list commits nothing.
      __insertionAdapterOfVitaAccessInfo.insert(vitaAccessInfos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<VitaAccessInfo> loadAll() {
    final String _sql = "SELECT * FROM VitaAccessInfo";
    // Takes a pooled query object with zero argument slots; the finally block must hand it back
    // with release once the cursor is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if a column is missing.
      final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
      final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
      // getCount only presizes the list; an empty table yields an empty list, never null.
      final List<VitaAccessInfo> _result = new ArrayList<VitaAccessInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VitaAccessInfo _item;
        final String _tmpCompId;
        _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final long _tmpAccessCount;
        _tmpAccessCount = _cursor.getLong(_cursorIndexOfAccessCount);
        final List<String> _tmpAccessHistory;
        final String _tmp;
        // A NULL access_history column comes back as null and is handed to the converter
        // unchanged.
        _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
        _tmpAccessHistory = __stringListConverter.fromJson(_tmp);
        _item = new VitaAccessInfo(_tmpCompId,_tmpVersion,_tmpAccessCount,_tmpAccessHistory);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to its pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<VitaAccessInfo> getByCompId(String compId) {
    // LIKE treats compId as a pattern, so % and _ act as wildcards and ASCII case is ignored; a
    // null compId matches no row, because LIKE NULL is never true.
    final String _sql = "SELECT * From VitaAccessInfo where comp_id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (compId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, compId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
      final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
      final List<VitaAccessInfo> _result = new ArrayList<VitaAccessInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VitaAccessInfo _item;
        final String _tmpCompId;
        _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final long _tmpAccessCount;
        _tmpAccessCount = _cursor.getLong(_cursorIndexOfAccessCount);
        final List<String> _tmpAccessHistory;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
        _tmpAccessHistory = __stringListConverter.fromJson(_tmp);
        _item = new VitaAccessInfo(_tmpCompId,_tmpVersion,_tmpAccessCount,_tmpAccessHistory);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public VitaAccessInfo getByCompIdVersion(String compId, String version) {
    // Both arguments are LIKE patterns, as in getByCompId; if several rows match, only the first
    // row the cursor returns is used.
    final String _sql = "SELECT * From VitaAccessInfo where comp_id LIKE ? AND version LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (compId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, compId);
    }
    // The second placeholder in the SQL binds version.
    _argIndex = 2;
    if (version == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, version);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
      final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
      final VitaAccessInfo _result;
      // moveToFirst returns false on an empty result, which leads to the null return below.
      if(_cursor.moveToFirst()) {
        final String _tmpCompId;
        _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final long _tmpAccessCount;
        _tmpAccessCount = _cursor.getLong(_cursorIndexOfAccessCount);
        final List<String> _tmpAccessHistory;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
        _tmpAccessHistory = __stringListConverter.fromJson(_tmp);
        _result = new VitaAccessInfo(_tmpCompId,_tmpVersion,_tmpAccessCount,_tmpAccessHistory);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
