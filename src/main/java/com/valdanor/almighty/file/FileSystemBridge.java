/*
 * Holds one globally installed string key-value store in a volatile static field. getInstance
 * returns null until setInstance runs, and subclasses supply putString and getString with a
 * default.
 */
package com.valdanor.almighty.file;

public abstract class FileSystemBridge {

    private static volatile FileSystemBridge instance;

    public static void setInstance(FileSystemBridge instance) {
        FileSystemBridge.instance = instance;
    }

    public static FileSystemBridge getInstance() {
        return instance;
    }

    public abstract boolean putString(String key, String value);

    public abstract String getString(String key, String defaultValue);
}
