/*
 * Gives MsgDatabase its concrete Room setup. createOpenHelper hands the SQLite helper factory a
 * RoomOpenHelper whose delegate creates, drops and checks the single t_push_msg table and writes
 * an identity hash into room_master_table. On open it stores the connection, starts the
 * invalidation tracker, which watches only t_push_msg, and runs any registered callbacks.
 * clearAllTables empties that table, and msgDao gives out one lazily built MsgDaoImpl per database
 * instance.
 */
package com.valdanor.station.msg.orm.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.msg.orm.room.dao.MsgDao;
import com.valdanor.station.msg.orm.room.dao.MsgDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MsgDatabase_Impl extends MsgDatabase {
  private volatile MsgDao cachedMsgDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The schema version is 1. The first hash string after the delegate equals the one inserted
    // into room_master_table, and RoomOpenHelper compares the stored value with it on open to
    // catch a schema that differs from this code.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These nine columns must match the expected TableInfo in validateMigration, so changing
        // only one side makes the check after an upgrade throw.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `t_push_msg` (`id` INTEGER NOT NULL, `title` TEXT, `summary` TEXT, `announcement` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `icon` TEXT, `readStatus` INTEGER NOT NULL, `typeName` TEXT, `url` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"574716263c4423583468cb96adc45efb\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `t_push_msg`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when none were registered; otherwise each callback gets onCreate in
        // list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = SafeCalls.size((List) mCallbacks); _i < _size; _i++) {
            ((RoomDatabase.Callback) SafeCalls.get(mCallbacks, _i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored first, so the tracker and the callbacks run with the database
        // field already set.
        mDatabase = _db;
        MsgDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = SafeCalls.size((List) mCallbacks); _i < _size; _i++) {
            ((RoomDatabase.Callback) SafeCalls.get(mCallbacks, _i)).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives name, SQL type, NOT NULL flag and primary key position. Only id has
        // position 1, and 0 marks columns outside the key.
        final HashMap<String, TableInfo.Column> _columnsTPushMsg = new HashMap<String, TableInfo.Column>(9);
        SafeCalls.put(_columnsTPushMsg, "id", new TableInfo.Column("id", "INTEGER", true, 1));
        SafeCalls.put(_columnsTPushMsg, "title", new TableInfo.Column("title", "TEXT", false, 0));
        SafeCalls.put(_columnsTPushMsg, "summary", new TableInfo.Column("summary", "TEXT", false, 0));
        SafeCalls.put(_columnsTPushMsg, "announcement", new TableInfo.Column("announcement", "INTEGER", true, 0));
        SafeCalls.put(_columnsTPushMsg, "timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0));
        SafeCalls.put(_columnsTPushMsg, "icon", new TableInfo.Column("icon", "TEXT", false, 0));
        SafeCalls.put(_columnsTPushMsg, "readStatus", new TableInfo.Column("readStatus", "INTEGER", true, 0));
        SafeCalls.put(_columnsTPushMsg, "typeName", new TableInfo.Column("typeName", "TEXT", false, 0));
        SafeCalls.put(_columnsTPushMsg, "url", new TableInfo.Column("url", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTPushMsg = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTPushMsg = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTPushMsg = new TableInfo("t_push_msg", _columnsTPushMsg, _foreignKeysTPushMsg, _indicesTPushMsg);
        final TableInfo _existingTPushMsg = TableInfo.read(_db, "t_push_msg");
        // TableInfo.read returns the live schema. Any difference in columns, foreign keys or
        // indices throws with both descriptions, so the database is never used with a table this
        // code cannot map.
        if (!_infoTPushMsg.equals(_existingTPushMsg)) {
          throw new IllegalStateException("Migration didn't properly handle t_push_msg(com.valdanor.station.msg.orm.room.entity.MsgPO).\n"
                  + " Expected:\n" + _infoTPushMsg + "\n"
                  + " Found:\n" + _existingTPushMsg);
        }
      }
    }, "574716263c4423583468cb96adc45efb", "d58d86651cf0ac3b71de7c53b2c4026c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "t_push_msg");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `t_push_msg`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after endTransaction. VACUUM is skipped while an outer
      // transaction is still open, since SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MsgDao msgDao() {
    // This is a lock-free fast path on the volatile field. The synchronized recheck keeps two
    // threads from building separate MsgDaoImpl objects.
    if (cachedMsgDao != null) {
      return cachedMsgDao;
    } else {
      synchronized(this) {
        if(cachedMsgDao == null) {
          cachedMsgDao = new MsgDaoImpl(this);
        }
        return cachedMsgDao;
      }
    }
  }
}
