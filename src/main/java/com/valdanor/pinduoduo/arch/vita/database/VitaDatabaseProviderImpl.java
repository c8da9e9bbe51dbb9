/*
 * Lazily builds one shared Room database and hands out its DAOs, rebuilding it after a corruption
 * reset. Each accessor calls getDataBase, which uses double-checked locking on the volatile field;
 * handleException clears that field under the same lock, then closes and deletes the old database.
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

public class VitaDatabaseProviderImpl implements VitaDatabaseProvider {

    private static final String TAG = "Vita.VitaDatabaseProviderImpl";

    /**
     * Null until first access and again after a corruption reset; volatile so the unlocked read in
     * getDataBase sees a fully built instance.
     */
    private volatile VitaDatabase vitaDatabase;

    private VitaDatabase getDataBase() {
        // local copy so a concurrent reset in handleException cannot make this return null
        VitaDatabase database = vitaDatabase;
        if (database == null) {
            synchronized(VitaDatabase.class) {
                // Checked again under the lock because another thread may have built the database
                // between the unlocked read and entering this block.
                if (vitaDatabase == null) {
                    // Queries may run on the main thread; a version change with no listed
                    // migration path drops and recreates the tables, while the 2→3 and 3→4
                    // migrations keep existing data.
                    vitaDatabase = Room.databaseBuilder(VitaContext.getDelegate().getApplication(), VitaDatabase.class, "vita-database")
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .addMigrations(VitaDatabase.MIGRATION_2_3).addMigrations(VitaDatabase.MIGRATION_3_4)
                            .build();
                }
                database = vitaDatabase;
            }
        }
        return database;
    }

    @Override
    public void ensureOpen() {
        getDataBase().ensureOpen();
    }

    @Override
    public VitaAccessDao safelyAccessDao() {
        return getDataBase().safelyAccessDao();
    }

    @Override
    public VitaVersionDao safelyVersionDao() {
        return getDataBase().safelyVersionDao();
    }

    @Override
    public UriDao safelyUriDao() {
        return getDataBase().safelyUriDao();
    }

    @Override
    public void handleException(Exception e) {
        Logger.i(TAG, "handleException begin, exception: %s", e.getClass().getName());
        if (e instanceof SQLiteDatabaseCorruptException) {
            String deleteDatabaseRule = VitaContext.getConfigCenter().getExpValue("vita_database_delete_when_corrupt", "false");
            if (!TextUtils.equals("true", deleteDatabaseRule)) {
                return;
            }
            // Takes the same lock as getDataBase, so no new instance can be built between closing
            // the old one and deleting its file.
            synchronized(VitaDatabase.class) {
                VitaDatabase oldDatabase = vitaDatabase;
                // Cleared before closing, so the next accessor call builds a fresh database
                // instead of returning the closed one.
                vitaDatabase = null;
                if (oldDatabase != null) {
                    oldDatabase.close();
                }
                boolean hasDeleted = VitaContext.getApplication().deleteDatabase("vita-database");
                Logger.i(TAG, "handleException finish, exception: %s, has deleted: %s", e.getClass().getName(), hasDeleted);
                VitaContext.getModuleProvider().getReporter().reportCodeMessage(40, String.valueOf(hasDeleted));
            }
        }
    }
}
