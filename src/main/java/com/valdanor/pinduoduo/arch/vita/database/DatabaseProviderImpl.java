/*
 * Owns one lazily built Room database and hands out its locked DAO wrappers. Every DAO or open
 * request goes through getDatabase, which builds the instance on first use. handleException can
 * close a corrupt database, delete its file and clear the field, so the next request builds a
 * fresh instance. Building and resetting both synchronize on VitaDatabase.class, so a reset never
 * interleaves with a build.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import android.arch.persistence.room.Room;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;

public class DatabaseProviderImpl implements DatabaseProvider {
    /**
     * Null until first use, and null again after a corrupt-database reset; volatile so the
     * unlocked read in getDatabase sees a fully built instance.
     */
    private volatile VitaDatabase database;

    private VitaDatabase getDatabase() {
        // The volatile field is read once into a local, so the common path costs a single volatile
        // read.
        VitaDatabase database = this.database;
        if (database == null) {
            synchronized (VitaDatabase.class) {
                if (this.database == null) {
                    // This name must stay equal to DATABASE_NAME, the file handleException
                    // deletes. A file whose version has no migration path to the current one is
                    // dropped and recreated rather than failing.
                    this.database = Room.databaseBuilder(VitaContext.getDelegate().getApplication(), VitaDatabase.class, "vita-database")
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .addMigrations(VitaDatabase.MIGRATION_2_3)
                            .addMigrations(VitaDatabase.MIGRATION_3_4)
                            .build();
                }
                database = this.database;
            }
        }
        return database;
    }

    @Override
    public void handleException(Exception e) {
        Logger.i("Vita.VitaDatabaseProviderImpl", "handleException begin, exception: %s", e.getClass().getName());
        // A corrupt database is dropped and deleted only when enabled by config.
        if (e instanceof SQLiteDatabaseCorruptException) {
            // Only the exact string "true" enables deletion. With the fallback "false", any other
            // value or any other casing, the method returns after the log line.
            if (!TextUtils.equals("true", VitaContext.getConfigCenter().getConfiguration("vita_database_delete_when_corrupt", "false"))) {
                return;
            }
            synchronized (VitaDatabase.class) {
                VitaDatabase oldDatabase = database;
                if (oldDatabase != null) {
                    oldDatabase.close();
                }
                // Clearing the field makes the next getDatabase call build a new instance, so
                // later DAO requests through this provider reach the new file.
                database = null;
                boolean hasDeleted = VitaContext.getApplication().deleteDatabase(VitaDatabase.DATABASE_NAME);
                Logger.i("Vita.VitaDatabaseProviderImpl", "handleException finish, exception: %s, has deleted: %s", e.getClass().getName(), hasDeleted);
                VitaContext.getModuleProvider().getReporter().reportCodeMessage(40, String.valueOf(hasDeleted));
            }
        }
    }

    @Override
    public void ensureDatabaseOpen() {
        getDatabase().ensureOpen();
    }

    @Override
    public VitaAccessDao safelyAccessDao() {
        return getDatabase().safelyAccessDao();
    }

    @Override
    public UriDao safelyUriDao() {
        return getDatabase().safelyUriDao();
    }

    @Override
    public VitaVersionDao safelyVersionDao() {
        return getDatabase().safelyVersionDao();
    }
}
