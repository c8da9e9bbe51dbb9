/*
 * Persists UserInfoPO objects in the userinfo table through Room, binding six columns in the order
 * fixed by each SQL string. The constructor prepares one insertion adapter and two
 * deletion-or-update adapters against the given database. Every write method runs one of them, or
 * the inherited upsert, between beginTransaction and endTransaction, and marks success only after
 * that call returns. Single-object insert, delete, update and upsert overrides forward to the
 * named helper methods, while the list overloads batch their elements in one transaction.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao.base;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.UserInfoPO;

import java.util.List;

public class UserInfoDaoImpl extends IUserInfoDao {
    private final RoomDatabase database;
    /**
     * INSERT OR IGNORE: a row that hits a conflict constraint is skipped silently, and its insert
     * reports -1 rather than throwing.
     */
    private final EntityInsertionAdapter insertAdapter;
    /**
     * Deletes by id only; a null id binds NULL and matches no row.
     */
    private final EntityDeletionOrUpdateAdapter deleteAdapter;
    /**
     * Sets all six columns of the row selected by id, id included to its own value; OR ABORT turns
     * a constraint conflict into an exception.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    public UserInfoDaoImpl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.insertAdapter = new EntityInsertionAdapter<UserInfoPO>(roomDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `userinfo`(`id`,`uniqueId`,`nickname`,`remarkName`,`avatar`,`userExt`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, UserInfoPO userInfoPO) {
                bindUserInfoForInsert(statement, userInfoPO);
            }

            // Parameter indexes 1 to 6 follow the column list in the INSERT string above; each
            // field goes through bindNull when absent because bindString and bindLong do not
            // accept null.
            public void bindUserInfoForInsert(SupportSQLiteStatement statement, UserInfoPO userInfoPO) {
                if (userInfoPO.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, UnboxGuard.unboxLong(userInfoPO.getId()));
                }
                if (userInfoPO.getUniqueId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, userInfoPO.getUniqueId());
                }
                if (userInfoPO.getNickname() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, userInfoPO.getNickname());
                }
                if (userInfoPO.getRemarkName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, userInfoPO.getRemarkName());
                }
                if (userInfoPO.getAvatar() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, userInfoPO.getAvatar());
                }
                if (userInfoPO.getUserExt() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, userInfoPO.getUserExt());
                }
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<UserInfoPO>(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM `userinfo` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, UserInfoPO userInfoPO) {
                bindUserInfoForDelete(statement, userInfoPO);
            }

            public void bindUserInfoForDelete(SupportSQLiteStatement statement, UserInfoPO userInfoPO) {
                if (userInfoPO.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, UnboxGuard.unboxLong(userInfoPO.getId()));
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<UserInfoPO>(roomDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `userinfo` SET `id` = ?,`uniqueId` = ?,`nickname` = ?,`remarkName` = ?,`avatar` = ?,`userExt` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, UserInfoPO userInfoPO) {
                bindUserInfoForUpdate(statement, userInfoPO);
            }

            public void bindUserInfoForUpdate(SupportSQLiteStatement statement, UserInfoPO userInfoPO) {
                if (userInfoPO.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, UnboxGuard.unboxLong(userInfoPO.getId()));
                }
                if (userInfoPO.getUniqueId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, userInfoPO.getUniqueId());
                }
                if (userInfoPO.getNickname() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, userInfoPO.getNickname());
                }
                if (userInfoPO.getRemarkName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, userInfoPO.getRemarkName());
                }
                if (userInfoPO.getAvatar() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, userInfoPO.getAvatar());
                }
                if (userInfoPO.getUserExt() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, userInfoPO.getUserExt());
                }
                // Parameter 7 is the id used in the WHERE clause
                if (userInfoPO.getId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, UnboxGuard.unboxLong(userInfoPO.getId()));
                }
            }
        };
    }

    /**
     * Returns the new row id, or -1 when INSERT OR IGNORE skipped the row; an exception before
     * setTransactionSuccessful makes endTransaction roll the insert back.
     */
    public long insertUserInfo(UserInfoPO userInfoPO) {
        this.database.beginTransaction();
        try {
            long id = this.insertAdapter.insertAndReturnId(userInfoPO);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the number of rows removed, 0 when no row has this id or the id is null.
     */
    public int deleteUserInfo(UserInfoPO userInfoPO) {
        this.database.beginTransaction();
        try {
            int count = this.deleteAdapter.handle(userInfoPO) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the number of rows changed, 0 when the id matches no row; a constraint conflict
     * throws and the transaction rolls back.
     */
    public int updateUserInfo(UserInfoPO userInfoPO) {
        this.database.beginTransaction();
        try {
            int count = this.updateAdapter.handle(userInfoPO) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    public void upsertUserInfo(UserInfoPO userInfoPO) {
        // The base upsert runs inside a single transaction
        this.database.beginTransaction();
        try {
            // The super qualifier is required; an unqualified upsert would reach this class's
            // override, which returns here and recurses without end.
            super.upsert(userInfoPO);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int delete(UserInfoPO userInfoPO) {
        return deleteUserInfo(userInfoPO);
    }

    @Override
    public int delete(List<UserInfoPO> list) {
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
    public long insert(UserInfoPO userInfoPO) {
        return insertUserInfo(userInfoPO);
    }

    @Override
    public List<Long> insert(List<UserInfoPO> list) {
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
    public int update(UserInfoPO userInfoPO) {
        return updateUserInfo(userInfoPO);
    }

    @Override
    public int update(List<UserInfoPO> list) {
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
    public void upsert(UserInfoPO userInfoPO) {
        upsertUserInfo(userInfoPO);
    }

    @Override
    public void upsert(List<UserInfoPO> list) {
        this.database.beginTransaction();
        try {
            super.upsert(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
