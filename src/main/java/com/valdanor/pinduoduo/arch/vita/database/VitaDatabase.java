/*
 * Abstract Room database that adds a file-based lock and once-built DAO wrappers on top of the
 * subclass's plain DAOs. ensureOpen opens the database under the write lock and sends any open
 * failure to the provider's exception handler and to the error reporter. The access and version
 * getters call ensureOpen before building their wrappers, and every wrapper shares the same lock.
 * The two migrations bring a version 2 or 3 file up to schema version 4.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.access.SafelyVitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.LockingUriDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.version.SafeVitaVersionDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;

import java.io.File;
import java.util.HashMap;

public abstract class VitaDatabase extends RoomDatabase implements SafeDaoProvider {
    // File lock shared by the safe DAO wrappers to guard database access.
    private final VLock lock = VLock.getInstance(new File(VitaContext.getLockFileDir(), "vita_database.vlock"));

    /**
     * Each wrapper is built at most once per database instance by its getter; volatile supports
     * the unlocked first check.
     */
    private volatile VitaAccessDao safelyVitaAccessDao;
    private volatile UriDao safelyUriDao;
    private volatile VitaVersionDao safelyVitaVersionDao;

    /**
     * Equals 10,000 and is passed as the tryLockWrite timeout in ensureOpen.
     */
    public static final long VITA_DATA_BASE_LOCK_TIMEOUT = 10 * 1000L;

    public static final String DATABASE_NAME = "vita-database";

    /**
     * Existing UriInfo rows get length -1, and md5 is nullable, so old rows hold null. Both
     * columns match what validateMigration expects.
     */
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE UriInfo ADD COLUMN length INTEGER NOT NULL DEFAULT -1");
            database.execSQL("ALTER TABLE UriInfo ADD COLUMN md5 TEXT");
        }
    };

    /**
     * The DDL matches createAllTables exactly, so validateMigration finds the expected tables
     * after an upgrade from version 3.
     */
    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `VitaAccessInfo` (`comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `access_count` INTEGER NOT NULL, `access_history` TEXT NOT NULL, PRIMARY KEY(`comp_id`, `version`))");
            database.execSQL("CREATE TABLE IF NOT EXISTS `VitaVersionInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `time` INTEGER NOT NULL, `operator` TEXT NOT NULL)");
        }
    };

    protected abstract UriDao uriDao();

    protected abstract VitaVersionDao versionDao();

    protected abstract VitaAccessDao accessDao();

    /**
     * Does nothing when the database is already open. If the write lock is not taken within the
     * timeout, only an unexpected-event report is sent, and the database stays closed.
     */
    public synchronized void ensureOpen() {
        if (!isOpen()) {
            if (lock.tryLockWrite("VitaDatabase#ensureOpen", VITA_DATA_BASE_LOCK_TIMEOUT)) {
                try {
                    // Makes Room create, migrate or validate the file now, while the lock is held,
                    // rather than on the first query.
                    getOpenHelper().getWritableDatabase();
                } catch (Exception e) {
                    // The provider's handleException runs first and may delete a corrupt file. The
                    // error reporter then gets the exception's class name and message.
                    DatabaseExceptionReporter.reportException(e);
                    HashMap<String, String> report = new HashMap<>();
                    NullSafeOps.safeMapPut(report, "exception", e.getClass().getName());
                    NullSafeOps.safeMapPut(report, "message", NullSafeOps.safeExceptionMessage(e));
                    VitaContext.getErrorReporter().onUnexpected("vitaDatabaseOpenException", report);
                    VitaContext.getErrorReporter().onCaughtThrowable(e);
                } finally {
                    // Released in finally, so a failed open never leaves the write lock held.
                    lock.unlockWrite("VitaDatabase#ensureOpen");
                }
            } else {
                VitaContext.getErrorReporter().onUnexpected("vitaDatabaseOpenTryLockFailed");
            }
        }
    }

    public VLock getLock() {
        return lock;
    }

    @Override
    public VitaAccessDao safelyAccessDao() {
        // Double-checked on a class-level monitor; the database is opened before the wrapper is
        // built.
        if (safelyVitaAccessDao == null) {
            synchronized (VitaAccessDao.class) {
                if (safelyVitaAccessDao == null) {
                    ensureOpen();
                    safelyVitaAccessDao = new SafelyVitaAccessDao(accessDao(), lock);
                }
            }
        }
        return safelyVitaAccessDao;
    }

    @Override
    public UriDao safelyUriDao() {
        // Unlike the access and version getters, this one builds its wrapper without calling
        // ensureOpen first.
        if (safelyUriDao == null) {
            synchronized (LockingUriDao.class) {
                if (safelyUriDao == null) {
                    safelyUriDao = new LockingUriDao(uriDao(), lock);
                }
            }
        }
        return safelyUriDao;
    }

    @Override
    public VitaVersionDao safelyVersionDao() {
        if (safelyVitaVersionDao == null) {
            synchronized (VitaVersionDao.class) {
                if (safelyVitaVersionDao == null) {
                    ensureOpen();
                    safelyVitaVersionDao = new SafeVitaVersionDao(versionDao(), lock);
                }
            }
        }
        return safelyVitaVersionDao;
    }
}
