/*
 * Implements UriDao on a Room database over the UriInfo table, using Room's entity adapters, a
 * shared statement and pooled queries. Each write runs inside a transaction that is marked
 * successful only after its statement finishes, so a failure leaves the table as it was. Each load
 * builds a RoomSQLiteQuery, binds its arguments from index 1, and maps every cursor row into a new
 * UriInfo by column name. The three loads repeat the same mapping, so a column change must be made
 * in all of them and in both adapters.
 */
package com.valdanor.pinduoduo.arch.vita.database.uri;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class RoomUriDao implements UriDao {
    // Database that every statement and transaction in this class runs on.
    private final RoomDatabase __db;

    // Batch insert adapter. Its bind method fills placeholders 1 to 7 in the same order as the
    // column list in its createQuery.
    private final EntityInsertionAdapter __insertionAdapterOfUriInfo;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUriInfo;

    // One compiled DELETE reused across calls. Every acquire must be paired with a release, as
    // deleteByCompId does in its finally.
    private final SharedSQLiteStatement __preparedStmtOfDeleteByCompId;

    public RoomUriDao(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUriInfo = new EntityInsertionAdapter<UriInfo>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that collides with an existing row on a primary key or
                // unique constraint replace that row instead of failing the insert.
                return "INSERT OR REPLACE INTO `UriInfo`(`uri`,`comp_id`,`version`,`relative_path`,`absolute_path`,`length`,`md5`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UriInfo value) {
                // Each nullable String is bound as SQL NULL when it is null, because bindString
                // does not accept null. Indexes 1 to 7 follow the column list above.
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
                // length is a primitive long, so it is always bound and needs no null branch.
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
                // Rows are matched on uri, comp_id and version, the same fields UriInfo.equals
                // compares. A null field is bound as NULL, and since NULL = NULL is not true in
                // SQL, such an entry deletes no row.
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
        this.__preparedStmtOfDeleteByCompId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // "=" matches compId exactly, so one call removes only that component's rows.
                final String _query = "DELETE FROM UriInfo WHERE comp_id = ?";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(List<UriInfo> uriInfo) {
        // The whole batch is one transaction. If the third of three entries fails to insert,
        // endTransaction runs without setTransactionSuccessful and the first two are rolled back
        // as well.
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
            // handleMultiple binds and runs the DELETE once per list entry. Its count of removed
            // rows is not used, so entries that match nothing pass without notice.
            __deletionAdapterOfUriInfo.handleMultiple(uriInfo);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByCompId(String compId) {
        // The statement is acquired before the transaction and released only after endTransaction,
        // in finally, so it is released even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByCompId.acquire();
        __db.beginTransaction();
        try {
            // A null compId binds NULL, which comp_id = ? never matches, so nothing is deleted.
            if (compId == null) {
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
    public List<UriInfo> load(String uri) {
        // LIKE treats the argument as a pattern. A % or _ in uri acts as a wildcard, and SQLite
        // compares ASCII letters without regard to case by default, so one call can return rows
        // for several uris. A null uri returns none.
        final String _sql = "SELECT * FROM UriInfo WHERE uri LIKE ?";
        // Taken from Room's shared query pool, sized for one argument. The release() in finally
        // returns it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (uri == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, uri);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are resolved once by name before the loop. getColumnIndexOrThrow
            // throws if the table lacks a column, and the exception propagates after the finally
            // cleanup.
            final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
            final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
            final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
            final int _cursorIndexOfRelativePath = _cursor.getColumnIndexOrThrow("relative_path");
            final int _cursorIndexOfAbsolutePath = _cursor.getColumnIndexOrThrow("absolute_path");
            final int _cursorIndexOfLength = _cursor.getColumnIndexOrThrow("length");
            final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
            // Presized to the cursor's row count, which is 0 for an empty result.
            final List<UriInfo> _result = new ArrayList<UriInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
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
                _item = new UriInfo(_tmpUri,_tmpCompId,_tmpVersion,_tmpRelativePath,_tmpAbsolutePath,_tmpLength,_tmpMd5);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the statement goes back to the pool, both on normal
            // return and on an exception.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<UriInfo> loadByCompIds(List<String> compId) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The IN list gets one ? per id. For ids a and b the text becomes SELECT * FROM UriInfo
        // WHERE comp_id IN (?,?).
        _stringBuilder.append("SELECT * FROM UriInfo WHERE comp_id IN (");
        final int _inputSize = NullSafeOps.safeListSize(compId);
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The argument count equals the placeholder count appended above, and the loop below binds
        // one argument per element of the same list.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        // SQLite bind indexes start at 1, so ids a and b go to indexes 1 and 2.
        int _argIndex = 1;
        Iterator _iterator = NullSafeOps.safeIterator(compId);
        while (_iterator.hasNext()) {
            String _item = (String) _iterator.next();
            // A null id binds NULL, which IN never matches, so it adds no rows.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
            final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
            final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
            final int _cursorIndexOfRelativePath = _cursor.getColumnIndexOrThrow("relative_path");
            final int _cursorIndexOfAbsolutePath = _cursor.getColumnIndexOrThrow("absolute_path");
            final int _cursorIndexOfLength = _cursor.getColumnIndexOrThrow("length");
            final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
            final List<UriInfo> _result = new ArrayList<UriInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final UriInfo _item_1;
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
                _item_1 = new UriInfo(_tmpUri,_tmpCompId,_tmpVersion,_tmpRelativePath,_tmpAbsolutePath,_tmpLength,_tmpMd5);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<UriInfo> loadAll() {
        final String _sql = "SELECT * FROM UriInfo";
        // There are no arguments to bind, so the pooled query is acquired with a count of 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Unlike the other loads, this one reads every row inside a transaction, so all of them
        // come from a single state of the table.
        __db.beginTransaction();
        try {
            final Cursor _cursor = __db.query(_statement);
            try {
                final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
                final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
                final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
                final int _cursorIndexOfRelativePath = _cursor.getColumnIndexOrThrow("relative_path");
                final int _cursorIndexOfAbsolutePath = _cursor.getColumnIndexOrThrow("absolute_path");
                final int _cursorIndexOfLength = _cursor.getColumnIndexOrThrow("length");
                final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
                final List<UriInfo> _result = new ArrayList<UriInfo>(_cursor.getCount());
                while (_cursor.moveToNext()) {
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
                    _item = new UriInfo(_tmpUri,_tmpCompId,_tmpVersion,_tmpRelativePath,_tmpAbsolutePath,_tmpLength,_tmpMd5);
                    _result.add(_item);
                }
                // Marked successful once every row is copied. The inner finally releases the
                // cursor and statement before the outer finally runs endTransaction.
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }
}
