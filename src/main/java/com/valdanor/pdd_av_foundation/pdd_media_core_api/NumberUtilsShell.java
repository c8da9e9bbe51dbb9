/*
 * A singleton facade that reads int and float settings through a NumberConfig built by reflection
 * from ShellClasses.numberConfigClass. The config is created on first use and retried while it is
 * null.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public class NumberUtilsShell {
    private static volatile NumberUtilsShell instance;
    private NumberConfig impl;

    public static NumberUtilsShell getInstance() {
        if (instance == null) {
            synchronized (NumberUtilsShell.class) {
                if (instance == null) {
                    instance = new NumberUtilsShell();
                }
            }
        }
        return instance;
    }

    private NumberConfig createImpl() {
        if (ShellClasses.numberConfigClass != null) {
            try {
                return (NumberConfig) ShellClasses.numberConfigClass.newInstance();
            } catch (Exception e) {
                LogShell.getInstance().errorWithThrowable("Pdd.Logger", "", e);
                return null;
            }
        }
        return null;
    }

    private void ensureImpl() {
        if (impl == null) {
            this.impl = createImpl();
        }
    }

    private void reportNoImpl() {
        StatHelper.reportError("error_interface_no_impl");
        LogShell.getInstance().info("NumberUtilsShell", "no impl");
    }

    /**
     * The default is passed to the config along with the key, and the same default comes back when
     * no NumberConfig exists, so on that path callers get their own value.
     */
    public int getInt(String cacheType, int defaultValue) {
        ensureImpl();
        if (impl != null) {
            return impl.getIntConfig(cacheType, defaultValue);
        }
        reportNoImpl();
        return defaultValue;
    }

    public float getFloat(String cacheType, float defaultValue) {
        ensureImpl();
        if (impl != null) {
            return impl.getFloatConfig(cacheType, defaultValue);
        }
        reportNoImpl();
        return defaultValue;
    }

}
