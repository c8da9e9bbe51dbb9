/*
 * Maps `ConversationPO` objects to rows of the `conversation` table through a Room database. The
 * constructor builds three reusable statement adapters: insert-or-ignore, delete by id, and
 * update-or-abort by id. Each adapter binds the object's 17 fields to numbered parameters. Every
 * write method runs its adapter call, or the superclass `upsert`, between `beginTransaction`,
 * `setTransactionSuccessful` and `endTransaction`; the single-object overrides simply forward to
 * the named methods. Each read acquires a `RoomSQLiteQuery`, maps every cursor row back into a new
 * `ConversationPO` by column index, and always closes the cursor and releases the statement in a
 * `finally` block.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao.base;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.ConversationPO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Concrete `IConversationDao` whose statements all run against the one `RoomDatabase` passed to
 * the constructor.
 */
public class RoomConversationDao extends IConversationDao {
   /**
    * Shared by the three adapters, all queries and every transaction; writes and reads on this DAO
    * all go through it.
    */
   private final RoomDatabase database;

   /**
    * Built once in the constructor and reused for every single and bulk insert.
    */
   private final EntityInsertionAdapter insertAdapter;

   /**
    * Binds only the id, so a delete matches rows by primary column `id` alone, whatever the other
    * fields hold.
    */
   private final EntityDeletionOrUpdateAdapter deleteAdapter;

   /**
    * Rewrites all 17 columns of the row whose `id` equals the object's id.
    */
   private final EntityDeletionOrUpdateAdapter updateAdapter;

   /**
    * The adapters must be created before any DAO method runs, because every write method
    * dereferences them without a null check.
    */
   public RoomConversationDao(RoomDatabase database) {
      this.database = database;
      this.insertAdapter = new EntityInsertionAdapter<ConversationPO>(database) {
         @Override
         public String createQuery() {
            // `OR IGNORE` makes a row that breaks a table constraint be skipped silently instead
            // of throwing. The column order here must match the bind indexes 1 to 17 below.
            return "INSERT OR IGNORE INTO `conversation`(`id`,`uniqueId`,`nickName`,`logo`,`draft`,`isPin`,`remindType`,`unreadCount`,`lastLocalId`,`lastMsgId`,`lastReadLocalId`,`lastReadMsgId`,`displayTime`,`updateTime`,`summary`,`lastMessageStatus`,`ext`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, ConversationPO value) {
            // A null id is bound as SQL NULL; otherwise the boxed `Long` is converted to a
            // primitive through `UnboxGuard.unboxLong` before `bindLong`.
            if (value.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, UnboxGuard.unboxLong(value.getId()));
            }

            // String fields follow one pattern: null becomes SQL NULL, anything else is bound as
            // text at its fixed index.
            if (value.getUniqueId() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, value.getUniqueId());
            }

            if (value.getNickName() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, value.getNickName());
            }

            if (value.getLogo() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, value.getLogo());
            }

            if (value.getDraft() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, value.getDraft());
            }

            // The numeric fields at indexes 6 to 9, 11, 13, 14 and 16 are bound with `bindLong`
            // and no null check, so these getters must yield primitive values.
            statement.bindLong(6, value.getIsPin());
            statement.bindLong(7, value.getRemindType());
            statement.bindLong(8, value.getUnreadCount());
            statement.bindLong(9, value.getLastLocalId());
            if (value.getLastMsgId() == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, value.getLastMsgId());
            }

            statement.bindLong(11, value.getLastReadLocalId());
            if (value.getLastReadMsgId() == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, value.getLastReadMsgId());
            }

            statement.bindLong(13, value.getDisplayTime());
            statement.bindLong(14, value.getUpdateTime());
            if (value.getSummary() == null) {
               statement.bindNull(15);
            } else {
               statement.bindString(15, value.getSummary());
            }

            statement.bindLong(16, value.getLastMessageStatus());
            if (value.getExt() == null) {
               statement.bindNull(17);
            } else {
               statement.bindString(17, value.getExt());
            }
         }
      };
      this.deleteAdapter = new EntityDeletionOrUpdateAdapter<ConversationPO>(database) {
         @Override
         public String createQuery() {
            // With a null id, parameter 1 is NULL, and `id = NULL` is never true in SQL, so no row
            // is deleted and the count is 0.
            return "DELETE FROM `conversation` WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, ConversationPO value) {
            if (value.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, UnboxGuard.unboxLong(value.getId()));
            }

         }
      };
      this.updateAdapter = new EntityDeletionOrUpdateAdapter<ConversationPO>(database) {
         @Override
         public String createQuery() {
            // `SET id = ?` and `WHERE id = ?` both take `getId()`, so the key itself never
            // changes. `OR ABORT` makes a constraint violation abort the statement with an
            // exception instead of skipping the row.
            return "UPDATE OR ABORT `conversation` SET `id` = ?,`uniqueId` = ?,`nickName` = ?,`logo` = ?,`draft` = ?,`isPin` = ?,`remindType` = ?,`unreadCount` = ?,`lastLocalId` = ?,`lastMsgId` = ?,`lastReadLocalId` = ?,`lastReadMsgId` = ?,`displayTime` = ?,`updateTime` = ?,`summary` = ?,`lastMessageStatus` = ?,`ext` = ? WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, ConversationPO value) {
            // Indexes 1 to 17 repeat the insert binding exactly, so the SET list and the insert
            // column list must stay in the same order.
            if (value.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, UnboxGuard.unboxLong(value.getId()));
            }

            if (value.getUniqueId() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, value.getUniqueId());
            }

            if (value.getNickName() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, value.getNickName());
            }

            if (value.getLogo() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, value.getLogo());
            }

            if (value.getDraft() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, value.getDraft());
            }

            statement.bindLong(6, value.getIsPin());
            statement.bindLong(7, value.getRemindType());
            statement.bindLong(8, value.getUnreadCount());
            statement.bindLong(9, value.getLastLocalId());
            if (value.getLastMsgId() == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, value.getLastMsgId());
            }

            statement.bindLong(11, value.getLastReadLocalId());
            if (value.getLastReadMsgId() == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, value.getLastReadMsgId());
            }

            statement.bindLong(13, value.getDisplayTime());
            statement.bindLong(14, value.getUpdateTime());
            if (value.getSummary() == null) {
               statement.bindNull(15);
            } else {
               statement.bindString(15, value.getSummary());
            }

            statement.bindLong(16, value.getLastMessageStatus());
            if (value.getExt() == null) {
               statement.bindNull(17);
            } else {
               statement.bindString(17, value.getExt());
            }

            // Parameter 18 is the WHERE key. A null id binds NULL, which matches no row, so the
            // update reports 0 rows changed.
            if (value.getId() == null) {
               statement.bindNull(18);
            } else {
               statement.bindLong(18, UnboxGuard.unboxLong(value.getId()));
            }

         }
      };
   }

   /**
    * Returns the SQLite row id of the new row. Because of `INSERT OR IGNORE`, an ignored row
    * yields -1 rather than an exception.
    */
   public long insertConversation(final ConversationPO conversation) {
      // If the adapter throws, `setTransactionSuccessful` is skipped and `endTransaction` in
      // `finally` rolls the insert back before the exception propagates.
      this.database.beginTransaction();

      long rowId;
      try {
         rowId = this.insertAdapter.insertAndReturnId(conversation);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

      return rowId;
   }

   /**
    * Returns the number of rows removed: 1 when a row with this id exists, 0 otherwise, including
    * for a null id.
    */
   public int deleteConversation(final ConversationPO conversation) {
      int _total = 0;
      this.database.beginTransaction();

      int result;
      try {
         // `_total` starts at 0 and takes one `handle` result, so `result` equals that single
         // count.
         _total += this.deleteAdapter.handle(conversation);
         this.database.setTransactionSuccessful();
         result = _total;
      } finally {
         this.database.endTransaction();
      }

      return result;
   }

   /**
    * Returns the number of rows rewritten: 0 when no row has this id or the id is null, 1
    * otherwise.
    */
   public int updateConversation(final ConversationPO conversation) {
      int _total = 0;
      this.database.beginTransaction();

      int result;
      try {
         _total += this.updateAdapter.handle(conversation);
         this.database.setTransactionSuccessful();
         result = _total;
      } finally {
         this.database.endTransaction();
      }

      return result;
   }

   @Override
   public long countAll() {
      // The query has no bind arguments, hence 0 as the argument count passed to `acquire`.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) from conversation", 0);
      Cursor _cursor = this.database.query(_statement);

      long count;
      try {
         // `COUNT(*)` always yields exactly one row, so the 0 fallback below applies only if the
         // cursor unexpectedly has no rows.
         if (_cursor.moveToFirst()) {
            count = _cursor.getLong(0);
            return count;
         }

         count = 0L;
      } finally {
         // Runs even on the early return above, so the cursor is closed and the pooled statement
         // released on every path.
         _cursor.close();
         _statement.release();
      }

      return count;
   }

   /**
    * Whatever `super.upsert` writes for this object commits together or rolls back together in
    * this single transaction.
    */
   public void upsertConversation(final ConversationPO conversation) {
      this.database.beginTransaction();

      try {
         super.upsert(conversation);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public int delete(ConversationPO t) {
      // Single-object delete; the transaction comes from `deleteConversation`.
      return this.deleteConversation((ConversationPO)t);
   }

   @Override
   public int delete(List<ConversationPO> list) {
      // Bulk delete in one transaction, so an exception partway through also undoes the rows
      // already deleted.
      int _total = 0;
      this.database.beginTransaction();

      int result;
      try {
         // `handleMultiple` runs the delete once per element and sums the affected rows. For
         // example, ids {1, 2, 99} where 99 is absent gives 1 + 1 + 0 = 2.
         _total += this.deleteAdapter.handleMultiple(list);
         this.database.setTransactionSuccessful();
         result = _total;
      } finally {
         this.database.endTransaction();
      }

      return result;
   }

   @Override
   public long insert(ConversationPO t) {
      // Single-object insert; it returns the row id, or -1 when ignored, from
      // `insertConversation`.
      return this.insertConversation((ConversationPO)t);
   }

   @Override
   public List<Long> insert(List<ConversationPO> list) {
      // All elements are inserted inside one transaction, so a thrown error leaves none of them
      // stored.
      this.database.beginTransaction();

      List rowIds;
      try {
         // Returns one row id per element, in list order. An element skipped by `OR IGNORE` gets
         // -1 at its position, e.g. [5, -1, 6].
         rowIds = this.insertAdapter.insertAndReturnIdsList(list);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

      return rowIds;
   }

   @Override
   public List<ConversationPO> listALLConversation() {
      // Reads every row with no ORDER BY, so the list order is whatever order SQLite returns; an
      // empty table yields an empty list, not null.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from conversation", 0);
      Cursor _cursor = this.database.query(_statement);

      ArrayList conversations;
      try {
         // Column positions are looked up once before the loop. `getColumnIndexOrThrow` throws if
         // the table lacks any of these columns.
         int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
         int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
         int _cursorIndexOfNickName = _cursor.getColumnIndexOrThrow("nickName");
         int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
         int _cursorIndexOfDraft = _cursor.getColumnIndexOrThrow("draft");
         int _cursorIndexOfIsPin = _cursor.getColumnIndexOrThrow("isPin");
         int _cursorIndexOfRemindType = _cursor.getColumnIndexOrThrow("remindType");
         int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
         int _cursorIndexOfLastLocalId = _cursor.getColumnIndexOrThrow("lastLocalId");
         int _cursorIndexOfLastMsgId = _cursor.getColumnIndexOrThrow("lastMsgId");
         int _cursorIndexOfLastReadLocalId = _cursor.getColumnIndexOrThrow("lastReadLocalId");
         int _cursorIndexOfLastReadMsgId = _cursor.getColumnIndexOrThrow("lastReadMsgId");
         int _cursorIndexOfDisplayTime = _cursor.getColumnIndexOrThrow("displayTime");
         int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
         int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
         int _cursorIndexOfLastMessageStatus = _cursor.getColumnIndexOrThrow("lastMessageStatus");
         int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
         // Sized from the row count so the list does not grow while rows are added.
         ArrayList _result = new ArrayList(_cursor.getCount());

         while(_cursor.moveToNext()) {
            ConversationPO _item = new ConversationPO();
            Long _tmp;
            // `getLong` cannot express NULL, so `isNull` is checked first to keep a NULL id as a
            // null `Long`.
            if (_cursor.isNull(_cursorIndexOfId)) {
               _tmp = null;
            } else {
               _tmp = _cursor.getLong(_cursorIndexOfId);
            }

            _item.setId(_tmp);
            // String columns are copied straight from `getString`; only the id gets an explicit
            // NULL check.
            _item.setUniqueId(_cursor.getString(_cursorIndexOfUniqueId));
            _item.setNickName(_cursor.getString(_cursorIndexOfNickName));
            _item.setLogo(_cursor.getString(_cursorIndexOfLogo));
            _item.setDraft(_cursor.getString(_cursorIndexOfDraft));
            _item.setIsPin(_cursor.getInt(_cursorIndexOfIsPin));
            _item.setRemindType(_cursor.getInt(_cursorIndexOfRemindType));
            _item.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));
            _item.setLastLocalId(_cursor.getLong(_cursorIndexOfLastLocalId));
            _item.setLastMsgId(_cursor.getString(_cursorIndexOfLastMsgId));
            _item.setLastReadLocalId(_cursor.getLong(_cursorIndexOfLastReadLocalId));
            _item.setLastReadMsgId(_cursor.getString(_cursorIndexOfLastReadMsgId));
            _item.setDisplayTime(_cursor.getLong(_cursorIndexOfDisplayTime));
            _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
            _item.setSummary(_cursor.getString(_cursorIndexOfSummary));
            _item.setLastMessageStatus(_cursor.getInt(_cursorIndexOfLastMessageStatus));
            _item.setExt(_cursor.getString(_cursorIndexOfExt));
            _result.add(_item);
         }

         // The list is assigned before `finally` runs, so it is returned only after the cursor has
         // been closed.
         conversations = _result;
      } finally {
         _cursor.close();
         _statement.release();
      }

      return conversations;
   }

   @Override
   public ConversationPO listConvByUniqueId(String uniqueId) {
      // `LIMIT 1` means that when several rows share a `uniqueId`, only one is returned, with no
      // ORDER BY to decide which.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from conversation where uniqueId = ? LIMIT 1", 1);
      // A null argument binds NULL, and `uniqueId = NULL` matches nothing, so a null `uniqueId`
      // always returns null.
      if (uniqueId == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, uniqueId);
      }

      Cursor _cursor = this.database.query(_statement);

      ConversationPO found;
      try {
         int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
         int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
         int _cursorIndexOfNickName = _cursor.getColumnIndexOrThrow("nickName");
         int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
         int _cursorIndexOfDraft = _cursor.getColumnIndexOrThrow("draft");
         int _cursorIndexOfIsPin = _cursor.getColumnIndexOrThrow("isPin");
         int _cursorIndexOfRemindType = _cursor.getColumnIndexOrThrow("remindType");
         int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
         int _cursorIndexOfLastLocalId = _cursor.getColumnIndexOrThrow("lastLocalId");
         int _cursorIndexOfLastMsgId = _cursor.getColumnIndexOrThrow("lastMsgId");
         int _cursorIndexOfLastReadLocalId = _cursor.getColumnIndexOrThrow("lastReadLocalId");
         int _cursorIndexOfLastReadMsgId = _cursor.getColumnIndexOrThrow("lastReadMsgId");
         int _cursorIndexOfDisplayTime = _cursor.getColumnIndexOrThrow("displayTime");
         int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
         int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
         int _cursorIndexOfLastMessageStatus = _cursor.getColumnIndexOrThrow("lastMessageStatus");
         int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
         // `moveToFirst` is false on an empty result, which falls through to the null return
         // below.
         if (_cursor.moveToFirst()) {
            ConversationPO _result = new ConversationPO();
            Long _tmp4;
            if (_cursor.isNull(_cursorIndexOfId)) {
               _tmp4 = null;
            } else {
               _tmp4 = _cursor.getLong(_cursorIndexOfId);
            }

            _result.setId(_tmp4);
            _result.setUniqueId(_cursor.getString(_cursorIndexOfUniqueId));
            _result.setNickName(_cursor.getString(_cursorIndexOfNickName));
            _result.setLogo(_cursor.getString(_cursorIndexOfLogo));
            _result.setDraft(_cursor.getString(_cursorIndexOfDraft));
            _result.setIsPin(_cursor.getInt(_cursorIndexOfIsPin));
            _result.setRemindType(_cursor.getInt(_cursorIndexOfRemindType));
            _result.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));
            _result.setLastLocalId(_cursor.getLong(_cursorIndexOfLastLocalId));
            _result.setLastMsgId(_cursor.getString(_cursorIndexOfLastMsgId));
            _result.setLastReadLocalId(_cursor.getLong(_cursorIndexOfLastReadLocalId));
            _result.setLastReadMsgId(_cursor.getString(_cursorIndexOfLastReadMsgId));
            _result.setDisplayTime(_cursor.getLong(_cursorIndexOfDisplayTime));
            _result.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
            _result.setSummary(_cursor.getString(_cursorIndexOfSummary));
            _result.setLastMessageStatus(_cursor.getInt(_cursorIndexOfLastMessageStatus));
            _result.setExt(_cursor.getString(_cursorIndexOfExt));
            found = _result;
            // Returning from inside `try` still runs the `finally` block, so the cursor is closed
            // before the caller gets the object.
            return found;
         }

         found = null;
      } finally {
         _cursor.close();
         _statement.release();
      }

      return found;
   }

   @Override
   public List<ConversationPO> listConvByUniqueIdList(List<String> uniqueId) {
      StringBuilder _stringBuilder = StringUtil.newStringBuilder();
      _stringBuilder.append("SELECT * from conversation where uniqueId in (");
      // The placeholder count and the bind loop below use `NullSafeOps.safeListSize` and
      // `NullSafeOps.safeListIterator` on the same list. They must agree, or some `?` stays
      // unbound or an index runs past the query's argument count.
      int _inputSize = NullSafeOps.safeListSize(uniqueId);
      // Appends comma-separated placeholders. For ["a", "b"] the SQL becomes `SELECT * from
      // conversation where uniqueId in (?,?)` with 2 arguments; an empty list gives `in ()`, which
      // SQLite accepts and which matches no row.
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      int _argCount = 0;
      _argCount = _argCount + _inputSize;
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _argCount);
      // Bind indexes are 1-based, so the first element goes to parameter 1.
      int _argIndex = 1;
      Iterator iterator = NullSafeOps.safeListIterator(uniqueId);

      while(iterator.hasNext()) {
         String _item = (String)iterator.next();
         // A null element binds NULL, which never equals a stored `uniqueId`, so it contributes no
         // row.
         if (_item == null) {
            _statement.bindNull(_argIndex);
         } else {
            _statement.bindString(_argIndex, _item);
         }

         ++_argIndex;
      }

      Cursor _cursor = this.database.query(_statement);

      ArrayList conversations;
      try {
         int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
         int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
         int _cursorIndexOfNickName = _cursor.getColumnIndexOrThrow("nickName");
         int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
         int _cursorIndexOfDraft = _cursor.getColumnIndexOrThrow("draft");
         int _cursorIndexOfIsPin = _cursor.getColumnIndexOrThrow("isPin");
         int _cursorIndexOfRemindType = _cursor.getColumnIndexOrThrow("remindType");
         int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
         int _cursorIndexOfLastLocalId = _cursor.getColumnIndexOrThrow("lastLocalId");
         int _cursorIndexOfLastMsgId = _cursor.getColumnIndexOrThrow("lastMsgId");
         int _cursorIndexOfLastReadLocalId = _cursor.getColumnIndexOrThrow("lastReadLocalId");
         int _cursorIndexOfLastReadMsgId = _cursor.getColumnIndexOrThrow("lastReadMsgId");
         int _cursorIndexOfDisplayTime = _cursor.getColumnIndexOrThrow("displayTime");
         int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
         int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
         int _cursorIndexOfLastMessageStatus = _cursor.getColumnIndexOrThrow("lastMessageStatus");
         int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
         // Rows come back in SQLite order, not input order. A `uniqueId` repeated in the input
         // still yields each matching row only once, because IN is a membership test.
         ArrayList _result = new ArrayList(_cursor.getCount());

         while(_cursor.moveToNext()) {
            ConversationPO _item1 = new ConversationPO();
            Long _tmp;
            if (_cursor.isNull(_cursorIndexOfId)) {
               _tmp = null;
            } else {
               _tmp = _cursor.getLong(_cursorIndexOfId);
            }

            _item1.setId(_tmp);
            _item1.setUniqueId(_cursor.getString(_cursorIndexOfUniqueId));
            _item1.setNickName(_cursor.getString(_cursorIndexOfNickName));
            _item1.setLogo(_cursor.getString(_cursorIndexOfLogo));
            _item1.setDraft(_cursor.getString(_cursorIndexOfDraft));
            _item1.setIsPin(_cursor.getInt(_cursorIndexOfIsPin));
            _item1.setRemindType(_cursor.getInt(_cursorIndexOfRemindType));
            _item1.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));
            _item1.setLastLocalId(_cursor.getLong(_cursorIndexOfLastLocalId));
            _item1.setLastMsgId(_cursor.getString(_cursorIndexOfLastMsgId));
            _item1.setLastReadLocalId(_cursor.getLong(_cursorIndexOfLastReadLocalId));
            _item1.setLastReadMsgId(_cursor.getString(_cursorIndexOfLastReadMsgId));
            _item1.setDisplayTime(_cursor.getLong(_cursorIndexOfDisplayTime));
            _item1.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
            _item1.setSummary(_cursor.getString(_cursorIndexOfSummary));
            _item1.setLastMessageStatus(_cursor.getInt(_cursorIndexOfLastMessageStatus));
            _item1.setExt(_cursor.getString(_cursorIndexOfExt));
            _result.add(_item1);
         }

         conversations = _result;
      } finally {
         _cursor.close();
         _statement.release();
      }

      return conversations;
   }

   @Override
   public int update(ConversationPO t) {
      // Single-object update; the transaction and the row count come from `updateConversation`.
      return this.updateConversation((ConversationPO)t);
   }

   @Override
   public int update(List<ConversationPO> list) {
      // Bulk update in one transaction. An `OR ABORT` constraint failure on any element throws,
      // and `endTransaction` then rolls back the earlier updates too.
      int _total = 0;
      this.database.beginTransaction();

      int result;
      try {
         // Each element updates the row with its own id; the total counts only the rows actually
         // matched. For example, ids {3, null} gives 1 + 0 = 1.
         _total += this.updateAdapter.handleMultiple(list);
         this.database.setTransactionSuccessful();
         result = _total;
      } finally {
         this.database.endTransaction();
      }

      return result;
   }

   @Override
   public void upsert(ConversationPO t) {
      // Forwards to `upsertConversation`, which adds the transaction around `super.upsert`.
      this.upsertConversation((ConversationPO)t);
   }

   @Override
   public void upsert(List<ConversationPO> list) {
      // Wraps the superclass list upsert in one transaction, so the whole batch commits or rolls
      // back as a unit.
      this.database.beginTransaction();

      try {
         super.upsert(list);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }
}
