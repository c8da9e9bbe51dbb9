/*
 * Maps GroupPO objects to rows of the msgGroup table in a Room-managed SQLite database, and maps
 * rows back to objects. The constructor builds four reusable statement helpers: a
 * conflict-ignoring insert, a delete and a full-row update that both match on the id column, and a
 * delete that matches on groupId. Every write method wraps its helper call in beginTransaction,
 * setTransactionSuccessful and endTransaction, so an exception ends the transaction without
 * marking it successful and its changes roll back. Read methods acquire a RoomSQLiteQuery, walk
 * the Cursor copying each column into a new GroupPO, and close the cursor and release the query in
 * finally. The member list is turned into one string by StringListConverter on the way in and
 * parsed back on the way out.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao.base;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.GroupPO;
import com.valdanor.pinduoduo.datasdk.dbOrm.room.StringListConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupDaoImpl extends IGroupDao {
    /**
     * Every statement, query and transaction in this class runs against this database.
     */
    private final RoomDatabase database;

    /**
     * Inserts use INSERT OR IGNORE, so a row that breaks a uniqueness constraint is silently
     * skipped instead of throwing; Android then reports -1 as the row id for that element.
     */
    private final EntityInsertionAdapter insertAdapter;

    /**
     * Deletes match on id only. A GroupPO with a null id binds NULL, and `id = NULL` is never true
     * in SQL, so such a delete removes nothing and reports 0.
     */
    private final EntityDeletionOrUpdateAdapter deleteAdapter;

    /**
     * Updates overwrite every column of the row whose id matches. OR ABORT makes a constraint
     * violation throw out of handle, which rolls back the surrounding transaction.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * This statement is compiled once and handed out through acquire and release, so each acquire
     * must be paired with a release.
     */
    private final SharedSQLiteStatement deleteByGroupIdStatement;

    public GroupDaoImpl(RoomDatabase _database) {
        this.database = _database;
        // The bind indices must follow the column order in createQuery: 1 id, 2 groupId, 3
        // groupName, 4 avatar, 5 groupMembers, 6 ownerId, 7 modifyTime, 8 pingYin, 9 groupExt.
        // Reordering either side without the other stores values in the wrong columns.
        this.insertAdapter = new EntityInsertionAdapter<GroupPO>(_database) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `msgGroup`(`id`,`groupId`,`groupName`,`avatar`,`groupMembers`,`ownerId`,`modifyTime`,`pingYin`,`groupExt`) VALUES (?,?,?,?,?,?,?,?,?)";
            }


            @Override
            public void bind(SupportSQLiteStatement statement, GroupPO value) {
                // A null id is bound as SQL NULL, and only a non-null id is passed through
                // UnboxGuard.unboxLong.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, UnboxGuard.unboxLong(value.getId()));
                }
                if (value.getGroupId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getGroupId());
                }
                if (value.getGroupName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getGroupName());
                }
                if (value.getAvatar() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getAvatar());
                }
                // The member list is stored as one string column. Whatever
                // StringListConverter.toJsonString produces must be readable by
                // StringListConverter.parseStringList, which the read methods use to rebuild the list.
                String _tmp = StringListConverter.toJsonString(value.getGroupMembers());
                if (_tmp == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, _tmp);
                }
                if (value.getOwnerId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getOwnerId());
                }
                // modifyTime is the only column bound without a null branch, and the read methods
                // likewise take it with plain getLong.
                statement.bindLong(7, value.getModifyTime());
                if (value.getPingYin() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getPingYin());
                }
                if (value.getGroupExt() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getGroupExt());
                }
            }
        };
        // The delete helper binds only the key, so the other fields of the passed object play no
        // part in which row is removed.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<GroupPO>(_database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `msgGroup` WHERE `id` = ?";
            }


            @Override
            public void bind(SupportSQLiteStatement statement, GroupPO value) {
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, UnboxGuard.unboxLong(value.getId()));
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<GroupPO>(_database) {
            @Override
            public String createQuery() {
                // The id is bound twice, once to SET it (parameter 1) and once in WHERE (parameter
                // 10). Both come from the same getId, so an update can never move a row to a
                // different id.
                return "UPDATE OR ABORT `msgGroup` SET `id` = ?,`groupId` = ?,`groupName` = ?,`avatar` = ?,`groupMembers` = ?,`ownerId` = ?,`modifyTime` = ?,`pingYin` = ?,`groupExt` = ? WHERE `id` = ?";
            }


            @Override
            public void bind(SupportSQLiteStatement statement, GroupPO value) {
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, UnboxGuard.unboxLong(value.getId()));
                }
                if (value.getGroupId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getGroupId());
                }
                if (value.getGroupName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getGroupName());
                }
                if (value.getAvatar() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getAvatar());
                }
                // This uses the same list-to-string conversion as the insert path, so an updated
                // row reads back the same way as an inserted one.
                String _tmp = StringListConverter.toJsonString(value.getGroupMembers());
                if (_tmp == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, _tmp);
                }
                if (value.getOwnerId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getOwnerId());
                }
                statement.bindLong(7, value.getModifyTime());
                if (value.getPingYin() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getPingYin());
                }
                if (value.getGroupExt() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getGroupExt());
                }
                // WHERE `id` = ?
                if (value.getId() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, UnboxGuard.unboxLong(value.getId()));
                }
            }
        };
        // A null groupId binds NULL, and `groupId = NULL` matches no row, so deleteGroupById(null)
        // deletes nothing and returns 0.
        this.deleteByGroupIdStatement = new SharedSQLiteStatement(_database) {
            @Override
            public String createQuery() {
                return "DELETE from msgGroup where groupId = ?";
            }

        };
    }


    public long insertGroup(GroupPO msgGroup) {
        this.database.beginTransaction();
        long rowId;
        try {
            // This returns the rowid of the new row, or -1 when OR IGNORE skipped it because of a
            // conflict.
            rowId = this.insertAdapter.insertAndReturnId(msgGroup);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        return rowId;
    }


    /**
     * The result is the number of rows handle reports as deleted for this object's id.
     */
    public int deleteGroup(GroupPO msgGroup) {
        this.database.beginTransaction();
        int total;
        try {
            int result = this.deleteAdapter.handle(msgGroup);
            this.database.setTransactionSuccessful();
            total = result + 0;
        } finally {
            this.database.endTransaction();
        }

        return total;
    }


    public int updateGroup(GroupPO msgGroup) {
        this.database.beginTransaction();
        int total;
        try {
            int result = this.updateAdapter.handle(msgGroup);
            this.database.setTransactionSuccessful();
            total = result + 0;
        } finally {
            this.database.endTransaction();
        }

        return total;
    }


    /**
     * A read-only count that runs without a transaction. COUNT(*) always yields one row, and the
     * else branch returns 0 if the cursor is empty anyway.
     */
    public long countAll() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) from msgGroup", 0);
        Cursor _cursor = this.database.query(_statement);
        long count;
        try {
            long _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
                count = _result;
            } else {
                _result = 0L;
                count = _result;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
        return count;
    }


    /**
     * The inherited upsert logic runs inside one transaction, so whatever inserts or updates it
     * issues commit or roll back together.
     */
    public void upsertGroup(GroupPO msgGroup) {
        this.database.beginTransaction();
        try {
            super.upsert(msgGroup);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }


    /**
     * This delegates to deleteGroup, so both names share one code path and one transaction
     * pattern.
     */
    public int delete(GroupPO msgGroup) {
        return this.deleteGroup(msgGroup);
    }


    /**
     * handleMultiple runs the id-keyed delete once per element and adds up the affected rows.
     * Because the whole list runs in one transaction, either every delete commits or, on an
     * exception, none does.
     */
    public int delete(List<GroupPO> objList) {
        this.database.beginTransaction();
        int total;
        try {
            int result = this.deleteAdapter.handleMultiple(objList);
            this.database.setTransactionSuccessful();
            total = result + 0;
        } finally {
            this.database.endTransaction();
        }

        return total;
    }


    /**
     * The statement is acquired before the transaction starts and released in finally after
     * endTransaction, so it goes back to the shared slot even when execution throws.
     */
    public int deleteGroupById(String groupId) {
        SupportSQLiteStatement _stmt = this.deleteByGroupIdStatement.acquire();
        this.database.beginTransaction();
        int deleted;
        try {
            if (groupId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, groupId);
            }
            int _result;
            // executeUpdateDelete returns the number of rows changed. Every row with the matching
            // groupId is removed, so the result can be above 1 when several rows share that
            // groupId.
            _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            deleted = _result;
        } finally {
            this.database.endTransaction();
            this.deleteByGroupIdStatement.release(_stmt);
        }
        return deleted;
    }


    /**
     * Returns every row of the table. An empty table gives an empty list, not null.
     */
    public List<GroupPO> findALLGroup() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from msgGroup", 0);
        Cursor _cursor = this.database.query(_statement);
        List resultList;
        try {
            // Column positions are looked up by name once, before the loop, so the order of the
            // columns in SELECT * does not matter. getColumnIndexOrThrow throws if the table lacks
            // one of these columns.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            int _cursorIndexOfGroupName = _cursor.getColumnIndexOrThrow("groupName");
            int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
            int _cursorIndexOfGroupMembers = _cursor.getColumnIndexOrThrow("groupMembers");
            int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("ownerId");
            int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
            int _cursorIndexOfPingYin = _cursor.getColumnIndexOrThrow("pingYin");
            int _cursorIndexOfGroupExt = _cursor.getColumnIndexOrThrow("groupExt");
            // The list is pre-sized to the cursor's row count so it never has to grow while rows
            // are added.
            List<GroupPO> _result = new ArrayList(_cursor.getCount());

            // The outer loop runs once: the inner loop drains the cursor, then break leaves with
            // the filled list.
            while (true) {
                GroupPO _item;
                while (_cursor.moveToNext()) {
                    _item = new GroupPO();
                    Long _tmpId;
                    // id is checked with isNull so a NULL column becomes a null Long instead of
                    // whatever number getLong would give for NULL.
                    if (_cursor.isNull(_cursorIndexOfId)) {
                        _tmpId = null;
                    } else {
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                    }

                    _item.setId(_tmpId);
                    // The string columns are copied straight from getString with no null check,
                    // and one temporary variable is reused for all of them.
                    String _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
                    _item.setGroupId(_tmpGroupId);
                    _tmpGroupId = _cursor.getString(_cursorIndexOfGroupName);
                    _item.setGroupName(_tmpGroupId);
                    _tmpGroupId = _cursor.getString(_cursorIndexOfAvatar);
                    _item.setAvatar(_tmpGroupId);
                    // The stored member string is handed back to StringListConverter to rebuild
                    // the list that the write path serialized.
                    String _tmp = _cursor.getString(_cursorIndexOfGroupMembers);
                    _item.setGroupMembers(StringListConverter.parseStringList(_tmp));
                    _tmpGroupId = _cursor.getString(_cursorIndexOfOwnerId);
                    _item.setOwnerId(_tmpGroupId);
                    // modifyTime is read with getLong and no isNull check, which matches the write
                    // side always binding a long.
                    long _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
                    _item.setModifyTime(_tmpModifyTime);
                    _tmpGroupId = _cursor.getString(_cursorIndexOfPingYin);
                    _item.setPingYin(_tmpGroupId);
                    _tmpGroupId = _cursor.getString(_cursorIndexOfGroupExt);
                    _item.setGroupExt(_tmpGroupId);
                    _result.add(_item);
                }

                resultList = _result;
                break;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return resultList;
    }


    /**
     * LIMIT 1 means at most one row is mapped. If several rows share the groupId, which one comes
     * back is left to SQLite. The method returns null when nothing matches, including when groupId
     * is null, because `groupId = NULL` matches no row.
     */
    public GroupPO findGroupByid(String groupId) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from msgGroup where groupId = ? LIMIT 1", 1);
        if (groupId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, groupId);
        }

        Cursor _cursor = this.database.query(_statement);
        GroupPO found;
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            int _cursorIndexOfGroupName = _cursor.getColumnIndexOrThrow("groupName");
            int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
            int _cursorIndexOfGroupMembers = _cursor.getColumnIndexOrThrow("groupMembers");
            int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("ownerId");
            int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
            int _cursorIndexOfPingYin = _cursor.getColumnIndexOrThrow("pingYin");
            int _cursorIndexOfGroupExt = _cursor.getColumnIndexOrThrow("groupExt");
            GroupPO _result;
            // If moveToFirst returns false there is no matching row, and the else branch returns
            // null instead of an empty object.
            if (_cursor.moveToFirst()) {
                _result = new GroupPO();
                Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }

                _result.setId(_tmpId);
                String _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
                _result.setGroupId(_tmpGroupId);
                _tmpGroupId = _cursor.getString(_cursorIndexOfGroupName);
                _result.setGroupName(_tmpGroupId);
                _tmpGroupId = _cursor.getString(_cursorIndexOfAvatar);
                _result.setAvatar(_tmpGroupId);
                String _tmp = _cursor.getString(_cursorIndexOfGroupMembers);
                _result.setGroupMembers(StringListConverter.parseStringList(_tmp));
                _tmpGroupId = _cursor.getString(_cursorIndexOfOwnerId);
                _result.setOwnerId(_tmpGroupId);
                long _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
                _result.setModifyTime(_tmpModifyTime);
                _tmpGroupId = _cursor.getString(_cursorIndexOfPingYin);
                _result.setPingYin(_tmpGroupId);
                _tmpGroupId = _cursor.getString(_cursorIndexOfGroupExt);
                _result.setGroupExt(_tmpGroupId);
            } else {
                _result = null;
            }

            found = _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
        return found;
    }


    /**
     * Builds the IN clause with one placeholder per requested id. For ["a","b","c"] the SQL
     * becomes `SELECT * from msgGroup where groupId in (?,?,?)`, with three arguments bound as a
     * at 1, b at 2 and c at 3.
     */
    public List<GroupPO> findGroupByidList(List<String> groupIds) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * from msgGroup where groupId in (");
        int _inputSize = NullSafeOps.safeListSize(groupIds);
        // one "?" per requested group id
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        // The argument count given to acquire must equal the number of placeholders appended, or
        // binding past it fails.
        int _argCount = 0 + _inputSize;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _argCount);
        // SQLite parameters are numbered from 1. The loop header increments the index after each
        // bind, so the indices follow the list order.
        int _argIndex = 1;

        for (Iterator _iterator = NullSafeOps.safeListIterator(groupIds); _iterator.hasNext(); ++_argIndex) {
            String _groupId = (String) _iterator.next();
            // A null element binds NULL, which fills its placeholder but matches no row.
            if (_groupId == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _groupId);
            }
        }

        Cursor _cursor = this.database.query(_statement);
        List resultList;
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            int _cursorIndexOfGroupName = _cursor.getColumnIndexOrThrow("groupName");
            int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
            int _cursorIndexOfGroupMembers = _cursor.getColumnIndexOrThrow("groupMembers");
            int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("ownerId");
            int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
            int _cursorIndexOfPingYin = _cursor.getColumnIndexOrThrow("pingYin");
            int _cursorIndexOfGroupExt = _cursor.getColumnIndexOrThrow("groupExt");
            // IN tests set membership, so rows come back in SQLite's order, not the order of
            // groupIds, and a repeated id does not repeat a row.
            List<GroupPO> _result = new ArrayList(_cursor.getCount());

            while (true) {
                GroupPO _item;
                while (_cursor.moveToNext()) {
                    _item = new GroupPO();
                    Long _tmpId;
                    if (_cursor.isNull(_cursorIndexOfId)) {
                        _tmpId = null;
                    } else {
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                    }

                    _item.setId(_tmpId);
                    String _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
                    _item.setGroupId(_tmpGroupId);
                    _tmpGroupId = _cursor.getString(_cursorIndexOfGroupName);
                    _item.setGroupName(_tmpGroupId);
                    _tmpGroupId = _cursor.getString(_cursorIndexOfAvatar);
                    _item.setAvatar(_tmpGroupId);
                    String _tmp = _cursor.getString(_cursorIndexOfGroupMembers);
                    _item.setGroupMembers(StringListConverter.parseStringList(_tmp));
                    _tmpGroupId = _cursor.getString(_cursorIndexOfOwnerId);
                    _item.setOwnerId(_tmpGroupId);
                    long _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
                    _item.setModifyTime(_tmpModifyTime);
                    _tmpGroupId = _cursor.getString(_cursorIndexOfPingYin);
                    _item.setPingYin(_tmpGroupId);
                    _tmpGroupId = _cursor.getString(_cursorIndexOfGroupExt);
                    _item.setGroupExt(_tmpGroupId);
                    _result.add(_item);
                }

                resultList = _result;
                break;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return resultList;
    }


    /**
     * This delegates to insertGroup, so a conflicting object returns -1 just as it does there.
     */
    public long insert(GroupPO msgGroup) {
        return this.insertGroup(msgGroup);
    }


    /**
     * insertAndReturnIdsList returns one entry per element, in list order, with -1 for each
     * element skipped by OR IGNORE. The single transaction means an exception part-way through
     * keeps none of the earlier inserts.
     */
    public List<Long> insert(List<GroupPO> objList) {
        this.database.beginTransaction();
        List ids;
        try {
            List<Long> result = this.insertAdapter.insertAndReturnIdsList(objList);
            this.database.setTransactionSuccessful();
            ids = result;
        } finally {
            this.database.endTransaction();
        }

        return ids;
    }


    /**
     * This delegates to updateGroup and returns the number of rows it changed.
     */
    public int update(GroupPO msgGroup) {
        return this.updateGroup(msgGroup);
    }


    /**
     * handleMultiple runs the id-keyed update for each element and adds up the changed rows. All
     * of them commit together, or, on an exception, none do.
     */
    public int update(List<GroupPO> objList) {
        this.database.beginTransaction();
        int total;
        try {
            int result = this.updateAdapter.handleMultiple(objList);
            this.database.setTransactionSuccessful();
            total = result + 0;
        } finally {
            this.database.endTransaction();
        }

        return total;
    }


    /**
     * This delegates to upsertGroup, which supplies the transaction.
     */
    public void upsert(GroupPO msgGroup) {
        this.upsertGroup(msgGroup);
    }


    /**
     * The inherited list upsert runs inside one transaction, so a failure on any element rolls
     * back the changes made for the others.
     */
    public void upsert(List<GroupPO> objList) {
        this.database.beginTransaction();
        try {
            super.upsert(objList);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }
}
