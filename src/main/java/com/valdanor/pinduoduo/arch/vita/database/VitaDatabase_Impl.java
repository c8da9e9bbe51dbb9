/*
 * Concrete Room database for schema version 4 with three tables: UriInfo, VitaAccessInfo and
 * VitaVersionInfo. It creates each Room DAO once on demand and tracks the three tables for
 * invalidation. It also supplies the open helper, whose delegate creates, drops, validates and
 * opens the schema. For a new file the delegate runs createAllTables; for an older one it runs the
 * registered migrations plus validateMigration; and onOpen runs on every open. clearAllTables
 * empties all three tables without changing the schema.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import android.arch.persistence.room.RoomOpenHelper;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.database.access.RoomVitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.RoomUriDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.version.RoomVitaVersionDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;

import java.util.HashMap;
import java.util.HashSet;

public class VitaDatabase_Impl extends VitaDatabase {
    /**
     * Each DAO field is filled at most once, under this instance's monitor, and is read without
     * locking afterwards; volatile makes that unlocked read see the finished object.
     */
    private volatile UriDao cachedUriDao;

    private volatile VitaAccessDao cachedAccessDao;

    private volatile VitaVersionDao cachedVersionDao;

    @Override
    protected VitaAccessDao accessDao() {
        // The fast path returns the cached DAO. The second null check inside the lock stops two
        // racing threads from building two instances.
        if (cachedAccessDao != null) {
            return cachedAccessDao;
        } else {
            synchronized (this) {
                if (cachedAccessDao == null) {
                    cachedAccessDao = new RoomVitaAccessDao(this);
                }
                return cachedAccessDao;
            }
        }
    }

    @Override
    protected UriDao uriDao() {
        // Same once-only creation as accessDao, sharing the same instance monitor.
        if (cachedUriDao != null) {
            return cachedUriDao;
        } else {
            synchronized (this) {
                if (cachedUriDao == null) {
                    cachedUriDao = new RoomUriDao(this);
                }
                return cachedUriDao;
            }
        }
    }

    @Override
    protected VitaVersionDao versionDao() {
        if (cachedVersionDao != null) {
            return cachedVersionDao;
        } else {
            synchronized (this) {
                if (cachedVersionDao == null) {
                    cachedVersionDao = new RoomVitaVersionDao(this);
                }
                return cachedVersionDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Room's thread check, which honors the allowMainThreadQueries setting used when the
        // provider builds this database.
        super.assertNotMainThread();
        android.arch.persistence.db.SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // The three deletes run in one transaction. endTransaction in finally commits only if
            // setTransactionSuccessful was reached, so a failing delete rolls back all of them.
            super.beginTransaction();
            db.execSQL("DELETE FROM `UriInfo`");
            db.execSQL("DELETE FROM `VitaAccessInfo`");
            db.execSQL("DELETE FROM `VitaVersionInfo`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint writes the deletions into the main database file; the returned
            // cursor is only closed.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open, e.g. when clearAllTables runs inside one.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
        // Lists every table the DAOs use, so Room can notify observers when any of them changes.
        return new android.arch.persistence.room.InvalidationTracker(this, "UriInfo", "VitaAccessInfo", "VitaVersionInfo");
    }

    @Override
    protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
        // Version 4 must match the last migration's end version. An older file with no path to 4,
        // such as version 1, is dropped and recreated by the destructive fallback set in the
        // provider.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // Runs during the destructive fallback, before createAllTables rebuilds the
                // schema.
                _db.execSQL("DROP TABLE IF EXISTS `UriInfo`");
                _db.execSQL("DROP TABLE IF EXISTS `VitaAccessInfo`");
                _db.execSQL("DROP TABLE IF EXISTS `VitaVersionInfo`");
            }

            @Override
            public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // The UriInfo key is the (uri, comp_id, version) triple, so the same uri is stored
                // once per component version.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `UriInfo` (`uri` TEXT NOT NULL, `comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `relative_path` TEXT, `absolute_path` TEXT, `length` INTEGER NOT NULL, `md5` TEXT, PRIMARY KEY(`uri`, `comp_id`, `version`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `VitaAccessInfo` (`comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `access_count` INTEGER NOT NULL, `access_history` TEXT NOT NULL, PRIMARY KEY(`comp_id`, `version`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `VitaVersionInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `time` INTEGER NOT NULL, `operator` TEXT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the identity hash that Room compares on later opens; it must equal the
                // first hash passed to RoomOpenHelper below.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"17f1d6df84885437a313558b4b20e39f\")");
            }

            @Override
            public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // Records the open connection on the database before invalidation tracking is set
                // up and callbacks are notified.
                VitaDatabase_Impl.this.mDatabase = _db;
                VitaDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (VitaDatabase_Impl.this.mCallbacks != null) {
                    int _size = NullSafeOps.safeListSize(VitaDatabase_Impl.this.mCallbacks);
                    // Callbacks are notified in list order; the provider's builder registers none
                    // of its own.
                    for (int _i = 0; _i < _size; _i++) {
                        ((android.arch.persistence.room.RoomDatabase.Callback) NullSafeOps.safeListGet(VitaDatabase_Impl.this.mCallbacks, _i)).onOpen(_db);
                    }
                }
            }

            @Override
            protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // Only notifies callbacks; by this point createAllTables has already built the
                // tables.
                if (VitaDatabase_Impl.this.mCallbacks != null) {
                    int _size = NullSafeOps.safeListSize(VitaDatabase_Impl.this.mCallbacks);
                    for (int _i = 0; _i < _size; _i++) {
                        ((android.arch.persistence.room.RoomDatabase.Callback) NullSafeOps.safeListGet(VitaDatabase_Impl.this.mCallbacks, _i)).onCreate(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // Runs after migrations to compare each table with the expected schema. Column
                // arguments are name, SQL type, not-null flag and primary-key position, where 0
                // means not part of the key. The map capacity equals the column count, 7.
                final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsUriInfo = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(7);
                NullSafeOps.safeHashMapPut(_columnsUriInfo, "uri", new android.arch.persistence.room.util.TableInfo.Column("uri", "TEXT", true, 1));
                NullSafeOps.safeHashMapPut(_columnsUriInfo, "comp_id", new android.arch.persistence.room.util.TableInfo.Column("comp_id", "TEXT", true, 2));
                NullSafeOps.safeHashMapPut(_columnsUriInfo, "version", new android.arch.persistence.room.util.TableInfo.Column("version", "TEXT", true, 3));
                NullSafeOps.safeHashMapPut(_columnsUriInfo, "relative_path", new android.arch.persistence.room.util.TableInfo.Column("relative_path", "TEXT", false, 0));
                NullSafeOps.safeHashMapPut(_columnsUriInfo, "absolute_path", new android.arch.persistence.room.util.TableInfo.Column("absolute_path", "TEXT", false, 0));
                // length is required here, so a migration that added it as nullable would make the
                // read table differ, and the open would throw.
                NullSafeOps.safeHashMapPut(_columnsUriInfo, "length", new android.arch.persistence.room.util.TableInfo.Column("length", "INTEGER", true, 0));
                NullSafeOps.safeHashMapPut(_columnsUriInfo, "md5", new android.arch.persistence.room.util.TableInfo.Column("md5", "TEXT", false, 0));
                final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysUriInfo = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
                final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesUriInfo = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
                final android.arch.persistence.room.util.TableInfo _infoUriInfo = new android.arch.persistence.room.util.TableInfo("UriInfo", _columnsUriInfo, _foreignKeysUriInfo, _indicesUriInfo);
                // Reads the actual columns, keys and indices of the table from the opened file.
                final android.arch.persistence.room.util.TableInfo _existingUriInfo = android.arch.persistence.room.util.TableInfo.read(_db, "UriInfo");
                // Any mismatch aborts the open, with both descriptions in the message, e.g. a
                // missing md5 column after a migration from version 2.
                if (!_infoUriInfo.equals(_existingUriInfo)) {
                    throw new IllegalStateException("Migration didn't properly handle UriInfo(com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo).\n"
                            + " Expected:\n" + _infoUriInfo + "\n"
                            + " Found:\n" + _existingUriInfo);
                }
                final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsVitaAccessInfo = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(4);
                // comp_id and version form the composite key at positions 1 and 2, matching
                // PRIMARY KEY(comp_id, version).
                NullSafeOps.safeHashMapPut(_columnsVitaAccessInfo, "comp_id", new android.arch.persistence.room.util.TableInfo.Column("comp_id", "TEXT", true, 1));
                NullSafeOps.safeHashMapPut(_columnsVitaAccessInfo, "version", new android.arch.persistence.room.util.TableInfo.Column("version", "TEXT", true, 2));
                NullSafeOps.safeHashMapPut(_columnsVitaAccessInfo, "access_count", new android.arch.persistence.room.util.TableInfo.Column("access_count", "INTEGER", true, 0));
                // access_history is NOT NULL in both createAllTables and MIGRATION_3_4, so it is
                // checked as required.
                NullSafeOps.safeHashMapPut(_columnsVitaAccessInfo, "access_history", new android.arch.persistence.room.util.TableInfo.Column("access_history", "TEXT", true, 0));
                final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysVitaAccessInfo = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
                final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesVitaAccessInfo = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
                final android.arch.persistence.room.util.TableInfo _infoVitaAccessInfo = new android.arch.persistence.room.util.TableInfo("VitaAccessInfo", _columnsVitaAccessInfo, _foreignKeysVitaAccessInfo, _indicesVitaAccessInfo);
                final android.arch.persistence.room.util.TableInfo _existingVitaAccessInfo = android.arch.persistence.room.util.TableInfo.read(_db, "VitaAccessInfo");
                if (!_infoVitaAccessInfo.equals(_existingVitaAccessInfo)) {
                    throw new IllegalStateException("Migration didn't properly handle VitaAccessInfo(com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessInfo).\n"
                            + " Expected:\n" + _infoVitaAccessInfo + "\n"
                            + " Found:\n" + _existingVitaAccessInfo);
                }
                final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsVitaVersionInfo = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(5);
                // id is the only key column; comp_id and version are plain columns, so one
                // component version may have many rows.
                NullSafeOps.safeHashMapPut(_columnsVitaVersionInfo, "id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", true, 1));
                NullSafeOps.safeHashMapPut(_columnsVitaVersionInfo, "comp_id", new android.arch.persistence.room.util.TableInfo.Column("comp_id", "TEXT", true, 0));
                NullSafeOps.safeHashMapPut(_columnsVitaVersionInfo, "version", new android.arch.persistence.room.util.TableInfo.Column("version", "TEXT", true, 0));
                NullSafeOps.safeHashMapPut(_columnsVitaVersionInfo, "time", new android.arch.persistence.room.util.TableInfo.Column("time", "INTEGER", true, 0));
                NullSafeOps.safeHashMapPut(_columnsVitaVersionInfo, "operator", new android.arch.persistence.room.util.TableInfo.Column("operator", "TEXT", true, 0));
                final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysVitaVersionInfo = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
                final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesVitaVersionInfo = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
                final android.arch.persistence.room.util.TableInfo _infoVitaVersionInfo = new android.arch.persistence.room.util.TableInfo("VitaVersionInfo", _columnsVitaVersionInfo, _foreignKeysVitaVersionInfo, _indicesVitaVersionInfo);
                final android.arch.persistence.room.util.TableInfo _existingVitaVersionInfo = android.arch.persistence.room.util.TableInfo.read(_db, "VitaVersionInfo");
                if (!_infoVitaVersionInfo.equals(_existingVitaVersionInfo)) {
                    throw new IllegalStateException("Migration didn't properly handle VitaVersionInfo(com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionInfo).\n"
                            + " Expected:\n" + _infoVitaVersionInfo + "\n"
                            + " Found:\n" + _existingVitaVersionInfo);
                }
            }
        }, "17f1d6df84885437a313558b4b20e39f", "35487fb4bd08cdf78302b2059dd5c287");
        // Passes the context, file name and this callback to the configured SQLite helper factory,
        // which returns the helper Room opens the file through.
        final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }
}
