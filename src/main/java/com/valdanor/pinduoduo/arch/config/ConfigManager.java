/*
 * Abstract config manager behind a lazily created, process-wide singleton that is always a
 * ConfigManagerImpl. init() forwards to that instance's initImpl, and the other abstract methods
 * cover string reads, boolean writes, removal, clearing, the enabled check, and the app, session
 * and device ids.
 */
package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.asset.ConfigManagerImpl;

public abstract class ConfigManager {

    private static volatile ConfigManager instance;
    public static ConfigManager getInstance() {
        if (instance == null) {
            // Double-checked locking on the volatile field, with the implementation class object
            // as the lock, so creation happens once even under concurrent first calls.
            synchronized (ConfigManagerImpl.class) {
                if (instance == null) {
                    instance = new ConfigManagerImpl();
                }
            }
        }
        return instance;
    }

    public static void init() {
        ConfigManager.getInstance().initImpl();
    }

    protected abstract void initImpl();

    public abstract String getString(String section, String key);

    public abstract void remove(String key);

    public abstract void putBoolean(String key, boolean newState);

    public abstract String getAppId();

    public abstract String getSessionId();

    public abstract String getDeviceId();

    public abstract void clear();

    public abstract boolean isEnabled();

}
