/*
 * Stores and reads UriInfo rows in SQLite through Room. Inserts and deletes use entity adapters
 * built once in the constructor, deleteByCompId uses one shared prepared statement, and loadAll
 * turns every row into a new UriInfo. Each write runs in its own transaction on the shared
 * RoomDatabase, so a failure partway through a list rolls the whole list back.
 */
package com.valdanor.pinduoduo.arch.vita.database.uri;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class UriDao_Impl implements UriDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfUriInfo;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUriInfo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByCompId;

  public UriDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUriInfo = new EntityInsertionAdapter<UriInfo>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites a row that clashes with an existing key; the column order here
        // sets bind indexes 1 to 7.
        return "INSERT OR REPLACE INTO `UriInfo`(`uri`,`comp_id`,`version`,`relative_path`,`absolute_path`,`length`,`md5`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UriInfo value) {
        if (value.uri == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uri);
        }
        if (value.compId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.compId);
        }
        if (value.version == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.version);
        }
        if (value.relativePath == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.relativePath);
        }
        if (value.absolutePath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.absolutePath);
        }
        // length is a primitive long, so it needs no null branch.
        stmt.bindLong(6, value.length);
        if (value.md5 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.md5);
        }
      }
    };
    this.__deletionAdapterOfUriInfo = new EntityDeletionOrUpdateAdapter<UriInfo>(__db) {
      @Override
      public String createQuery() {
        // A row is deleted only when its uri, comp_id and version all equal the entity's fields; a
        // null field binds NULL, and = NULL never matches, so such an entity deletes nothing.
        return "DELETE FROM `UriInfo` WHERE `uri` = ? AND `comp_id` = ? AND `version` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UriInfo value) {
        if (value.uri == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uri);
        }
        if (value.compId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.compId);
        }
        if (value.version == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.version);
        }
      }
    };
    // The statement is shared across calls, so every acquire must be paired with a release.
    this.__preparedStmtOfDeleteByCompId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Uses = so only rows whose comp_id exactly equals compId are deleted.
        final String _query = "DELETE FROM UriInfo WHERE comp_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<UriInfo> uriInfo) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfUriInfo.insert(uriInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(List<UriInfo> uriInfo) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per element; an element that matches no row affects
      // zero rows and the loop continues.
      __deletionAdapterOfUriInfo.handleMultiple(uriInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByCompId(String compId) {
    // The statement is acquired before the transaction and released only after endTransaction,
    // inside the finally block, so it is returned even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByCompId.acquire();
    __db.beginTransaction();
    try {
      if (compId == null) {
        // A null compId binds NULL, and comp_id = NULL matches no row, so nothing is deleted.
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, compId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByCompId.release(_stmt);
    }
  }

  @Override
  public List<UriInfo> loadAll() {
    final String _sql = "SELECT * FROM UriInfo";
    // Pooled query with no arguments; it is released after the cursor is closed in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
      final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfRelativePath = _cursor.getColumnIndexOrThrow("relative_path");
      final int _cursorIndexOfAbsolutePath = _cursor.getColumnIndexOrThrow("absolute_path");
      final int _cursorIndexOfLength = _cursor.getColumnIndexOrThrow("length");
      final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
      // getCount only presizes the list; an empty table yields an empty list.
      final List<UriInfo> _result = new ArrayList<UriInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UriInfo _item;
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final String _tmpCompId;
        _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final String _tmpRelativePath;
        _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath);
        final String _tmpAbsolutePath;
        _tmpAbsolutePath = _cursor.getString(_cursorIndexOfAbsolutePath);
        final long _tmpLength;
        _tmpLength = _cursor.getLong(_cursorIndexOfLength);
        final String _tmpMd5;
        _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        // Each value was read through its column index looked up by name, so the table's physical
        // column order does not matter.
        _item = new UriInfo(_tmpUri,_tmpCompId,_tmpVersion,_tmpRelativePath,_tmpAbsolutePath,_tmpLength,_tmpMd5);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
