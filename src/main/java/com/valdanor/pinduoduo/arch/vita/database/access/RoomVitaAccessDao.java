/*
 * Reads and writes per-component access records in the VitaAccessInfo table through Room's
 * low-level query and insertion API. Writes go through one insertion adapter that binds four
 * columns and turns the history list into text with the shared converter. Reads run parameterized
 * queries and map each cursor row back through the same converter. The inserts, the full load and
 * updateAll each run inside a transaction that is marked successful only after the work finishes,
 * so an exception makes endTransaction roll it back.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.valdanor.pinduoduo.arch.vita.database.StringListConverter;
import com.valdanor.pinduoduo.arch.vita.key.StringPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RoomVitaAccessDao implements VitaAccessDao {

    /**
     * Serves both directions, toJson when binding the history column and fromJson when reading it,
     * so stored text and parsed lists always pass through the same format.
     */
    private final StringListConverter converter = new StringListConverter();

    private final RoomDatabase database;

    /**
     * Built once in the constructor and shared by insert and insertAll; it prepares the statement
     * from createQuery and calls bind once per entity.
     */
    private final EntityInsertionAdapter insertAdapter;

    public RoomVitaAccessDao(final RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<VitaAccessInfo>(database) {
            @Override
            public String createQuery() {
                // When a new row conflicts on a key or unique constraint, OR REPLACE removes the
                // old row instead of failing the insert.
                return "INSERT OR REPLACE INTO `VitaAccessInfo`(`comp_id`,`version`,`access_count`,`access_history`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, VitaAccessInfo value) {
                if (value.compId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.compId);
                }
                if (value.version == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.version);
                }
                statement.bindLong(3, value.accessCount);
                // A null result from the converter is stored as SQL NULL rather than as text.
                final String json = converter.toJson(value.accessHistory);
                if (json == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, json);
                }
            }
        };
    }

    @Override
    public List<VitaAccessInfo> getByCompId(String compId) {
        // acquire takes the SQL and its argument count and hands out a pooled query object, which
        // the finally block must release. SQLite's LIKE ignores ASCII case and treats % and _ in
        // compId as wildcards.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * From VitaAccessInfo where comp_id LIKE ?", 1);
        // A null compId binds NULL, and LIKE NULL matches no row, so the result is an empty list.
        if (compId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, compId);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            // Column positions are resolved by name once before the loop; a missing column throws
            // here instead of yielding nulls.
            final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
            final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
            final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
            final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
            // The row count presizes the list; zero matches give an empty list, never null.
            final List<VitaAccessInfo> _result = new ArrayList<VitaAccessInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _tmpCompId;
                _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
                final String _tmpVersion;
                _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
                final long accessCount;
                accessCount = _cursor.getLong(_cursorIndexOfAccessCount);
                final List<String> accessHistory;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
                accessHistory = converter.fromJson(_tmp);
                final VitaAccessInfo _item;
                _item = new VitaAccessInfo(_tmpCompId, _tmpVersion, accessCount, accessHistory);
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
        // Same matching rules as getByCompId, applied to both columns; a null in either argument
        // matches nothing, so the method returns null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * From VitaAccessInfo where comp_id LIKE ? AND version LIKE ?", 2);
        if (compId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, compId);
        }
        if (version == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, version);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
            final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
            final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
            final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
            final VitaAccessInfo _result;
            // Only the first row is read: further matches are ignored, and no match gives null.
            if (_cursor.moveToFirst()) {
                final String _tmpCompId;
                _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
                final String _tmpVersion;
                _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
                final long accessCount;
                accessCount = _cursor.getLong(_cursorIndexOfAccessCount);
                final List<String> accessHistory;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
                accessHistory = converter.fromJson(_tmp);
                _result = new VitaAccessInfo(_tmpCompId, _tmpVersion, accessCount, accessHistory);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(VitaAccessInfo vitaAccessInfo) {
        // setTransactionSuccessful is reached only if the adapter does not throw; otherwise
        // endTransaction rolls the write back.
        database.beginTransaction();
        try {
            insertAdapter.insert(vitaAccessInfo);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertAll(List<VitaAccessInfo> vitaAccessInfos) {
        database.beginTransaction();
        try {
            // The whole list commits or none of it does: a failure on the third of five entities
            // also discards the first two.
            insertAdapter.insert(vitaAccessInfos);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<VitaAccessInfo> loadAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM VitaAccessInfo", 0);
        // Rows are mapped inside the transaction, and it is marked successful only after the last
        // row; endTransaction runs after the cursor is closed and the query released.
        database.beginTransaction();
        try {
            final Cursor _cursor = database.query(_statement);
            try {
                final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
                final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
                final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
                final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
                final List<VitaAccessInfo> _result = new ArrayList<VitaAccessInfo>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final String compId;
                    compId = _cursor.getString(_cursorIndexOfCompId);
                    final String version;
                    version = _cursor.getString(_cursorIndexOfVersion);
                    final long accessCount;
                    accessCount = _cursor.getLong(_cursorIndexOfAccessCount);
                    final List<String> accessHistory;
                    final String _tmp;
                    _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
                    accessHistory = converter.fromJson(_tmp);
                    final VitaAccessInfo _item;
                    _item = new VitaAccessInfo(compId, version, accessCount, accessHistory);
                    _result.add(_item);
                }
                database.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updateAll(Set<StringPair> compAccessEvents) {
        // The default logic issues one read per event and a single insertAll; inside this outer
        // transaction the nested insertAll transaction joins it, so the whole batch commits or
        // rolls back together.
        database.beginTransaction();
        try {
            VitaAccessDao.super.updateAll(compAccessEvents);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
