/*
 * Reads and writes GroupMemberPO rows in the groupMember SQLite table through Room, mapping eleven
 * object fields to eleven columns and back. The constructor builds reusable insert, delete and
 * update adapters and two shared delete statements, all bound to one RoomDatabase. Write methods
 * wrap an adapter or statement in begin, mark-successful and end calls, so an exception thrown
 * before the mark rolls the work back. Read methods take a pooled RoomSQLiteQuery, bind arguments
 * by 1-based index, copy each Cursor row into a new GroupMemberPO, and close the cursor and
 * release the query in finally. The generic insert, update, delete and upsert overrides for a
 * single object delegate to the matching *GroupMember methods, while both upsert paths hand the
 * work to the superclass inside a transaction.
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
import com.valdanor.pinduoduo.datasdk.dbOrm.po.GroupMemberPO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the abstract queries of IGroupMemberDao and overrides its generic insert, update,
 * delete and upsert entry points with transaction-wrapped versions. An instance holds no per-call
 * state beyond the prepared adapters, so it can be shared by every caller of the same database.
 */
public class GroupMemberDaoImpl extends IGroupMemberDao {
    /**
     * Every adapter and statement below is created against this database, and every transaction in
     * this class begins and ends on it.
     */
    private final RoomDatabase database;

    /**
     * Holds the INSERT OR IGNORE statement; insertGroupMember and insert(List) use it, with one
     * transaction per call.
     */
    private final EntityInsertionAdapter __insertionAdapterOfGroupMemberPO;

    /**
     * Deletes by id only, so any other field of the passed object has no effect on which row is
     * removed.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfGroupMemberPO;

    /**
     * Rewrites every column of the row whose id matches the object's id; deleteGroupMember and
     * updateGroupMember share this pattern with the delete adapter.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfGroupMemberPO;

    /**
     * Reusable statement that removes every member of one group; acquire and release around each
     * use in deleteGroupMemberByGroupId.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteGroupMemberByGroupId;

    /**
     * Reusable statement that removes one member, matched on both groupId and uniqueId.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteGroupMemberByUniqueId;

    /**
     * No SQL runs here; each anonymous adapter only supplies its query text and a binding routine,
     * and Room compiles the text when the adapter is first acquired.
     */
    public GroupMemberDaoImpl(RoomDatabase database) {
        this.database = database;
        this.__insertionAdapterOfGroupMemberPO = new EntityInsertionAdapter<GroupMemberPO>(database) {
            @Override
            public String createQuery() {
                // OR IGNORE makes a row that would break a uniqueness or not-null constraint get
                // skipped instead of throwing, and the insert then reports -1 for it. The column
                // list and the placeholders must stay in the same order as the bind indexes below.
                return "INSERT OR IGNORE INTO `groupMember`(`id`,`uniqueId`,`groupId`,`groupName`,`userNick`,`remarkName`,`avatar`,`groupRole`,`modifyTime`,`pingYin`,`groupExt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupMemberPO value) {
                bindInsertValues(statement, value);
            }

            // Binds placeholder n to the n-th column of the insert: each nullable field binds NULL
            // when absent, otherwise its value. For example, a member with id 7 and no avatar
            // binds 7 at index 1 and NULL at index 7.
            public void bindInsertValues(SupportSQLiteStatement stmt, GroupMemberPO value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, UnboxGuard.unboxLong(value.getId()));
                }
                if (value.getUniqueId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getUniqueId());
                }
                if (value.getGroupId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getGroupId());
                }
                if (value.getGroupName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getGroupName());
                }
                if (value.getUserNick() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getUserNick());
                }
                if (value.getRemarkName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getRemarkName());
                }
                if (value.getAvatar() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getAvatar());
                }
                if (value.getGroupRole() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getGroupRole());
                }
                // modifyTime has no null branch; its getter's value is bound straight to
                // placeholder 9 as a long.
                stmt.bindLong(9, value.getModifyTime());
                if (value.getPingYin() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getPingYin());
                }
                if (value.getGroupExt() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getGroupExt());
                }
            }
        };
        this.__deletionAdapterOfGroupMemberPO = new EntityDeletionOrUpdateAdapter<GroupMemberPO>(database) {
            @Override
            public String createQuery() {
                // A null id binds NULL, and in SQL `id = NULL` is never true, so deleting an
                // object without an id removes nothing and reports 0.
                return "DELETE FROM `groupMember` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupMemberPO value) {
                bindDeleteValues(statement, value);
            }

            // Only placeholder 1 exists in the delete query, so only the id is bound.
            public void bindDeleteValues(SupportSQLiteStatement stmt, GroupMemberPO value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, UnboxGuard.unboxLong(value.getId()));
                }
            }
        };
        this.__updateAdapterOfGroupMemberPO = new EntityDeletionOrUpdateAdapter<GroupMemberPO>(database) {
            @Override
            public String createQuery() {
                // Twelve placeholders: eleven SET values in column order, then the id again for
                // the WHERE clause. OR ABORT makes a constraint violation throw, which leaves the
                // surrounding transaction unmarked so it rolls back.
                return "UPDATE OR ABORT `groupMember` SET `id` = ?,`uniqueId` = ?,`groupId` = ?,`groupName` = ?,`userNick` = ?,`remarkName` = ?,`avatar` = ?,`groupRole` = ?,`modifyTime` = ?,`pingYin` = ?,`groupExt` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupMemberPO value) {
                bindUpdateValues(statement, value);
            }

            // Indexes 1 to 11 match the insert binding exactly, so a new column must be added in
            // both routines and in both query strings at the same position.
            public void bindUpdateValues(SupportSQLiteStatement stmt, GroupMemberPO value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, UnboxGuard.unboxLong(value.getId()));
                }
                if (value.getUniqueId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getUniqueId());
                }
                if (value.getGroupId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getGroupId());
                }
                if (value.getGroupName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getGroupName());
                }
                if (value.getUserNick() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getUserNick());
                }
                if (value.getRemarkName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getRemarkName());
                }
                if (value.getAvatar() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getAvatar());
                }
                if (value.getGroupRole() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getGroupRole());
                }
                stmt.bindLong(9, value.getModifyTime());
                if (value.getPingYin() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getPingYin());
                }
                if (value.getGroupExt() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getGroupExt());
                }
                // the WHERE clause binds the id a second time
                if (value.getId() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, UnboxGuard.unboxLong(value.getId()));
                }
            }
        };
        this.__preparedStmtOfDeleteGroupMemberByGroupId = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // groupId is the only placeholder; deleteGroupMemberByGroupId binds it at index 1.
                String _query = "DELETE from groupMember where groupId = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteGroupMemberByUniqueId = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Despite the field name, the row is matched on groupId and uniqueId together; the
                // two placeholders are bound at indexes 1 and 2.
                String _query = "DELETE from groupMember where groupId = ? and uniqueId = ?";
                return _query;
            }
        };
    }

    /**
     * Returns the new row's id from insertAndReturnId, or -1 when OR IGNORE skipped the row. A
     * thrown exception skips setTransactionSuccessful, so endTransaction in finally rolls back.
     */
    public long insertGroupMember(final GroupMemberPO groupMember) {
        this.database.beginTransaction();
        try {
            long _result = this.__insertionAdapterOfGroupMemberPO.insertAndReturnId(groupMember);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns how many rows had the object's id; handle binds the object and runs the delete once
     * inside this transaction.
     */
    public int deleteGroupMember(final GroupMemberPO groupMember) {
        int _total = 0;
        this.database.beginTransaction();
        try {
            _total +=this.__deletionAdapterOfGroupMemberPO.handle(groupMember);
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the number of rows the UPDATE changed, 0 when no row has the object's id.
     */
    public int updateGroupMember(final GroupMemberPO groupMember) {
        int _total = 0;
        this.database.beginTransaction();
        try {
            _total +=this.__updateAdapterOfGroupMemberPO.handle(groupMember);
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public long countAll() {
        final String _sql = "SELECT COUNT(*) from groupMember";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final long _result;
            // COUNT(*) yields exactly one row, so the 0 fallback only applies if the cursor is
            // somehow empty.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // Closing the cursor before releasing the statement returns the query to Room's pool
            // only after nothing reads from it.
            _cursor.close();
            _statement.release();
        }
    }

    public void upsertGroupMember(final GroupMemberPO groupMember) {
        // the inherited upsert runs inside a single transaction
        this.database.beginTransaction();
        try {
            // Whatever statements the inherited upsert issues commit together or, if it throws,
            // roll back together when endTransaction runs.
            super.upsert(groupMember);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int delete(final GroupMemberPO groupMember) {
        // Same behaviour and return value as deleteGroupMember.
        return deleteGroupMember(groupMember);
    }

    @Override
    public int delete(final List<GroupMemberPO> groupMember) {
        int _total = 0;
        this.database.beginTransaction();
        try {
            // handleMultiple binds and runs the delete once per element and sums the affected
            // rows; because it runs in one transaction, an exception partway through undoes the
            // deletions already made.
            _total +=this.__deletionAdapterOfGroupMemberPO.handleMultiple(groupMember);
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int deleteGroupMemberByGroupId(final String groupId) {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so the shared statement is returned for reuse even when the delete
        // throws.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteGroupMemberByGroupId.acquire();
        this.database.beginTransaction();
        try {
            int _argIndex = 1;
            // Binding NULL makes the condition `groupId = NULL`, which matches no row, so a null
            // groupId deletes nothing and returns 0.
            if (groupId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, groupId);
            }
            // executeUpdateDelete reports how many rows were removed, which becomes the return
            // value.
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.__preparedStmtOfDeleteGroupMemberByGroupId.release(_stmt);
        }
    }

    @Override
    public int deleteGroupMemberByUniqueId(final String groupId, final String uniqueId) {
        // Same acquire, transaction and release order as deleteGroupMemberByGroupId, with two
        // arguments.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteGroupMemberByUniqueId.acquire();
        this.database.beginTransaction();
        try {
            int _argIndex = 1;
            if (groupId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, groupId);
            }
            // uniqueId goes to placeholder 2 because the query lists groupId first; swapping the
            // binds would compare each value against the other column.
            _argIndex = 2;
            if (uniqueId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, uniqueId);
            }
            // Returns the count of rows that had both values; either argument being null gives 0.
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.__preparedStmtOfDeleteGroupMemberByUniqueId.release(_stmt);
        }
    }

    @Override
    public List<GroupMemberPO> findAllGroupMembers() {
        // Reads every row of the table with no filter and no ORDER BY, so the list order is
        // whatever SQLite returns.
        final String _sql = "SELECT * FROM groupMember";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow
            // throws IllegalArgumentException if the table lacks a column, for example after a
            // schema change.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
            final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            final int _cursorIndexOfGroupName = _cursor.getColumnIndexOrThrow("groupName");
            final int _cursorIndexOfUserNick = _cursor.getColumnIndexOrThrow("userNick");
            final int _cursorIndexOfRemarkName = _cursor.getColumnIndexOrThrow("remarkName");
            final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
            final int _cursorIndexOfGroupRole = _cursor.getColumnIndexOrThrow("groupRole");
            final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
            final int _cursorIndexOfPingYin = _cursor.getColumnIndexOrThrow("pingYin");
            final int _cursorIndexOfGroupExt = _cursor.getColumnIndexOrThrow("groupExt");
            // The list is presized to the cursor's row count, so an empty table gives an empty
            // list rather than null.
            final List<GroupMemberPO> _result = new ArrayList<GroupMemberPO>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final GroupMemberPO _item;
                _item = new GroupMemberPO();
                final Long _tmpId;
                // The id is checked with isNull first so a NULL id stays a null Long instead of
                // being read as a number.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                _item.setUniqueId(_cursor.getString(_cursorIndexOfUniqueId));
                _item.setGroupId(_cursor.getString(_cursorIndexOfGroupId));
                _item.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item.setUserNick(_cursor.getString(_cursorIndexOfUserNick));
                _item.setRemarkName(_cursor.getString(_cursorIndexOfRemarkName));
                _item.setAvatar(_cursor.getString(_cursorIndexOfAvatar));
                _item.setGroupRole(_cursor.getString(_cursorIndexOfGroupRole));
                // modifyTime is read with getLong and set without a null check, mirroring how it
                // is bound on insert.
                _item.setModifyTime(_cursor.getLong(_cursorIndexOfModifyTime));
                _item.setPingYin(_cursor.getString(_cursorIndexOfPingYin));
                _item.setGroupExt(_cursor.getString(_cursorIndexOfGroupExt));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<GroupMemberPO> findGroupMemberByGroupId(final String groupId) {
        // A null groupId binds NULL, which matches no row, so the method returns an empty list.
        final String _sql = "SELECT * from groupMember where groupId = ? ";
        // The 1 is the number of argument slots the pooled query must offer; it matches the single
        // placeholder.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (groupId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, groupId);
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
            final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            final int _cursorIndexOfGroupName = _cursor.getColumnIndexOrThrow("groupName");
            final int _cursorIndexOfUserNick = _cursor.getColumnIndexOrThrow("userNick");
            final int _cursorIndexOfRemarkName = _cursor.getColumnIndexOrThrow("remarkName");
            final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
            final int _cursorIndexOfGroupRole = _cursor.getColumnIndexOrThrow("groupRole");
            final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
            final int _cursorIndexOfPingYin = _cursor.getColumnIndexOrThrow("pingYin");
            final int _cursorIndexOfGroupExt = _cursor.getColumnIndexOrThrow("groupExt");
            final List<GroupMemberPO> _result = new ArrayList<GroupMemberPO>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final GroupMemberPO _item;
                _item = new GroupMemberPO();
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                _item.setUniqueId(_cursor.getString(_cursorIndexOfUniqueId));
                _item.setGroupId(_cursor.getString(_cursorIndexOfGroupId));
                _item.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item.setUserNick(_cursor.getString(_cursorIndexOfUserNick));
                _item.setRemarkName(_cursor.getString(_cursorIndexOfRemarkName));
                _item.setAvatar(_cursor.getString(_cursorIndexOfAvatar));
                _item.setGroupRole(_cursor.getString(_cursorIndexOfGroupRole));
                _item.setModifyTime(_cursor.getLong(_cursorIndexOfModifyTime));
                _item.setPingYin(_cursor.getString(_cursorIndexOfPingYin));
                _item.setGroupExt(_cursor.getString(_cursorIndexOfGroupExt));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<GroupMemberPO> findGroupMemberByGroupIdUniqueIdList(final String groupId,
            final List<String> uniqueIdList) {
        // The SQL is built at call time because the IN list needs one placeholder per id. For
        // groupId "g" and ids ["a","b","c"] the text becomes `SELECT * from groupMember where
        // groupId = ? and uniqueId in (?,?,?) ` with four arguments.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * from groupMember where ");
        _stringBuilder.append(" groupId = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" and uniqueId in (");
        // The placeholder count and the later bind loop both come from uniqueIdList, so the list
        // must not change between these steps or the bound arguments stop matching the
        // placeholders.
        final int _inputSize = NullSafeOps.size(uniqueIdList);
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") ");
        final String _sql = _stringBuilder.toString();
        // One slot for groupId plus one per id; in the example above, 1 + 3 = 4.
        final int _argCount = 1 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        if (groupId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, groupId);
        }
        // Ids start at index 2 because index 1 holds groupId; each list element, null included,
        // takes the next index in iteration order.
        _argIndex = 2;
        Iterator _iterator = NullSafeOps.iterator(uniqueIdList);
        while (_iterator.hasNext()) {
            String _item = (String) _iterator.next();
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
            final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            final int _cursorIndexOfGroupName = _cursor.getColumnIndexOrThrow("groupName");
            final int _cursorIndexOfUserNick = _cursor.getColumnIndexOrThrow("userNick");
            final int _cursorIndexOfRemarkName = _cursor.getColumnIndexOrThrow("remarkName");
            final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
            final int _cursorIndexOfGroupRole = _cursor.getColumnIndexOrThrow("groupRole");
            final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
            final int _cursorIndexOfPingYin = _cursor.getColumnIndexOrThrow("pingYin");
            final int _cursorIndexOfGroupExt = _cursor.getColumnIndexOrThrow("groupExt");
            // Rows come back in SQLite's order, not the order of uniqueIdList, and an id with no
            // matching row simply contributes nothing.
            final List<GroupMemberPO> _result = new ArrayList<GroupMemberPO>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final GroupMemberPO _item_1;
                _item_1 = new GroupMemberPO();
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _item_1.setId(_tmpId);
                _item_1.setUniqueId(_cursor.getString(_cursorIndexOfUniqueId));
                _item_1.setGroupId(_cursor.getString(_cursorIndexOfGroupId));
                _item_1.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item_1.setUserNick(_cursor.getString(_cursorIndexOfUserNick));
                _item_1.setRemarkName(_cursor.getString(_cursorIndexOfRemarkName));
                _item_1.setAvatar(_cursor.getString(_cursorIndexOfAvatar));
                _item_1.setGroupRole(_cursor.getString(_cursorIndexOfGroupRole));
                _item_1.setModifyTime(_cursor.getLong(_cursorIndexOfModifyTime));
                _item_1.setPingYin(_cursor.getString(_cursorIndexOfPingYin));
                _item_1.setGroupExt(_cursor.getString(_cursorIndexOfGroupExt));
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public GroupMemberPO findGroupMemberByUniqueId(final String groupId, final String uniqueId) {
        // LIMIT 1 returns at most one row; with no ORDER BY, which row comes back when several
        // share the pair is up to SQLite.
        final String _sql = "SELECT * from groupMember where groupId = ? and uniqueId = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (groupId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, groupId);
        }
        _argIndex = 2;
        if (uniqueId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uniqueId);
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
            final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            final int _cursorIndexOfGroupName = _cursor.getColumnIndexOrThrow("groupName");
            final int _cursorIndexOfUserNick = _cursor.getColumnIndexOrThrow("userNick");
            final int _cursorIndexOfRemarkName = _cursor.getColumnIndexOrThrow("remarkName");
            final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
            final int _cursorIndexOfGroupRole = _cursor.getColumnIndexOrThrow("groupRole");
            final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
            final int _cursorIndexOfPingYin = _cursor.getColumnIndexOrThrow("pingYin");
            final int _cursorIndexOfGroupExt = _cursor.getColumnIndexOrThrow("groupExt");
            final GroupMemberPO _result;
            // moveToFirst is false when no row matched, and the method then returns null instead
            // of an empty object.
            if (_cursor.moveToFirst()) {
                _result = new GroupMemberPO();
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _result.setId(_tmpId);
                _result.setUniqueId(_cursor.getString(_cursorIndexOfUniqueId));
                _result.setGroupId(_cursor.getString(_cursorIndexOfGroupId));
                _result.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _result.setUserNick(_cursor.getString(_cursorIndexOfUserNick));
                _result.setRemarkName(_cursor.getString(_cursorIndexOfRemarkName));
                _result.setAvatar(_cursor.getString(_cursorIndexOfAvatar));
                _result.setGroupRole(_cursor.getString(_cursorIndexOfGroupRole));
                _result.setModifyTime(_cursor.getLong(_cursorIndexOfModifyTime));
                _result.setPingYin(_cursor.getString(_cursorIndexOfPingYin));
                _result.setGroupExt(_cursor.getString(_cursorIndexOfGroupExt));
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
    public List<GroupMemberPO> findGroupMemberByUniqueIdList(final List<String> uniqueIdList) {
        // Same dynamic IN-list construction as the group-scoped variant but across all groups. For
        // ids ["a","b"] the text is `SELECT * from groupMember where uniqueId in (?,?) ` with two
        // arguments at indexes 1 and 2; an empty list produces `in () `, which SQLite accepts and
        // which matches nothing.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * from groupMember where uniqueId in (");
        final int _inputSize = NullSafeOps.size(uniqueIdList);
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") ");
        final String _sql = _stringBuilder.toString();
        // No fixed arguments precede the IN list, so the slot count equals the number of ids.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        Iterator _iterator = NullSafeOps.iterator(uniqueIdList);
        // Binding starts at index 1 here, unlike the group-scoped version, because no groupId
        // comes first.
        int _argIndex = 1;
        while (_iterator.hasNext()) {
            String _item = (String) _iterator.next();
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
            final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            final int _cursorIndexOfGroupName = _cursor.getColumnIndexOrThrow("groupName");
            final int _cursorIndexOfUserNick = _cursor.getColumnIndexOrThrow("userNick");
            final int _cursorIndexOfRemarkName = _cursor.getColumnIndexOrThrow("remarkName");
            final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
            final int _cursorIndexOfGroupRole = _cursor.getColumnIndexOrThrow("groupRole");
            final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
            final int _cursorIndexOfPingYin = _cursor.getColumnIndexOrThrow("pingYin");
            final int _cursorIndexOfGroupExt = _cursor.getColumnIndexOrThrow("groupExt");
            final List<GroupMemberPO> _result = new ArrayList<GroupMemberPO>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final GroupMemberPO _item_1;
                _item_1 = new GroupMemberPO();
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _item_1.setId(_tmpId);
                _item_1.setUniqueId(_cursor.getString(_cursorIndexOfUniqueId));
                _item_1.setGroupId(_cursor.getString(_cursorIndexOfGroupId));
                _item_1.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item_1.setUserNick(_cursor.getString(_cursorIndexOfUserNick));
                _item_1.setRemarkName(_cursor.getString(_cursorIndexOfRemarkName));
                _item_1.setAvatar(_cursor.getString(_cursorIndexOfAvatar));
                _item_1.setGroupRole(_cursor.getString(_cursorIndexOfGroupRole));
                _item_1.setModifyTime(_cursor.getLong(_cursorIndexOfModifyTime));
                _item_1.setPingYin(_cursor.getString(_cursorIndexOfPingYin));
                _item_1.setGroupExt(_cursor.getString(_cursorIndexOfGroupExt));
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long insert(final GroupMemberPO groupMember) {
        // Same return value as insertGroupMember: the new row id, or -1 when the row was ignored.
        return insertGroupMember(groupMember);
    }

    @Override
    public List<Long> insert(final List<GroupMemberPO> groupMember) {
        this.database.beginTransaction();
        try {
            // Returns one id per input element in list order, -1 for each row OR IGNORE skipped;
            // an exception partway through rolls back every row inserted earlier in the batch.
            List<Long> _result = this.__insertionAdapterOfGroupMemberPO.insertAndReturnIdsList(groupMember);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int update(final GroupMemberPO groupMember) {
        // Same return value as updateGroupMember.
        return updateGroupMember(groupMember);
    }

    @Override
    public int update(final List<GroupMemberPO> groupMember) {
        int _total = 0;
        this.database.beginTransaction();
        try {
            // Runs the UPDATE once per element and sums the changed-row counts; one OR ABORT
            // failure throws and rolls back all earlier updates in this call.
            _total +=this.__updateAdapterOfGroupMemberPO.handleMultiple(groupMember);
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void upsert(final GroupMemberPO groupMember) {
        // Delegates to upsertGroupMember, which wraps the inherited single-object upsert in a
        // transaction.
        upsertGroupMember(groupMember);
    }

    @Override
    public void upsert(final List<GroupMemberPO> groupMember) {
        this.database.beginTransaction();
        try {
            // The whole list goes to the inherited list upsert inside one transaction, so the
            // batch either commits as a unit or rolls back as a unit.
            super.upsert(groupMember);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
