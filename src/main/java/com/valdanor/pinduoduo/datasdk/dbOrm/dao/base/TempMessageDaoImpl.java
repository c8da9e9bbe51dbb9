/*
 * Stores and reads rows of the temp_message table through Room, mapping each TempMessagePO to
 * thirteen columns and back. The constructor builds one insertion adapter, two deletion-or-update
 * adapters and one shared delete statement, and later calls reuse them through final fields. Every
 * write runs its adapter, statement or inherited upsert between beginTransaction and
 * endTransaction, and marks success only after that call returns, so an exception leaves the
 * change rolled back. Reads acquire a pooled RoomSQLiteQuery, run it for a Cursor, copy columns by
 * name into new TempMessagePO objects, and close the cursor and release the query in finally. The
 * single-object insert, delete, update and upsert overrides forward to the named helper methods,
 * while the list overloads open their own transaction.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao.base;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.TempMessagePO;

import java.util.ArrayList;
import java.util.List;

public class TempMessageDaoImpl extends ITempMessageDao {
    /**
     * Database that every transaction and query here runs against; the adapters and the shared
     * statement are built on this same instance.
     */
    private final RoomDatabase database;
    /**
     * Uses INSERT OR IGNORE, so a row that hits a conflict constraint is skipped without an
     * exception, and insertAndReturnId reports -1 for it instead of a row id.
     */
    private final EntityInsertionAdapter insertAdapter;
    /**
     * Deletes by the id column alone; the other fields of the passed object play no part.
     */
    private final EntityDeletionOrUpdateAdapter deleteAdapter;
    /**
     * Rewrites all thirteen columns of the row whose id matches; UPDATE OR ABORT makes a
     * constraint conflict throw, which leaves the surrounding transaction unmarked and rolled
     * back.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;
    /**
     * One compiled DELETE keyed by clientMsgId, handed out by acquire and given back by release on
     * each call.
     */
    private final SharedSQLiteStatement deleteByClientMsgIdStatement;

    public TempMessageDaoImpl(final RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        // The column order in createQuery fixes the parameter indexes 1 to 13 used by the binder,
        // so adding or reordering a column means changing both together.
        this.insertAdapter = new EntityInsertionAdapter<TempMessagePO>(roomDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `temp_message`(`id`,`localId`,`msgId`,`retryTime`,`clientMsgId`,`type`,`fromUniqueId`,`toUniqueId`,`time`,`status`,`info`,`summary`,`ext`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TempMessagePO tempMessagePO) {
                bindTempMessageForInsert(statement, tempMessagePO);
            }

            // Nullable fields go through bindNull when absent because bindString and bindLong do
            // not accept null; localId, retryTime, type, time and status are bound without a null
            // check.
            public void bindTempMessageForInsert(SupportSQLiteStatement statement, TempMessagePO tempMessagePO) {
                if (tempMessagePO.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, UnboxGuard.unboxLong(tempMessagePO.getId()));
                }
                statement.bindLong(2, tempMessagePO.getLocalId());
                if (tempMessagePO.getMsgId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, tempMessagePO.getMsgId());
                }
                statement.bindLong(4, tempMessagePO.getRetryTime());
                if (tempMessagePO.getClientMsgId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, tempMessagePO.getClientMsgId());
                }
                statement.bindLong(6, tempMessagePO.getType());
                if (tempMessagePO.getFromUniqueId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, tempMessagePO.getFromUniqueId());
                }
                if (tempMessagePO.getToUniqueId() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, tempMessagePO.getToUniqueId());
                }
                statement.bindLong(9, tempMessagePO.getTime());
                statement.bindLong(10, tempMessagePO.getStatus());
                if (tempMessagePO.getInfo() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, tempMessagePO.getInfo());
                }
                if (tempMessagePO.getSummary() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, tempMessagePO.getSummary());
                }
                if (tempMessagePO.getExt() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, tempMessagePO.getExt());
                }
            }
        };
        // Only the id is bound; an object whose id is null binds NULL, and since `id` = NULL is
        // never true in SQL, deleting it removes nothing and counts 0.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<TempMessagePO>(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM `temp_message` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TempMessagePO tempMessagePO) {
                bindTempMessageForDelete(statement, tempMessagePO);
            }

            public void bindTempMessageForDelete(SupportSQLiteStatement statement, TempMessagePO tempMessagePO) {
                if (tempMessagePO.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, UnboxGuard.unboxLong(tempMessagePO.getId()));
                }
            }
        };
        // Parameters 1 to 13 set every column, id included to its own value, and parameter 14
        // selects the row, so this adapter never changes a row's id; a null id matches no row and
        // counts 0.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<TempMessagePO>(roomDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `temp_message` SET `id` = ?,`localId` = ?,`msgId` = ?,`retryTime` = ?,`clientMsgId` = ?,`type` = ?,`fromUniqueId` = ?,`toUniqueId` = ?,`time` = ?,`status` = ?,`info` = ?,`summary` = ?,`ext` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TempMessagePO tempMessagePO) {
                bindTempMessageForUpdate(statement, tempMessagePO);
            }

            public void bindTempMessageForUpdate(SupportSQLiteStatement statement, TempMessagePO tempMessagePO) {
                if (tempMessagePO.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, UnboxGuard.unboxLong(tempMessagePO.getId()));
                }
                statement.bindLong(2, tempMessagePO.getLocalId());
                if (tempMessagePO.getMsgId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, tempMessagePO.getMsgId());
                }
                statement.bindLong(4, tempMessagePO.getRetryTime());
                if (tempMessagePO.getClientMsgId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, tempMessagePO.getClientMsgId());
                }
                statement.bindLong(6, tempMessagePO.getType());
                if (tempMessagePO.getFromUniqueId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, tempMessagePO.getFromUniqueId());
                }
                if (tempMessagePO.getToUniqueId() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, tempMessagePO.getToUniqueId());
                }
                statement.bindLong(9, tempMessagePO.getTime());
                statement.bindLong(10, tempMessagePO.getStatus());
                if (tempMessagePO.getInfo() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, tempMessagePO.getInfo());
                }
                if (tempMessagePO.getSummary() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, tempMessagePO.getSummary());
                }
                if (tempMessagePO.getExt() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, tempMessagePO.getExt());
                }
                // Parameter 14 is the id used in the WHERE clause
                if (tempMessagePO.getId() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, UnboxGuard.unboxLong(tempMessagePO.getId()));
                }
            }
        };
        // Unlike the adapters this statement has no entity binder; deleteMessageByClienMsgId binds
        // its single parameter each time before executing it.
        this.deleteByClientMsgIdStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE from temp_message where clientMsgId = ?";
            }
        };
    }

    /**
     * Returns the row id from insertAndReturnId, or -1 when INSERT OR IGNORE skipped the row;
     * insert(TempMessagePO) forwards here.
     */
    public long insertTempMessage(TempMessagePO tempMessagePO) {
        this.database.beginTransaction();
        try {
            long id = this.insertAdapter.insertAndReturnId(tempMessagePO);
            // Marking success only after the adapter returns is what lets endTransaction commit;
            // an exception above skips this line and the insert is rolled back.
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the number of rows the delete removed, 0 when no row has this id or the id is null.
     */
    public int deleteTempMessage(TempMessagePO tempMessagePO) {
        this.database.beginTransaction();
        try {
            int count = this.deleteAdapter.handle(tempMessagePO) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the number of rows changed; 0 means no row had the object's id, and an OR ABORT
     * conflict throws instead of returning.
     */
    public int updateTempMessage(TempMessagePO tempMessagePO) {
        this.database.beginTransaction();
        try {
            int count = this.updateAdapter.handle(tempMessagePO) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public long countAll() {
        RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) from temp_message", 0);
        Cursor query = this.database.query(roomQuery);
        try {
            long count = 0;
            if (query.moveToFirst()) {
                count = query.getLong(0);
            }
            return count;
        } finally {
            // The cursor is closed before the query goes back to Room's pool, and the query must
            // not be used after release; every read here ends in this same order.
            query.close();
            roomQuery.release();
        }
    }

    public void upsertTempMessage(TempMessagePO tempMessagePO) {
        // The base upsert runs inside a single transaction
        this.database.beginTransaction();
        try {
            // The super qualifier is required: an unqualified upsert call would dispatch to this
            // class's override, which calls upsertTempMessage again and recurses without end.
            super.upsert(tempMessagePO);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int delete(TempMessagePO tempMessagePO) {
        return deleteTempMessage(tempMessagePO);
    }

    @Override
    public int delete(List<TempMessagePO> list) {
        this.database.beginTransaction();
        try {
            int count = this.deleteAdapter.handleMultiple(list) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int deleteMessageByClienMsgId(String clientMsgId) {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it is handed back even when the delete throws.
        SupportSQLiteStatement statement = this.deleteByClientMsgIdStatement.acquire();
        this.database.beginTransaction();
        try {
            if (clientMsgId == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, clientMsgId);
            }
            int rows = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return rows;
        } finally {
            this.database.endTransaction();
            this.deleteByClientMsgIdStatement.release(statement);
        }
    }

    @Override
    public long insert(TempMessagePO tempMessagePO) {
        return insertTempMessage(tempMessagePO);
    }

    @Override
    public List<Long> insert(List<TempMessagePO> list) {
        this.database.beginTransaction();
        try {
            List<Long> ids = this.insertAdapter.insertAndReturnIdsList(list);
            this.database.setTransactionSuccessful();
            return ids;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<TempMessagePO> listAllTempMessage() {
        RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire("SELECT * from temp_message", 0);
        Cursor query = this.database.query(roomQuery);
        try {
            // Column indexes are looked up by name once before the loop, and getColumnIndexOrThrow
            // throws if the result lacks a column this mapping expects.
            int columnIndexOrThrow = query.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = query.getColumnIndexOrThrow("localId");
            int columnIndexOrThrow3 = query.getColumnIndexOrThrow("msgId");
            int columnIndexOrThrow4 = query.getColumnIndexOrThrow("retryTime");
            int columnIndexOrThrow5 = query.getColumnIndexOrThrow("clientMsgId");
            int columnIndexOrThrow6 = query.getColumnIndexOrThrow("type");
            int columnIndexOrThrow7 = query.getColumnIndexOrThrow("fromUniqueId");
            int columnIndexOrThrow8 = query.getColumnIndexOrThrow("toUniqueId");
            int columnIndexOrThrow9 = query.getColumnIndexOrThrow("time");
            int columnIndexOrThrow10 = query.getColumnIndexOrThrow("status");
            int columnIndexOrThrow11 = query.getColumnIndexOrThrow("info");
            int columnIndexOrThrow12 = query.getColumnIndexOrThrow("summary");
            int columnIndexOrThrow13 = query.getColumnIndexOrThrow("ext");
            // Sizing the list to getCount avoids regrowth while rows are copied.
            ArrayList arrayList = new ArrayList(query.getCount());
            // The cursor starts before the first row, so moveToNext visits every row once and
            // stops after the last.
            while (query.moveToNext()) {
                TempMessagePO tempMessagePO = new TempMessagePO();
                // Only id checks isNull, so a NULL id stays null in the object; the number columns
                // are read with getLong or getInt directly, and the string columns come back null
                // when the stored value is NULL.
                tempMessagePO.setId(query.isNull(columnIndexOrThrow) ? null : Long.valueOf(query.getLong(columnIndexOrThrow)));
                tempMessagePO.setLocalId(query.getLong(columnIndexOrThrow2));
                tempMessagePO.setMsgId(query.getString(columnIndexOrThrow3));
                tempMessagePO.setRetryTime(query.getInt(columnIndexOrThrow4));
                tempMessagePO.setClientMsgId(query.getString(columnIndexOrThrow5));
                tempMessagePO.setType(query.getInt(columnIndexOrThrow6));
                tempMessagePO.setFromUniqueId(query.getString(columnIndexOrThrow7));
                tempMessagePO.setToUniqueId(query.getString(columnIndexOrThrow8));
                tempMessagePO.setTime(query.getLong(columnIndexOrThrow9));
                tempMessagePO.setStatus(query.getInt(columnIndexOrThrow10));
                tempMessagePO.setInfo(query.getString(columnIndexOrThrow11));
                tempMessagePO.setSummary(query.getString(columnIndexOrThrow12));
                tempMessagePO.setExt(query.getString(columnIndexOrThrow13));
                arrayList.add(tempMessagePO);
            }
            return arrayList;
        } finally {
            query.close();
            roomQuery.release();
        }
    }

    @Override
    public TempMessagePO listMessageByClientMsgId(String clientMsgId) {
        TempMessagePO tempMessagePO;
        // The second argument of acquire is the number of bind parameters, here the single
        // placeholder.
        RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire("SELECT * from temp_message where clientMsgId = ? LIMIT 1", 1);
        if (clientMsgId == null) {
            roomQuery.bindNull(1);
        } else {
            roomQuery.bindString(1, clientMsgId);
        }
        Cursor query = this.database.query(roomQuery);
        try {
            int columnIndexOrThrow = query.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = query.getColumnIndexOrThrow("localId");
            int columnIndexOrThrow3 = query.getColumnIndexOrThrow("msgId");
            int columnIndexOrThrow4 = query.getColumnIndexOrThrow("retryTime");
            int columnIndexOrThrow5 = query.getColumnIndexOrThrow("clientMsgId");
            int columnIndexOrThrow6 = query.getColumnIndexOrThrow("type");
            int columnIndexOrThrow7 = query.getColumnIndexOrThrow("fromUniqueId");
            int columnIndexOrThrow8 = query.getColumnIndexOrThrow("toUniqueId");
            int columnIndexOrThrow9 = query.getColumnIndexOrThrow("time");
            int columnIndexOrThrow10 = query.getColumnIndexOrThrow("status");
            int columnIndexOrThrow11 = query.getColumnIndexOrThrow("info");
            int columnIndexOrThrow12 = query.getColumnIndexOrThrow("summary");
            int columnIndexOrThrow13 = query.getColumnIndexOrThrow("ext");
            // moveToFirst returns false on an empty result, which selects the null return below.
            if (query.moveToFirst()) {
                tempMessagePO = new TempMessagePO();
                tempMessagePO.setId(query.isNull(columnIndexOrThrow) ? null : Long.valueOf(query.getLong(columnIndexOrThrow)));
                tempMessagePO.setLocalId(query.getLong(columnIndexOrThrow2));
                tempMessagePO.setMsgId(query.getString(columnIndexOrThrow3));
                tempMessagePO.setRetryTime(query.getInt(columnIndexOrThrow4));
                tempMessagePO.setClientMsgId(query.getString(columnIndexOrThrow5));
                tempMessagePO.setType(query.getInt(columnIndexOrThrow6));
                tempMessagePO.setFromUniqueId(query.getString(columnIndexOrThrow7));
                tempMessagePO.setToUniqueId(query.getString(columnIndexOrThrow8));
                tempMessagePO.setTime(query.getLong(columnIndexOrThrow9));
                tempMessagePO.setStatus(query.getInt(columnIndexOrThrow10));
                tempMessagePO.setInfo(query.getString(columnIndexOrThrow11));
                tempMessagePO.setSummary(query.getString(columnIndexOrThrow12));
                tempMessagePO.setExt(query.getString(columnIndexOrThrow13));
            } else {
                tempMessagePO = null;
            }
            return tempMessagePO;
        } finally {
            query.close();
            roomQuery.release();
        }
    }

    @Override
    public TempMessagePO listMessageByLocalId(long localId) {
        TempMessagePO tempMessagePO;
        RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire("SELECT * from temp_message where localId = ? LIMIT 1", 1);
        roomQuery.bindLong(1, localId);
        Cursor query = this.database.query(roomQuery);
        try {
            int columnIndexOrThrow = query.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = query.getColumnIndexOrThrow("localId");
            int columnIndexOrThrow3 = query.getColumnIndexOrThrow("msgId");
            int columnIndexOrThrow4 = query.getColumnIndexOrThrow("retryTime");
            int columnIndexOrThrow5 = query.getColumnIndexOrThrow("clientMsgId");
            int columnIndexOrThrow6 = query.getColumnIndexOrThrow("type");
            int columnIndexOrThrow7 = query.getColumnIndexOrThrow("fromUniqueId");
            int columnIndexOrThrow8 = query.getColumnIndexOrThrow("toUniqueId");
            int columnIndexOrThrow9 = query.getColumnIndexOrThrow("time");
            int columnIndexOrThrow10 = query.getColumnIndexOrThrow("status");
            int columnIndexOrThrow11 = query.getColumnIndexOrThrow("info");
            int columnIndexOrThrow12 = query.getColumnIndexOrThrow("summary");
            int columnIndexOrThrow13 = query.getColumnIndexOrThrow("ext");
            if (query.moveToFirst()) {
                tempMessagePO = new TempMessagePO();
                tempMessagePO.setId(query.isNull(columnIndexOrThrow) ? null : Long.valueOf(query.getLong(columnIndexOrThrow)));
                tempMessagePO.setLocalId(query.getLong(columnIndexOrThrow2));
                tempMessagePO.setMsgId(query.getString(columnIndexOrThrow3));
                tempMessagePO.setRetryTime(query.getInt(columnIndexOrThrow4));
                tempMessagePO.setClientMsgId(query.getString(columnIndexOrThrow5));
                tempMessagePO.setType(query.getInt(columnIndexOrThrow6));
                tempMessagePO.setFromUniqueId(query.getString(columnIndexOrThrow7));
                tempMessagePO.setToUniqueId(query.getString(columnIndexOrThrow8));
                tempMessagePO.setTime(query.getLong(columnIndexOrThrow9));
                tempMessagePO.setStatus(query.getInt(columnIndexOrThrow10));
                tempMessagePO.setInfo(query.getString(columnIndexOrThrow11));
                tempMessagePO.setSummary(query.getString(columnIndexOrThrow12));
                tempMessagePO.setExt(query.getString(columnIndexOrThrow13));
            } else {
                tempMessagePO = null;
            }
            return tempMessagePO;
        } finally {
            query.close();
            roomQuery.release();
        }
    }

    @Override
    public int update(TempMessagePO tempMessagePO) {
        return updateTempMessage(tempMessagePO);
    }

    @Override
    public int update(List<TempMessagePO> list) {
        this.database.beginTransaction();
        try {
            int count = this.updateAdapter.handleMultiple(list) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void upsert(TempMessagePO tempMessagePO) {
        upsertTempMessage(tempMessagePO);
    }

    @Override
    public void upsert(List<TempMessagePO> list) {
        this.database.beginTransaction();
        try {
            // As in upsertTempMessage, the super qualifier keeps this call from re-entering the
            // override it sits in.
            super.upsert(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
