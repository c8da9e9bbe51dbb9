/*
 * Maps VitaVersionInfo objects to and from the SQLite table VitaVersionInfo, which has the columns
 * id, comp_id, version, time and operator, using Room's support classes. Both insert methods share
 * one EntityInsertionAdapter, built in the constructor, and run inside a database transaction.
 * Both queries read every column by name and build one VitaVersionInfo per row in cursor order.
 * This class does no locking and catches nothing, so SQLite errors reach the caller.
 */
package com.valdanor.pinduoduo.arch.vita.database.version;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class VitaVersionDao_Impl implements VitaVersionDao {

    private final RoomDatabase __db;

    /**
     * Built once and reused for every insert, so the INSERT statement text and its bind order are
     * defined in one place.
     */
    private final EntityInsertionAdapter __insertionAdapterOfVitaVersionInfo;

    public VitaVersionDao_Impl(RoomDatabase db) {
        this.__db = db;

        this.__insertionAdapterOfVitaVersionInfo = new EntityInsertionAdapter<VitaVersionInfo>(db) {
            @Override
            public String createQuery() {
                // An id of 0 binds as NULL through nullif, which lets the table assign one; a
                // nonzero id such as 5 is written as given. OR REPLACE overwrites a row that
                // conflicts on a key instead of failing.
                return "INSERT OR REPLACE INTO `VitaVersionInfo`(`id`,`comp_id`,`version`,`time`,`operator`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VitaVersionInfo value) {
                // The bind indexes 1 to 5 follow the column order in createQuery; reordering
                // either one without the other would store values in the wrong columns.
                stmt.bindLong(1, value.id);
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
                // time is a primitive long, so it is always bound and never NULL, unlike the three
                // string columns.
                stmt.bindLong(4, value.time);
                if (value.operator == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.operator);
                }
            }
        };
    }

    @Override
    public void insertAll(List<VitaVersionInfo> infos) {
        // The transaction makes the whole list all-or-nothing: if any row throws, the transaction
        // is ended without being marked successful, so none of the rows are kept.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfVitaVersionInfo.insert(infos);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insert(VitaVersionInfo info) {
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfVitaVersionInfo.insert(info);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<VitaVersionInfo> loadAll() {
        final String sql = "SELECT * FROM VitaVersionInfo";
        // This is a pooled statement with 0 bind arguments; it must be released, which happens in
        // the finally block.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 0);
        Cursor cursor = this.__db.query(statement);
        try {
            // Column positions are looked up once, before the loop; a missing column throws an
            // IllegalArgumentException before any row is read.
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("comp_id");
            int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("version");
            int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("time");
            int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("operator");
            // The list is sized to the cursor's row count, so an empty table gives an empty list
            // rather than null.
            List<VitaVersionInfo> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                long temp;
                temp = cursor.getLong(columnIndexOrThrow);
                final VitaVersionInfo item = new VitaVersionInfo(temp,
                        cursor.getString(columnIndexOrThrow2),
                        cursor.getString(columnIndexOrThrow3),
                        cursor.getLong(columnIndexOrThrow4),
                        cursor.getString(columnIndexOrThrow5));
                result.add(item);
            }
            return result;
        } finally {
            // The cursor is closed first and the pooled statement released second, even if
            // building a row throws.
            cursor.close();
            statement.release();
        }
    }

    @Override
    public List<VitaVersionInfo> getByCompId(String compId) {
        // An exact, case-sensitive comparison, so only rows of this component match; a null
        // compId binds NULL and matches no row.
        final String sql = "SELECT * From VitaVersionInfo where comp_id = ?";
        // The statement takes exactly one argument, the compId bound below.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        if (compId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, compId);
        }
        Cursor cursor = this.__db.query(statement);
        try {
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("comp_id");
            int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("version");
            int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("time");
            int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("operator");
            List<VitaVersionInfo> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                long temp;
                temp = cursor.getLong(columnIndexOrThrow);
                final VitaVersionInfo item = new VitaVersionInfo(temp,
                        cursor.getString(columnIndexOrThrow2),
                        cursor.getString(columnIndexOrThrow3),
                        cursor.getLong(columnIndexOrThrow4),
                        cursor.getString(columnIndexOrThrow5));
                result.add(item);
            }
            return result;
        } finally {
            cursor.close();
            statement.release();
        }
    }
}
