/*
 * Creates, checks and opens the SQLite schema for a chat store of six tables (message,
 * conversation, temp_message, msgGroup, groupMember, userinfo) and hands out one DAO per table.
 * createOpenHelper gives Room's open helper a delegate: createAllTables builds a new file,
 * validateMigration compares each table with the expected columns and indexes after a migration,
 * and onOpen sets the opened database on the base class before any registered callback runs. Each
 * DAO accessor passes this instance to its DAO, builds it on first use and caches it in a volatile
 * field behind double-checked locking. clearAllTables empties all six tables in one transaction,
 * then checkpoints and vacuums the file.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.room;

import android.arch.persistence.room.RoomOpenHelper;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.GroupDaoImpl;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.GroupMemberDaoImpl;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.IConversationDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.IGroupDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.IGroupMemberDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.IMessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.ITempMessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.IUserInfoDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.MessageDaoImpl;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.RoomConversationDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.TempMessageDaoImpl;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.UserInfoDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete database for ChatDatabase. All six table names appear identically in clearAllTables,
 * the invalidation tracker, dropAllTables, createAllTables and validateMigration, so adding or
 * renaming a table means changing every one of those places together.
 */
public class ChatDatabase_Impl extends ChatDatabase {
  /**
   * Each of the six cache fields starts null and is set at most once, inside the matching
   * accessor's lock. It is volatile so that a thread reading it non-null on the unlocked fast path
   * also sees the fully built DAO.
   */
  private volatile IMessageDao cachedMessageDao;
  private volatile IConversationDao cachedConversationDao;
  private volatile ITempMessageDao cachedTempMessageDao;
  private volatile IGroupDao cachedGroupDao;
  private volatile IGroupMemberDao cachedGroupMemberDao;
  private volatile IUserInfoDao cachedUserInfoDao;

  /**
   * Deletes every row of all six tables but keeps the schema, the indexes and the
   * room_master_table row.
   */
  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread, as Room does for blocking work, so callers must run this
    // on a background thread.
    super.assertNotMainThread();
    // Writes go straight to the raw handle, while the transaction is opened through the base class
    // so that Room's own transaction bookkeeping stays consistent.
    final android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes run in one transaction, so either every table is emptied or, if any
      // statement throws, none is.
      super.beginTransaction();
      // DELETE does not reset AUTOINCREMENT counters, so after a clear the next message id
      // continues from the old highest id. For example, if the largest id was 500, the next insert
      // gets 501, not 1.
      _db.execSQL("DELETE FROM `message`");
      _db.execSQL("DELETE FROM `conversation`");
      _db.execSQL("DELETE FROM `temp_message`");
      _db.execSQL("DELETE FROM `msgGroup`");
      _db.execSQL("DELETE FROM `groupMember`");
      _db.execSQL("DELETE FROM `userinfo`");
      // Without this mark, endTransaction rolls back and every deleted row comes back.
      super.setTransactionSuccessful();
    } finally {
      // The transaction is ended before the checkpoint and VACUUM because SQLite refuses VACUUM
      // inside a transaction. These steps sit in finally, so they also run when a delete threw and
      // the transaction was rolled back.
      super.endTransaction();
      // Flush the WAL and reclaim space once no transaction is open
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // Still true when an outer transaction owned by the caller is open on this handle; in that
      // case VACUUM is skipped and the file keeps its freed pages.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Tells Room which tables to watch, so that writes through any DAO can notify observers of those
   * tables.
   */
  @Override
  protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
    // Names must match the table names used in SQL exactly. A table left out here is never
    // reported as changed to observers.
    return new android.arch.persistence.room.InvalidationTracker(this, "message", "conversation", "temp_message", "msgGroup", "groupMember", "userinfo");
  }

  /**
   * Wires the schema delegate into a SupportSQLiteOpenHelper built by the configured factory. Room
   * calls the delegate's methods as the file is created, migrated or opened.
   */
  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
    // The 2 is the schema version handed to Room. The two strings after the delegate are the
    // identity hash, which must equal the one written into room_master_table in createAllTables,
    // and a legacy hash Room also accepts when it checks an existing file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      // Drops only the six entity tables. room_master_table survives, and createAllTables
      // overwrites its single row afterwards with INSERT OR REPLACE.
      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // IF EXISTS keeps each drop from failing when a table was never created, so this can run
        // on a partial schema.
        _db.execSQL("DROP TABLE IF EXISTS `message`");
        _db.execSQL("DROP TABLE IF EXISTS `conversation`");
        _db.execSQL("DROP TABLE IF EXISTS `temp_message`");
        _db.execSQL("DROP TABLE IF EXISTS `msgGroup`");
        _db.execSQL("DROP TABLE IF EXISTS `groupMember`");
        _db.execSQL("DROP TABLE IF EXISTS `userinfo`");
      }

      // Runs when the database file is new. Tables use IF NOT EXISTS, but the CREATE INDEX
      // statements do not, so running this a second time on the same file would fail on the first
      // existing index.
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // `id` is an AUTOINCREMENT primary key, so SQLite never reuses an id, even after deletes.
        // The NOT NULL columns match the columns declared notNull=true in validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `msgId` TEXT, `clientMsgId` TEXT, `type` INTEGER NOT NULL, `fromUniqueId` TEXT, `toUniqueId` TEXT, `time` INTEGER NOT NULL, `status` INTEGER NOT NULL, `info` TEXT, `summary` TEXT, `ext` TEXT)");
        // Unique indexes on nullable TEXT still allow many rows whose msgId or clientMsgId is
        // NULL, because SQLite treats NULLs as distinct. Only two rows with the same non-null
        // value conflict.
        _db.execSQL("CREATE UNIQUE INDEX `index_message_msgId` ON `message` (`msgId`)");
        _db.execSQL("CREATE UNIQUE INDEX `index_message_clientMsgId` ON `message` (`clientMsgId`)");
        // Non-unique indexes that speed up lookups by sender or receiver; any number of rows may
        // share a value.
        _db.execSQL("CREATE  INDEX `index_message_fromUniqueId` ON `message` (`fromUniqueId`)");
        _db.execSQL("CREATE  INDEX `index_message_toUniqueId` ON `message` (`toUniqueId`)");
        // Only uniqueId carries a unique index here, so each non-null uniqueId maps to at most one
        // conversation row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `conversation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `uniqueId` TEXT, `nickName` TEXT, `logo` TEXT, `draft` TEXT, `isPin` INTEGER NOT NULL, `remindType` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `lastLocalId` INTEGER NOT NULL, `lastMsgId` TEXT, `lastReadLocalId` INTEGER NOT NULL, `lastReadMsgId` TEXT, `displayTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `summary` TEXT, `lastMessageStatus` INTEGER NOT NULL, `ext` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX `index_conversation_uniqueId` ON `conversation` (`uniqueId`)");
        // localId is NOT NULL and unique, so each temp_message row is keyed by a distinct integer
        // localId besides its own id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `temp_message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `localId` INTEGER NOT NULL, `msgId` TEXT, `retryTime` INTEGER NOT NULL, `clientMsgId` TEXT, `type` INTEGER NOT NULL, `fromUniqueId` TEXT, `toUniqueId` TEXT, `time` INTEGER NOT NULL, `status` INTEGER NOT NULL, `info` TEXT, `summary` TEXT, `ext` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX `index_temp_message_localId` ON `temp_message` (`localId`)");
        // groupId is unique, so one row per non-null groupId. Member data lives in the TEXT column
        // groupMembers and is not linked to the groupMember table by any foreign key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `msgGroup` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `groupId` TEXT, `groupName` TEXT, `avatar` TEXT, `groupMembers` TEXT, `ownerId` TEXT, `modifyTime` INTEGER NOT NULL, `pingYin` TEXT, `groupExt` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX `index_msgGroup_groupId` ON `msgGroup` (`groupId`)");
        // Rows here are keyed by the pair (uniqueId, groupId), as the next index enforces.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `groupMember` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `uniqueId` TEXT, `groupId` TEXT, `groupName` TEXT, `userNick` TEXT, `remarkName` TEXT, `avatar` TEXT, `groupRole` TEXT, `modifyTime` INTEGER NOT NULL, `pingYin` TEXT, `groupExt` TEXT)");
        // The composite unique index lets one uniqueId appear in many groups but only once per
        // group. For example, (u1, g1) and (u1, g2) may coexist, while a second (u1, g1)
        // conflicts.
        _db.execSQL("CREATE UNIQUE INDEX `index_groupMember_uniqueId_groupId` ON `groupMember` (`uniqueId`, `groupId`)");
        // A separate groupId index is needed because the composite index leads with uniqueId and
        // cannot serve a lookup by groupId alone.
        _db.execSQL("CREATE  INDEX `index_groupMember_groupId` ON `groupMember` (`groupId`)");
        // At most one userinfo row per non-null uniqueId, enforced by the index below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `userinfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `uniqueId` TEXT, `nickname` TEXT, `remarkName` TEXT, `avatar` TEXT, `userExt` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX `index_userinfo_uniqueId` ON `userinfo` (`uniqueId`)");
        // Room's bookkeeping table; it holds one row whose identity_hash Room compares with the
        // hash given to the open helper on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must match the first string passed to RoomOpenHelper. If the two differ, Room
        // treats the file as having an unknown schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"4aa307dfcbc06ad07169fdff4545178b\")");
      }

      // Runs on every open, after any creation or migration.
      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Sets the opened handle on the base class first, so base methods that use mDatabase see
        // it before any callback runs.
        ChatDatabase_Impl.this.mDatabase = _db;
        // The tracker needs the open database to set up its change tracking, so this must come
        // before the user callbacks, which may already issue queries.
        ChatDatabase_Impl.this.internalInitInvalidationTracker(_db);
        // mCallbacks is null when no callbacks were registered. Otherwise each callback gets
        // onOpen in list order.
        if (ChatDatabase_Impl.this.mCallbacks != null) {
          int _size = NullSafeOps.safeListSize(ChatDatabase_Impl.this.mCallbacks);
          for (int _i = 0; _i < _size; _i++) {
            ((android.arch.persistence.room.RoomDatabase.Callback) NullSafeOps.safeListGet(ChatDatabase_Impl.this.mCallbacks, _i)).onOpen(_db);
          }
        }
      }

      // Runs only when the file is first created, after createAllTables, and forwards onCreate to
      // each registered callback in list order.
      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        if (ChatDatabase_Impl.this.mCallbacks != null) {
          int _size = NullSafeOps.safeListSize(ChatDatabase_Impl.this.mCallbacks);
          for (int _i = 0; _i < _size; _i++) {
            ((android.arch.persistence.room.RoomDatabase.Callback) NullSafeOps.safeListGet(ChatDatabase_Impl.this.mCallbacks, _i)).onCreate(_db);
          }
        }
      }

      // Room calls this after running migrations. Each table's expected shape is compared with
      // what is actually in the file, and the first mismatch throws IllegalStateException naming
      // the table with both descriptions.
      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // The capacity 11 equals the number of message columns; it only sizes the map and has no
        // effect on the comparison.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsMessage = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(11);
        // Column arguments are name, declared type, notNull and primary key position. For example,
        // id is ("INTEGER", false, 1), the sole primary key column. type is ("INTEGER", true, 0),
        // a NOT NULL column outside the key.
        NullSafeOps.safeHashMapPut(_columnsMessage, "id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", false, 1));
        NullSafeOps.safeHashMapPut(_columnsMessage, "msgId", new android.arch.persistence.room.util.TableInfo.Column("msgId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsMessage, "clientMsgId", new android.arch.persistence.room.util.TableInfo.Column("clientMsgId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsMessage, "type", new android.arch.persistence.room.util.TableInfo.Column("type", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsMessage, "fromUniqueId", new android.arch.persistence.room.util.TableInfo.Column("fromUniqueId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsMessage, "toUniqueId", new android.arch.persistence.room.util.TableInfo.Column("toUniqueId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsMessage, "time", new android.arch.persistence.room.util.TableInfo.Column("time", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsMessage, "status", new android.arch.persistence.room.util.TableInfo.Column("status", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsMessage, "info", new android.arch.persistence.room.util.TableInfo.Column("info", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsMessage, "summary", new android.arch.persistence.room.util.TableInfo.Column("summary", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsMessage, "ext", new android.arch.persistence.room.util.TableInfo.Column("ext", "TEXT", false, 0));
        // No table declares foreign keys, so every expected foreign key set is empty and any
        // foreign key a migration adds makes validation fail.
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        // Index arguments are name, unique flag and ordered column list. A migration that makes
        // msgId's index non-unique or renames it fails the comparison.
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesMessage = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(4);
        _indicesMessage.add(new android.arch.persistence.room.util.TableInfo.Index("index_message_msgId", true, Arrays.asList("msgId")));
        _indicesMessage.add(new android.arch.persistence.room.util.TableInfo.Index("index_message_clientMsgId", true, Arrays.asList("clientMsgId")));
        _indicesMessage.add(new android.arch.persistence.room.util.TableInfo.Index("index_message_fromUniqueId", false, Arrays.asList("fromUniqueId")));
        _indicesMessage.add(new android.arch.persistence.room.util.TableInfo.Index("index_message_toUniqueId", false, Arrays.asList("toUniqueId")));
        // The expected description is built entirely in code; the comparison below needs it to
        // match the file in columns, foreign keys and indices.
        final android.arch.persistence.room.util.TableInfo _infoMessage = new android.arch.persistence.room.util.TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        // Reads the live schema of the message table from the database file.
        final android.arch.persistence.room.util.TableInfo _existingMessage = android.arch.persistence.room.util.TableInfo.read(_db, "message");
        // A mismatch throws instead of opening a wrongly shaped database. For example, a migration
        // that adds time as a nullable column gives notNull=false against the expected true and
        // ends up here.
        if (!_infoMessage.equals(_existingMessage)) {
          throw new IllegalStateException("Migration didn't properly handle message(com.valdanor.pinduoduo.datasdk.dbOrm.po.MessagePO).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        // Conversation has 17 columns. Its INTEGER counters and flags are NOT NULL, while every
        // TEXT column may be null.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsConversation = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(17);
        NullSafeOps.safeHashMapPut(_columnsConversation, "id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", false, 1));
        NullSafeOps.safeHashMapPut(_columnsConversation, "uniqueId", new android.arch.persistence.room.util.TableInfo.Column("uniqueId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "nickName", new android.arch.persistence.room.util.TableInfo.Column("nickName", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "logo", new android.arch.persistence.room.util.TableInfo.Column("logo", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "draft", new android.arch.persistence.room.util.TableInfo.Column("draft", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "isPin", new android.arch.persistence.room.util.TableInfo.Column("isPin", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "remindType", new android.arch.persistence.room.util.TableInfo.Column("remindType", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "unreadCount", new android.arch.persistence.room.util.TableInfo.Column("unreadCount", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "lastLocalId", new android.arch.persistence.room.util.TableInfo.Column("lastLocalId", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "lastMsgId", new android.arch.persistence.room.util.TableInfo.Column("lastMsgId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "lastReadLocalId", new android.arch.persistence.room.util.TableInfo.Column("lastReadLocalId", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "lastReadMsgId", new android.arch.persistence.room.util.TableInfo.Column("lastReadMsgId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "displayTime", new android.arch.persistence.room.util.TableInfo.Column("displayTime", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "updateTime", new android.arch.persistence.room.util.TableInfo.Column("updateTime", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "summary", new android.arch.persistence.room.util.TableInfo.Column("summary", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "lastMessageStatus", new android.arch.persistence.room.util.TableInfo.Column("lastMessageStatus", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsConversation, "ext", new android.arch.persistence.room.util.TableInfo.Column("ext", "TEXT", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysConversation = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesConversation = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(1);
        // One unique index on uniqueId; a migration that omits it or makes it non-unique makes
        // this table fail validation.
        _indicesConversation.add(new android.arch.persistence.room.util.TableInfo.Index("index_conversation_uniqueId", true, Arrays.asList("uniqueId")));
        final android.arch.persistence.room.util.TableInfo _infoConversation = new android.arch.persistence.room.util.TableInfo("conversation", _columnsConversation, _foreignKeysConversation, _indicesConversation);
        final android.arch.persistence.room.util.TableInfo _existingConversation = android.arch.persistence.room.util.TableInfo.read(_db, "conversation");
        if (!_infoConversation.equals(_existingConversation)) {
          throw new IllegalStateException("Migration didn't properly handle conversation(com.valdanor.pinduoduo.datasdk.dbOrm.po.ConversationPO).\n"
                  + " Expected:\n" + _infoConversation + "\n"
                  + " Found:\n" + _existingConversation);
        }
        // temp_message has 13 columns, the message columns plus localId and retryTime.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsTempMessage = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(13);
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", false, 1));
        // localId is NOT NULL here and must keep its unique index index_temp_message_localId, or
        // this table's check throws.
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "localId", new android.arch.persistence.room.util.TableInfo.Column("localId", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "msgId", new android.arch.persistence.room.util.TableInfo.Column("msgId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "retryTime", new android.arch.persistence.room.util.TableInfo.Column("retryTime", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "clientMsgId", new android.arch.persistence.room.util.TableInfo.Column("clientMsgId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "type", new android.arch.persistence.room.util.TableInfo.Column("type", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "fromUniqueId", new android.arch.persistence.room.util.TableInfo.Column("fromUniqueId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "toUniqueId", new android.arch.persistence.room.util.TableInfo.Column("toUniqueId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "time", new android.arch.persistence.room.util.TableInfo.Column("time", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "status", new android.arch.persistence.room.util.TableInfo.Column("status", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "info", new android.arch.persistence.room.util.TableInfo.Column("info", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "summary", new android.arch.persistence.room.util.TableInfo.Column("summary", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsTempMessage, "ext", new android.arch.persistence.room.util.TableInfo.Column("ext", "TEXT", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysTempMessage = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesTempMessage = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(1);
        _indicesTempMessage.add(new android.arch.persistence.room.util.TableInfo.Index("index_temp_message_localId", true, Arrays.asList("localId")));
        final android.arch.persistence.room.util.TableInfo _infoTempMessage = new android.arch.persistence.room.util.TableInfo("temp_message", _columnsTempMessage, _foreignKeysTempMessage, _indicesTempMessage);
        final android.arch.persistence.room.util.TableInfo _existingTempMessage = android.arch.persistence.room.util.TableInfo.read(_db, "temp_message");
        if (!_infoTempMessage.equals(_existingTempMessage)) {
          throw new IllegalStateException("Migration didn't properly handle temp_message(com.valdanor.pinduoduo.datasdk.dbOrm.po.TempMessagePO).\n"
                  + " Expected:\n" + _infoTempMessage + "\n"
                  + " Found:\n" + _existingTempMessage);
        }
        // The group entity maps to the table msgGroup, so the name read from the file below is
        // msgGroup, not group.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsGroup = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(9);
        NullSafeOps.safeHashMapPut(_columnsGroup, "id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", false, 1));
        NullSafeOps.safeHashMapPut(_columnsGroup, "groupId", new android.arch.persistence.room.util.TableInfo.Column("groupId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroup, "groupName", new android.arch.persistence.room.util.TableInfo.Column("groupName", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroup, "avatar", new android.arch.persistence.room.util.TableInfo.Column("avatar", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroup, "groupMembers", new android.arch.persistence.room.util.TableInfo.Column("groupMembers", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroup, "ownerId", new android.arch.persistence.room.util.TableInfo.Column("ownerId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroup, "modifyTime", new android.arch.persistence.room.util.TableInfo.Column("modifyTime", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsGroup, "pingYin", new android.arch.persistence.room.util.TableInfo.Column("pingYin", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroup, "groupExt", new android.arch.persistence.room.util.TableInfo.Column("groupExt", "TEXT", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysGroup = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesGroup = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(1);
        _indicesGroup.add(new android.arch.persistence.room.util.TableInfo.Index("index_msgGroup_groupId", true, Arrays.asList("groupId")));
        final android.arch.persistence.room.util.TableInfo _infoGroup = new android.arch.persistence.room.util.TableInfo("msgGroup", _columnsGroup, _foreignKeysGroup, _indicesGroup);
        final android.arch.persistence.room.util.TableInfo _existingGroup = android.arch.persistence.room.util.TableInfo.read(_db, "msgGroup");
        if (!_infoGroup.equals(_existingGroup)) {
          throw new IllegalStateException("Migration didn't properly handle msgGroup(com.valdanor.pinduoduo.datasdk.dbOrm.po.GroupPO).\n"
                  + " Expected:\n" + _infoGroup + "\n"
                  + " Found:\n" + _existingGroup);
        }
        // groupMember expects two indexes: the composite unique one and the plain groupId one.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsGroupMember = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(11);
        NullSafeOps.safeHashMapPut(_columnsGroupMember, "id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", false, 1));
        NullSafeOps.safeHashMapPut(_columnsGroupMember, "uniqueId", new android.arch.persistence.room.util.TableInfo.Column("uniqueId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroupMember, "groupId", new android.arch.persistence.room.util.TableInfo.Column("groupId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroupMember, "groupName", new android.arch.persistence.room.util.TableInfo.Column("groupName", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroupMember, "userNick", new android.arch.persistence.room.util.TableInfo.Column("userNick", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroupMember, "remarkName", new android.arch.persistence.room.util.TableInfo.Column("remarkName", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroupMember, "avatar", new android.arch.persistence.room.util.TableInfo.Column("avatar", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroupMember, "groupRole", new android.arch.persistence.room.util.TableInfo.Column("groupRole", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroupMember, "modifyTime", new android.arch.persistence.room.util.TableInfo.Column("modifyTime", "INTEGER", true, 0));
        NullSafeOps.safeHashMapPut(_columnsGroupMember, "pingYin", new android.arch.persistence.room.util.TableInfo.Column("pingYin", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsGroupMember, "groupExt", new android.arch.persistence.room.util.TableInfo.Column("groupExt", "TEXT", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysGroupMember = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesGroupMember = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(2);
        // The column order in the list matters: an index on (groupId, uniqueId) would not equal
        // the expected (uniqueId, groupId) one.
        _indicesGroupMember.add(new android.arch.persistence.room.util.TableInfo.Index("index_groupMember_uniqueId_groupId", true, Arrays.asList("uniqueId", "groupId")));
        _indicesGroupMember.add(new android.arch.persistence.room.util.TableInfo.Index("index_groupMember_groupId", false, Arrays.asList("groupId")));
        final android.arch.persistence.room.util.TableInfo _infoGroupMember = new android.arch.persistence.room.util.TableInfo("groupMember", _columnsGroupMember, _foreignKeysGroupMember, _indicesGroupMember);
        final android.arch.persistence.room.util.TableInfo _existingGroupMember = android.arch.persistence.room.util.TableInfo.read(_db, "groupMember");
        if (!_infoGroupMember.equals(_existingGroupMember)) {
          throw new IllegalStateException("Migration didn't properly handle groupMember(com.valdanor.pinduoduo.datasdk.dbOrm.po.GroupMemberPO).\n"
                  + " Expected:\n" + _infoGroupMember + "\n"
                  + " Found:\n" + _existingGroupMember);
        }
        // userinfo is checked last; reaching the end without a throw means all six tables match
        // and Room opens the database.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsUserInfo = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(6);
        NullSafeOps.safeHashMapPut(_columnsUserInfo, "id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", false, 1));
        NullSafeOps.safeHashMapPut(_columnsUserInfo, "uniqueId", new android.arch.persistence.room.util.TableInfo.Column("uniqueId", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsUserInfo, "nickname", new android.arch.persistence.room.util.TableInfo.Column("nickname", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsUserInfo, "remarkName", new android.arch.persistence.room.util.TableInfo.Column("remarkName", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsUserInfo, "avatar", new android.arch.persistence.room.util.TableInfo.Column("avatar", "TEXT", false, 0));
        NullSafeOps.safeHashMapPut(_columnsUserInfo, "userExt", new android.arch.persistence.room.util.TableInfo.Column("userExt", "TEXT", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysUserInfo = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesUserInfo = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(1);
        _indicesUserInfo.add(new android.arch.persistence.room.util.TableInfo.Index("index_userinfo_uniqueId", true, Arrays.asList("uniqueId")));
        final android.arch.persistence.room.util.TableInfo _infoUserInfo = new android.arch.persistence.room.util.TableInfo("userinfo", _columnsUserInfo, _foreignKeysUserInfo, _indicesUserInfo);
        final android.arch.persistence.room.util.TableInfo _existingUserInfo = android.arch.persistence.room.util.TableInfo.read(_db, "userinfo");
        if (!_infoUserInfo.equals(_existingUserInfo)) {
          throw new IllegalStateException("Migration didn't properly handle userinfo(com.valdanor.pinduoduo.datasdk.dbOrm.po.UserInfoPO).\n"
                  + " Expected:\n" + _infoUserInfo + "\n"
                  + " Found:\n" + _existingUserInfo);
        }
      }
    }, "4aa307dfcbc06ad07169fdff4545178b", "eb05b4f65e540d57beb310d5615e87a5");
    // The configuration name becomes the file name. A null name, as Room passes for an in-memory
    // builder, gives an in-memory database in SQLiteOpenHelper.
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // Whichever helper factory was configured builds the helper, and the returned helper then
    // drives the delegate's create, migrate and open calls.
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Double-checked lazy init: the unlocked read serves later calls without locking, and the locked
   * re-check stops two threads from each building a MessageDaoImpl.
   */
  @Override
  public IMessageDao messageDao() {
    // Reads the volatile field once for the fast path; once it is non-null it never changes.
    if (cachedMessageDao != null) {
      return cachedMessageDao;
    } else {
      // Locks on this database object, the same monitor every DAO accessor uses, so first-time
      // builds of different DAOs also wait on each other.
      synchronized(this) {
        // A second thread that was waiting on the lock finds the field already set here and
        // returns the existing instance.
        if(cachedMessageDao == null) {
          cachedMessageDao = new MessageDaoImpl(this);
        }
        return cachedMessageDao;
      }
    }
  }

  /**
   * The same lazy pattern as messageDao, with RoomConversationDao as the single conversation DAO.
   */
  @Override
  public IConversationDao conversationDao() {
    if (cachedConversationDao != null) {
      return cachedConversationDao;
    } else {
      synchronized(this) {
        if(cachedConversationDao == null) {
          cachedConversationDao = new RoomConversationDao(this);
        }
        return cachedConversationDao;
      }
    }
  }

  /**
   * Lazily builds and caches the single TempMessageDaoImpl for temp_message.
   */
  @Override
  public ITempMessageDao tempMessageDao() {
    if (cachedTempMessageDao != null) {
      return cachedTempMessageDao;
    } else {
      synchronized(this) {
        if(cachedTempMessageDao == null) {
          cachedTempMessageDao = new TempMessageDaoImpl(this);
        }
        return cachedTempMessageDao;
      }
    }
  }

  /**
   * Lazily builds and caches the single GroupDaoImpl for the msgGroup table.
   */
  @Override
  public IGroupDao groupDao() {
    if (cachedGroupDao != null) {
      return cachedGroupDao;
    } else {
      synchronized(this) {
        if(cachedGroupDao == null) {
          cachedGroupDao = new GroupDaoImpl(this);
        }
        return cachedGroupDao;
      }
    }
  }

  /**
   * Lazily builds and caches the single GroupMemberDaoImpl for groupMember.
   */
  @Override
  public IGroupMemberDao groupMemberDao() {
    if (cachedGroupMemberDao != null) {
      return cachedGroupMemberDao;
    } else {
      synchronized(this) {
        if(cachedGroupMemberDao == null) {
          cachedGroupMemberDao = new GroupMemberDaoImpl(this);
        }
        return cachedGroupMemberDao;
      }
    }
  }

  /**
   * Lazily builds and caches the single UserInfoDaoImpl for userinfo; callers get the same
   * instance every time.
   */
  @Override
  public IUserInfoDao userinfoDao() {
    if (cachedUserInfoDao != null) {
      return cachedUserInfoDao;
    } else {
      synchronized(this) {
        if(cachedUserInfoDao == null) {
          cachedUserInfoDao = new UserInfoDaoImpl(this);
        }
        return cachedUserInfoDao;
      }
    }
  }
}
