package com.valdanor.pinduoduo.datasdk.dbOrm.room.config;

import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;

/**
 * How the chat database is opened, handed to Room as its open-helper factory: whether the primary
 * and the secondary (backup) copies are used and the key of an encrypted database. The helper it
 * creates opens the file through the platform's SQLite; the build carries no encrypting SQLite,
 * so the key is kept (see {@link #getKey()}) but not applied to the file.
 */
public class OpenConfigBuilder implements SupportSQLiteOpenHelper.Factory {
    private boolean primaryEnabled;
    private boolean secondaryEnabled;
    private byte[] key;

    public OpenConfigBuilder setPrimaryEnabled(boolean enabled) {
        primaryEnabled = enabled;
        return this;
    }

    public OpenConfigBuilder setSecondaryEnabled(boolean enabled) {
        secondaryEnabled = enabled;
        return this;
    }

    public OpenConfigBuilder setKey(byte[] key) {
        this.key = key;
        return this;
    }

    public boolean isPrimaryEnabled() {
        return primaryEnabled;
    }

    public boolean isSecondaryEnabled() {
        return secondaryEnabled;
    }

    public byte[] getKey() {
        return key;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new FrameworkSQLiteOpenHelperFactory().create(configuration);
    }
}
