/*
 * Implements the version DAO by hand on a Room database. Writes go through an insertion adapter
 * that the constructor builds once. Reads run raw SQL and map each cursor row, column by column,
 * into a VitaVersionInfo. Each insert runs in a transaction that is marked successful only after
 * the adapter returns, so an exception leaves it unmarked when endTransaction runs. Each read
 * closes its cursor and releases its pooled query in finally blocks, so both are returned even
 * when mapping throws.
 */
package com.valdanor.pinduoduo.arch.vita.database.version;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class RoomVitaVersionDao implements VitaVersionDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertAdapter;

    public RoomVitaVersionDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<VitaVersionInfo>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores NULL instead of an id of 0. An object that was never given
                // an id, such as one built from LocalComponentInfo, keeps the default 0 and so
                // carries no fixed id into the insert. INSERT OR REPLACE replaces a conflicting
                // row instead of failing.
                return "INSERT OR REPLACE INTO `VitaVersionInfo`(`id`,`comp_id`,`version`,`time`,`operator`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, VitaVersionInfo value) {
                // Placeholders are 1-based and follow the column order of the query above. The id
                // is bound as a plain long even when it is 0, and nullif does the mapping.
                statement.bindLong(1, value.id);
                // Each nullable string column is bound with bindNull when null and bindString
                // otherwise.
                if (value.compId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.compId);
                }
                if (value.version == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.version);
                }
                // time is a primitive long, so it needs no null branch.
                statement.bindLong(4, value.time);
                if (value.operator == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.operator);
                }
            }
        };
    }

    @Override
    public List<VitaVersionInfo> getByCompId(final String compId) {
        // An exact, case-sensitive comparison is used, so only rows of this component match.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * From VitaVersionInfo where comp_id = ?", 1);
        if (compId == null) {
            // Binding NULL makes the comparison false for every row, so a null compId yields
            // an empty list.
            query.bindNull(1);
        } else {
            query.bindString(1, compId);
        }

        Cursor cursor = database.query(query);
        try {
            // Each column index is looked up once by name before the loop. getColumnIndexOrThrow
            // throws if a column is missing, and the exception propagates after the finally block
            // has cleaned up.
            int columnId = cursor.getColumnIndexOrThrow("id");
            int columnCompId = cursor.getColumnIndexOrThrow("comp_id");
            int columnVersion = cursor.getColumnIndexOrThrow("version");
            int columnTime = cursor.getColumnIndexOrThrow("time");
            int columnOperator = cursor.getColumnIndexOrThrow("operator");
            // The list is presized from getCount. With no matching rows the method returns an
            // empty list, not null.
            List<VitaVersionInfo> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final long vId = cursor.getLong(columnId);
                final String vCompId = cursor.getString(columnCompId);
                final String vVersion = cursor.getString(columnVersion);
                final long vTime = cursor.getLong(columnTime);
                final String vOperator = cursor.getString(columnOperator);
                VitaVersionInfo vitaVersionInfo = new VitaVersionInfo(vId, vCompId, vVersion, vTime, vOperator);
                result.add(vitaVersionInfo);
            }
            return result;
        } finally {
            cursor.close();
            // release hands the query object back to Room's shared pool, so it must not be touched
            // after this.
            query.release();
        }
    }

    @Override
    public void insert(VitaVersionInfo vitaVersionInfo) {
        database.beginTransaction();
        try {
            insertAdapter.insert(vitaVersionInfo);
            // Without this call before endTransaction, the insert is rolled back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertAll(List<VitaVersionInfo> vitaVersionInfos) {
        database.beginTransaction();
        try {
            // The whole batch shares one transaction, so a failure on any element rolls back every
            // row of the list.
            insertAdapter.insert(vitaVersionInfos);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<VitaVersionInfo> loadAll() {
        final String query = "SELECT * FROM VitaVersionInfo";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, 0);
        // Unlike getByCompId, this read runs inside a transaction, so every row comes from one
        // consistent view of the table.
        database.beginTransaction();
        try {
            Cursor cursor = database.query(statement);
            try {
                int columnId = cursor.getColumnIndexOrThrow("id");
                int columnCompId = cursor.getColumnIndexOrThrow("comp_id");
                int columnVersion = cursor.getColumnIndexOrThrow("version");
                int columnTime = cursor.getColumnIndexOrThrow("time");
                int columnOperator = cursor.getColumnIndexOrThrow("operator");
                List<VitaVersionInfo> result = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    final long vId = cursor.getLong(columnId);
                    final String vCompId = cursor.getString(columnCompId);
                    final String vVersion = cursor.getString(columnVersion);
                    final long vTime = cursor.getLong(columnTime);
                    final String vOperator = cursor.getString(columnOperator);
                    VitaVersionInfo vitaVersionInfo = new VitaVersionInfo(vId, vCompId, vVersion, vTime, vOperator);
                    result.add(vitaVersionInfo);
                }
                // Marked successful only after all rows are mapped. Nothing was written, so this
                // just ends the transaction normally.
                database.setTransactionSuccessful();
                return result;
            } finally {
                // The inner finally closes the cursor and releases the statement before the outer
                // finally ends the transaction.
                cursor.close();
                statement.release();
            }
        } finally {
            database.endTransaction();
        }
    }
}
