/*
 * Maps MessagePO objects to rows of the message table through Room's SQLite layer. Writes go
 * through three adapter objects built once in the constructor, each pairing a fixed SQL statement
 * with a binder that copies MessagePO getters into numbered placeholders, plus one shared delete
 * statement keyed by a conversation id. Every write method runs its work between beginTransaction
 * and endTransaction, marking success only after the work returns, so an exception rolls the write
 * back. Reads acquire a pooled RoomSQLiteQuery, bind arguments, query the shared database, turn
 * each cursor row into a MessagePO or a single value, and close the cursor and release the query
 * in finally. Conversation filters match one uniqueId against either fromUniqueId or toUniqueId,
 * binding the same value twice.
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
import com.valdanor.pinduoduo.datasdk.dbOrm.po.MessagePO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the abstract queries and writes of IMessageDao; the two upsert methods hand the
 * actual work to the superclass and only add a transaction around it, so their insert-or-update
 * logic lives in IMessageDao.
 */
public class MessageDaoImpl extends IMessageDao {
  /**
   * Shared by every adapter, statement and query here; each beginTransaction on it is paired with
   * an endTransaction in a finally block, and reads run through its query method outside any
   * transaction.
   */
  private final RoomDatabase database;

  /**
   * Holds the INSERT OR IGNORE statement; used by insertMessage and insert(List), and Room reuses
   * its compiled statement across calls.
   */
  private final EntityInsertionAdapter insertAdapter;

  /**
   * Holds the delete-by-id statement; used by deleteMessage and delete(List), and matches rows on
   * the id column only, so the other fields of the passed object are ignored.
   */
  private final EntityDeletionOrUpdateAdapter deleteAdapter;

  /**
   * Holds the full-row update statement keyed on id; used by updateMessage and update(List), and
   * every column is overwritten, so a MessagePO with a field left null writes NULL into that
   * column.
   */
  private final EntityDeletionOrUpdateAdapter updateAdapter;

  /**
   * One compiled delete statement reused across calls to deleteAllMessageByUniqueId; each acquire
   * there must be matched by a release, which that method does in finally.
   */
  private final SharedSQLiteStatement deleteByUniqueIdQuery;

  public MessageDaoImpl(final RoomDatabase database) {
    this.database = database;
    // With OR IGNORE, a row that breaks a uniqueness or key constraint is skipped instead of
    // raising an error, and insertAndReturnId then reports -1 rather than a row id.
    this.insertAdapter = new EntityInsertionAdapter(database) {
      @Override
      public String createQuery() {
        // The column list order here fixes the meaning of placeholders 1 to 11; bindInsert must
        // bind in exactly this order, or values land in the wrong columns without any error when
        // the types still fit.
        return "INSERT OR IGNORE INTO `message`(`id`,`msgId`,`clientMsgId`,`type`,`fromUniqueId`,`toUniqueId`,`time`,`status`,`info`,`summary`,`ext`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Object entity) {
        bindInsert(statement, (MessagePO) entity);
      }

      // Copies one MessagePO into placeholders 1 to 11; each reference-typed field gets bindNull
      // when absent so SQL NULL is stored rather than a string such as "null".
      public void bindInsert(SupportSQLiteStatement statement, MessagePO value) {
        // A null id is bound as SQL NULL; a present id is unboxed through UnboxGuard before
        // binding as a 64-bit integer.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, UnboxGuard.unboxLong(value.getId()));
        }
        if (value.getMsgId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getMsgId());
        }
        if (value.getClientMsgId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getClientMsgId());
        }
        // type, time and status are bound with bindLong and no null check, unlike the string
        // fields, so the binder treats them as always having a numeric value.
        statement.bindLong(4, value.getType());
        if (value.getFromUniqueId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getFromUniqueId());
        }
        if (value.getToUniqueId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getToUniqueId());
        }
        statement.bindLong(7, value.getTime());
        statement.bindLong(8, value.getStatus());
        if (value.getInfo() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getInfo());
        }
        if (value.getSummary() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getSummary());
        }
        if (value.getExt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getExt());
        }
      }
    };
    // Deletes by id alone; a MessagePO whose id is null binds NULL, and `id = NULL` is never true
    // in SQL, so such an entity deletes nothing and counts as 0.
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `message` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Object entity) {
        // Same cast as the insert binder: only MessagePO entities can be passed to this adapter.
        bindDelete(statement, (MessagePO) entity);
      }

      public void bindDelete(SupportSQLiteStatement statement, MessagePO value) {
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, UnboxGuard.unboxLong(value.getId()));
        }
      }
    };
    // OR ABORT makes a constraint violation stop this statement and throw; because the calling
    // method never reaches setTransactionSuccessful, endTransaction then rolls back the whole
    // transaction, including earlier rows in a list update.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
      @Override
      public String createQuery() {
        // Twelve placeholders: 1 to 11 follow the SET column order and 12 is the WHERE key, so the
        // row is found by the object's current id and id is rewritten to that same value.
        return "UPDATE OR ABORT `message` SET `id` = ?,`msgId` = ?,`clientMsgId` = ?,`type` = ?,`fromUniqueId` = ?,`toUniqueId` = ?,`time` = ?,`status` = ?,`info` = ?,`summary` = ?,`ext` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Object entity) {
        bindUpdate(statement, (MessagePO) entity);
      }

      // Binds the same eleven fields in the same order as bindInsert, then the id once more for
      // the WHERE clause; the two id bindings must stay equal in meaning or the update would
      // target one row and rename it.
      public void bindUpdate(SupportSQLiteStatement statement, MessagePO value) {
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, UnboxGuard.unboxLong(value.getId()));
        }
        if (value.getMsgId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getMsgId());
        }
        if (value.getClientMsgId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getClientMsgId());
        }
        statement.bindLong(4, value.getType());
        if (value.getFromUniqueId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getFromUniqueId());
        }
        if (value.getToUniqueId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getToUniqueId());
        }
        statement.bindLong(7, value.getTime());
        statement.bindLong(8, value.getStatus());
        if (value.getInfo() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getInfo());
        }
        if (value.getSummary() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getSummary());
        }
        if (value.getExt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getExt());
        }
        // WHERE clause key
        if (value.getId() == null) {
          // With a null id the WHERE clause compares to NULL and matches no row, so handle reports
          // 0 and nothing changes.
          statement.bindNull(12);
        } else {
          statement.bindLong(12, UnboxGuard.unboxLong(value.getId()));
        }
      }
    };
    // Removes every row the given uniqueId sent or received; the statement has two placeholders,
    // both filled with that same id by deleteAllMessageByUniqueId.
    this.deleteByUniqueIdQuery = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM  message where fromUniqueId = ? OR toUniqueId = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts one message in its own transaction and returns the new row id; when OR IGNORE skips
   * the row the result is -1, so callers must not treat the return as always valid.
   */
  public long insertMessage(final MessagePO message) {
    database.beginTransaction();
    try {
      long _result = insertAdapter.insertAndReturnId(message);
      // Reached only if the insert returned normally; if it threw, this step is skipped and the
      // finally block ends the transaction without committing.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      // Commits when the transaction was marked successful and rolls back otherwise; running it in
      // finally keeps the database from being left inside an open transaction on any exit path.
      database.endTransaction();
    }
  }

  /**
   * Deletes the row whose id equals the message's id and returns how many rows went, 0 when none
   * matched or the id was null.
   */
  public int deleteMessage(final MessagePO message) {
    int _total = 0;
    database.beginTransaction();
    try {
      // _total starts at 0, so the returned value is exactly the count reported by the adapter for
      // this single entity.
      _total +=deleteAdapter.handle(message);
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Overwrites the row with the message's id and returns the number of rows changed; 0 means no
   * row had that id, and no insert happens in that case.
   */
  public int updateMessage(final MessagePO message) {
    int _total = 0;
    database.beginTransaction();
    try {
      _total +=updateAdapter.handle(message);
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public long countAll() {
    final String _sql = "SELECT COUNT(*) from message";
    // Takes a query object from Room's pool sized for zero arguments; it must be released after
    // the cursor is done, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool, and both happen even
      // when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the superclass upsert inside one transaction, so every write it performs commits together
   * or, on an exception, is rolled back together.
   */
  public void upsertMessage(final MessagePO toUpdateMessage) {
    database.beginTransaction();
    try {
      super.upsert(toUpdateMessage);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int delete(final MessagePO message) {
    return deleteMessage(message);
  }

  @Override
  public int delete(final List<MessagePO> messageList) {
    int _total = 0;
    database.beginTransaction();
    try {
      _total +=deleteAdapter.handleMultiple(messageList);
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int deleteAllMessageByUniqueId(final String uniqueId) {
    // The shared statement is acquired before the transaction begins and released in the finally
    // block, after endTransaction, so it returns to the shared slot on every exit path.
    final SupportSQLiteStatement _stmt = deleteByUniqueIdQuery.acquire();
    int _total = 0;
    database.beginTransaction();
    try {
      // The same value fills both placeholders because the SQL tests fromUniqueId and toUniqueId
      // separately.
      if (uniqueId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, uniqueId);
      }
      if (uniqueId == null) {
        _stmt.bindNull(2);
      } else {
        _stmt.bindString(2, uniqueId);
      }
      // executeUpdateDelete returns the number of rows the DELETE removed, which becomes the
      // method's result.
      _total = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
      deleteByUniqueIdQuery.release(_stmt);
    }
  }

  @Override
  public List<MessagePO> findAllMessages() {
    final String _sql = "SELECT * FROM message";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop, and reused for every row;
      // getColumnIndexOrThrow throws if a column is missing from the result.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      // getCount is used only as the initial capacity; the list is filled row by row below.
      final List<MessagePO> _result = new ArrayList<MessagePO>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext both advances and reports whether a
      // row exists; an empty table yields an empty list, not null.
      while(_cursor.moveToNext()) {
        final MessagePO _item;
        _item = new MessagePO();
        final Long _tmpId;
        // Only id is tested with isNull, so a NULL id stays null in the object instead of turning
        // into a number; string columns come back null from getString when NULL.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _item.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _item.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _item.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _item.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _item.setTime(_cursor.getLong(_cursorIndexOfTime));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _item.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _item.setExt(_cursor.getString(_cursorIndexOfExt));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getConvMinMsgId(final String uniqueId) {
    final String _sql = "SELECT min(msgId) from message where fromUniqueId = ? OR toUniqueId = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (uniqueId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, uniqueId);
    }
    if (uniqueId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, uniqueId);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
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
  public long getMinId() {
    final String _sql = "SELECT min(id) from message ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessagePO> getNotFromMeMessageAfterMsgId(final String uniqueId, final String myUniqueId,
      final String msgId, final int limit) {
    // `fromUniqueId != ?` is not true when either side is NULL, so rows with a NULL sender are
    // also dropped, and a null myUniqueId or null msgId makes the result empty.
    final String _sql = "SELECT * from message where   msgId > ? AND (fromUniqueId = ? OR toUniqueId = ?) AND fromUniqueId != ?  order by  msgId ASC  LIMIT ? ";
    // Five placeholders in SQL order: msgId, uniqueId twice for the OR, myUniqueId, then the
    // limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    if (msgId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, msgId);
    }
    if (uniqueId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, uniqueId);
    }
    if (uniqueId == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, uniqueId);
    }
    if (myUniqueId == null) {
      _statement.bindNull(4);
    } else {
      _statement.bindString(4, myUniqueId);
    }
    // The limit is bound as a number; 0 returns no rows, and SQLite treats a negative LIMIT as no
    // upper bound, so -1 returns every match.
    _statement.bindLong(5, limit);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      final List<MessagePO> _result = new ArrayList<MessagePO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessagePO _item;
        _item = new MessagePO();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _item.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _item.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _item.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _item.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _item.setTime(_cursor.getLong(_cursorIndexOfTime));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _item.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _item.setExt(_cursor.getString(_cursorIndexOfExt));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(final MessagePO message) {
    return insertMessage(message);
  }

  @Override
  public List<Long> insert(final List<MessagePO> messageList) {
    database.beginTransaction();
    try {
      List<Long> _result = insertAdapter.insertAndReturnIdsList(messageList);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public MessagePO listLastMessageByUniqueId(final String uniqueId) {
    final String _sql = "SELECT * from message where fromUniqueId = ? OR toUniqueId = ? order by ID DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (uniqueId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, uniqueId);
    }
    if (uniqueId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, uniqueId);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      final MessagePO _result;
      // LIMIT 1 leaves at most one row; when there is none the method returns null rather than an
      // empty object.
      if(_cursor.moveToFirst()) {
        _result = new MessagePO();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        _result.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _result.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _result.setType(_cursor.getInt(_cursorIndexOfType));
        _result.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _result.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _result.setTime(_cursor.getLong(_cursorIndexOfTime));
        _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _result.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _result.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _result.setExt(_cursor.getString(_cursorIndexOfExt));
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
  public List<MessagePO> listMessageAfterId(final long id, final String uniqueId, final int limit) {
    final String _sql = "SELECT * from message where  ID > ? AND (fromUniqueId = ? OR toUniqueId = ? )  order by ID ASC LIMIT ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    // id is a primitive long, so unlike the string arguments it has no null case.
    _statement.bindLong(1, id);
    if (uniqueId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, uniqueId);
    }
    if (uniqueId == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, uniqueId);
    }
    _statement.bindLong(4, limit);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      final List<MessagePO> _result = new ArrayList<MessagePO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessagePO _item;
        _item = new MessagePO();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _item.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _item.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _item.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _item.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _item.setTime(_cursor.getLong(_cursorIndexOfTime));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _item.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _item.setExt(_cursor.getString(_cursorIndexOfExt));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessagePO> listMessageAfterMsgId(final String msgId, final String uniqueId,
      final int limit) {
    final String _sql = "SELECT * from message where  msgId > ? AND ( fromUniqueId = ? OR toUniqueId = ? )  order by msgId ASC LIMIT ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    if (msgId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, msgId);
    }
    if (uniqueId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, uniqueId);
    }
    if (uniqueId == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, uniqueId);
    }
    _statement.bindLong(4, limit);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      final List<MessagePO> _result = new ArrayList<MessagePO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessagePO _item;
        _item = new MessagePO();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _item.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _item.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _item.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _item.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _item.setTime(_cursor.getLong(_cursorIndexOfTime));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _item.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _item.setExt(_cursor.getString(_cursorIndexOfExt));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessagePO> listMessageBeforeId(final long id, final String uniqueId, final int limit) {
    final String _sql = "SELECT * from message where  ID < ? AND (fromUniqueId = ? OR toUniqueId = ? )  order by ID DESC LIMIT ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindLong(1, id);
    if (uniqueId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, uniqueId);
    }
    if (uniqueId == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, uniqueId);
    }
    _statement.bindLong(4, limit);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      final List<MessagePO> _result = new ArrayList<MessagePO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessagePO _item;
        _item = new MessagePO();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _item.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _item.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _item.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _item.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _item.setTime(_cursor.getLong(_cursorIndexOfTime));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _item.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _item.setExt(_cursor.getString(_cursorIndexOfExt));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessagePO> listMessageBeforeMsgId(final String msgId, final String uniqueId,
      final int limit) {
    final String _sql = "SELECT * from message where  msgId < ? AND (fromUniqueId = ? OR toUniqueId = ? )  order by msgId DESC LIMIT ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    if (msgId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, msgId);
    }
    if (uniqueId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, uniqueId);
    }
    if (uniqueId == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, uniqueId);
    }
    _statement.bindLong(4, limit);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      final List<MessagePO> _result = new ArrayList<MessagePO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessagePO _item;
        _item = new MessagePO();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _item.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _item.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _item.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _item.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _item.setTime(_cursor.getLong(_cursorIndexOfTime));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _item.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _item.setExt(_cursor.getString(_cursorIndexOfExt));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessagePO> listMessageByClientIdList(final List<String> clientIdList) {
    // builds "in (?,?,...)" with one placeholder per list entry
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from message where clientMsgId in (");
    // This count decides both the number of placeholders and the argument count given to acquire;
    // when it is 0 the SQL ends in "in ()", which SQLite accepts as a list that matches nothing.
    final int _inputSize = NullSafeOps.safeListSize(clientIdList);
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // No fixed arguments precede the list, so the argument count is exactly the list size.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // The iterator must yield exactly as many items as the count used for the placeholders,
    // because each item is bound to the next index starting at 1.
    final Iterator _iterator = NullSafeOps.safeListIterator(clientIdList);
    while (_iterator.hasNext()) {
      final String _item = (String) _iterator.next();
      // A null entry is bound as NULL, which never satisfies IN, so it adds no rows.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The SQL has no ORDER BY, so rows do not follow the input order; ids with no row are simply
    // absent, and a repeated id does not repeat its row.
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      final List<MessagePO> _result = new ArrayList<MessagePO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessagePO _item_1;
        _item_1 = new MessagePO();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item_1.setId(_tmpId);
        _item_1.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _item_1.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _item_1.setType(_cursor.getInt(_cursorIndexOfType));
        _item_1.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _item_1.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _item_1.setTime(_cursor.getLong(_cursorIndexOfTime));
        _item_1.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item_1.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _item_1.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _item_1.setExt(_cursor.getString(_cursorIndexOfExt));
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MessagePO listMessageById(final long messageId) {
    final String _sql = "SELECT * from message where id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, messageId);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      final MessagePO _result;
      if(_cursor.moveToFirst()) {
        _result = new MessagePO();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        _result.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _result.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _result.setType(_cursor.getInt(_cursorIndexOfType));
        _result.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _result.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _result.setTime(_cursor.getLong(_cursorIndexOfTime));
        _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _result.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _result.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _result.setExt(_cursor.getString(_cursorIndexOfExt));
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
  public List<MessagePO> listMessageByIdList(final List<Long> idList) {
    // builds "in (?,?,...)" with one placeholder per list entry
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from message where id in (");
    final int _inputSize = NullSafeOps.safeListSize(idList);
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    final Iterator _iterator = NullSafeOps.safeListIterator(idList);
    while (_iterator.hasNext()) {
      // Each entry is cast to Long; a null entry is bound as NULL and matches nothing, while a
      // present one is unboxed through UnboxGuard before binding.
      final Long _item = (Long) _iterator.next();
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, UnboxGuard.unboxLong(_item));
      }
      _argIndex ++;
    }
    // Result order is not tied to the order of idList, and ids with no row simply produce no
    // entry.
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      final List<MessagePO> _result = new ArrayList<MessagePO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessagePO _item_1;
        _item_1 = new MessagePO();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item_1.setId(_tmpId);
        _item_1.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _item_1.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _item_1.setType(_cursor.getInt(_cursorIndexOfType));
        _item_1.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _item_1.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _item_1.setTime(_cursor.getLong(_cursorIndexOfTime));
        _item_1.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item_1.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _item_1.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _item_1.setExt(_cursor.getString(_cursorIndexOfExt));
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MessagePO listMessageByMsgId(final String msgId) {
    final String _sql = "SELECT * from message where msgId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (msgId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, msgId);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      final MessagePO _result;
      if(_cursor.moveToFirst()) {
        _result = new MessagePO();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        _result.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _result.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _result.setType(_cursor.getInt(_cursorIndexOfType));
        _result.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _result.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _result.setTime(_cursor.getLong(_cursorIndexOfTime));
        _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _result.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _result.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _result.setExt(_cursor.getString(_cursorIndexOfExt));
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
  public List<MessagePO> listMessageByMsgIdList(final List<String> msgIdLIst) {
    // builds "in (?,?,...)" with one placeholder per list entry
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from message where msgId in (");
    final int _inputSize = NullSafeOps.safeListSize(msgIdLIst);
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    final Iterator _iterator = NullSafeOps.safeListIterator(msgIdLIst);
    while (_iterator.hasNext()) {
      final String _item = (String) _iterator.next();
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMsgId = _cursor.getColumnIndexOrThrow("msgId");
      final int _cursorIndexOfClientMsgId = _cursor.getColumnIndexOrThrow("clientMsgId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFromUniqueId = _cursor.getColumnIndexOrThrow("fromUniqueId");
      final int _cursorIndexOfToUniqueId = _cursor.getColumnIndexOrThrow("toUniqueId");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfExt = _cursor.getColumnIndexOrThrow("ext");
      final List<MessagePO> _result = new ArrayList<MessagePO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessagePO _item_1;
        _item_1 = new MessagePO();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item_1.setId(_tmpId);
        _item_1.setMsgId(_cursor.getString(_cursorIndexOfMsgId));
        _item_1.setClientMsgId(_cursor.getString(_cursorIndexOfClientMsgId));
        _item_1.setType(_cursor.getInt(_cursorIndexOfType));
        _item_1.setFromUniqueId(_cursor.getString(_cursorIndexOfFromUniqueId));
        _item_1.setToUniqueId(_cursor.getString(_cursorIndexOfToUniqueId));
        _item_1.setTime(_cursor.getLong(_cursorIndexOfTime));
        _item_1.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item_1.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _item_1.setSummary(_cursor.getString(_cursorIndexOfSummary));
        _item_1.setExt(_cursor.getString(_cursorIndexOfExt));
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int update(final MessagePO message) {
    return updateMessage(message);
  }

  @Override
  public int update(final List<MessagePO> messageList) {
    int _total = 0;
    database.beginTransaction();
    try {
      _total +=updateAdapter.handleMultiple(messageList);
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void upsert(final MessagePO toUpdateMessage) {
    upsertMessage(toUpdateMessage);
  }

  @Override
  public void upsert(final List<MessagePO> messageList) {
    database.beginTransaction();
    try {
      super.upsert(messageList);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }
}
