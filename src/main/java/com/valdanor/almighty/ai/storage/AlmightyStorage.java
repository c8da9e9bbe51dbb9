/*
 * Offers a string key-value store backed by the FileStorage singleton; AlmightyStorageJni hands an
 * instance of it to native code.
 */
package com.valdanor.almighty.ai.storage;

import com.valdanor.almighty.file.FileStorage;

public class AlmightyStorage {

    public boolean putString(String key, String value) {
        FileStorage fileStorage = FileStorage.getInstance();
        // If no singleton is available, put returns false and get returns defaultValue instead of
        // failing.
        if (fileStorage == null) {
            return false;
        }
        return fileStorage.putString(key, value);
    }

    public String getString(String key, String defaultValue) {
        FileStorage fileStorage = FileStorage.getInstance();
        if (fileStorage == null) {
            return defaultValue;
        }
        return fileStorage.getString(key, defaultValue);
    }

}
