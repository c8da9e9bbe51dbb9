/*
 * Lazily creates the BoolConfig class registered in ShellClasses and forwards flag lookups to it.
 * When no implementation can be made, it returns the caller's default.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public class BoolConfigShell {

    private volatile static BoolConfigShell instance = null;
    private BoolConfig boolConfig;

    public static BoolConfigShell getInstance() {
        if (instance == null) {
            synchronized (BoolConfigShell.class) {
                if (instance == null) {
                    instance = new BoolConfigShell();
                }
            }
        }

        return instance;
    }

    private BoolConfigShell() { }

    /**
     * Builds the registered class through its no-argument constructor. An unset class and a
     * constructor exception both yield null.
     */
    private BoolConfig createBoolConfig() {
        Class<? extends BoolConfig> clazz = ShellClasses.boolConfigClass;
        if (clazz != null) {
            try {
                return clazz.newInstance();
            } catch (Exception e) {
                LogShell.getInstance().errorWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    public boolean getBoolean(String key, boolean def) {
        // A failed creation leaves the field null, so creation is tried again on each later call
        // until it succeeds.
        if (boolConfig == null) {
            boolConfig = createBoolConfig();
        }
        if (boolConfig != null) {
            return boolConfig.getFlag(key, def);
        } else {
            // Each call made without an implementation sends the no-impl code through StatHelper,
            // then falls back to def.
            StatHelper.reportError("error_interface_no_impl");
            return def;
        }
    }
}
