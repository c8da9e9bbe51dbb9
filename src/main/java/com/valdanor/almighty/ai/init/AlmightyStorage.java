package com.valdanor.almighty.ai.init;

import com.valdanor.almighty.file.FileSystemBridge;

/**
 * Native-facing key/value access routed through the file system bridge.
 */
public class AlmightyStorage {

    public String getString(String key, String def) {
        FileSystemBridge fileSystemBridge = FileSystemBridge.getInstance();
        if (fileSystemBridge == null) {
            return def;
        }
        return fileSystemBridge.getString(key, def);
    }

    /**
     * Returns the bridge's putString result and stores nothing itself; it returns false when the
     * bridge is absent.
     */
    public boolean putString(String key, String value) {
        FileSystemBridge fileSystemBridge = FileSystemBridge.getInstance();
        if (fileSystemBridge == null) {
            return false;
        }
        return fileSystemBridge.putString(key, value);
    }
}
