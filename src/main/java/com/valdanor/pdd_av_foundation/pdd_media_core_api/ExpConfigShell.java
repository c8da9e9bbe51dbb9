/*
 * Singleton facade that lazily creates the ExpConfig class registered in ShellClasses and forwards
 * string and listener lookups to it. Each public call runs ensureExpConfig first, so creation is
 * retried for as long as it keeps failing. Without an implementation, the call reports and logs
 * the gap, then returns defaultValue for string lookups or false for listener calls.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.text.TextUtils;

public class ExpConfigShell {
    private volatile static ExpConfigShell instance = null;
    private ExpConfig expConfig;

    public static ExpConfigShell getInstance() {
        if (instance == null) {
            synchronized (ExpConfigShell.class) {
                if (instance == null) {
                    instance = new ExpConfigShell();
                }
            }
        }
        return instance;
    }

    private ExpConfigShell() {
    }

    /**
     * Uses the no-argument constructor. Returns null when the class is unset or construction
     * throws any exception.
     */
    private ExpConfig createExpConfig() {
        Class<? extends ExpConfig> clazz = ShellClasses.expConfigClass;
        if (clazz != null) {
            try {
                return clazz.newInstance();
            } catch (Exception e) {
                LogShell.getInstance().errorWithThrowable("Pdd.Logger", "", e);
            }

        }
        return null;
    }

    private void ensureExpConfig() {
        if (expConfig == null) {
            expConfig = createExpConfig();
        }
    }

    private void reportNoImpl() {
        StatHelper.reportError("error_interface_no_impl");
        LogShell.getInstance().error("ExpConfigShell", "no impl");
    }

    public String getConfig(String key, String defaultValue) {
        ensureExpConfig();
        if (expConfig != null) {
            return expConfig.getConfig(key, defaultValue);
        } else {
            reportNoImpl();
        }
        return defaultValue;
    }

    /**
     * Delegates to getConfigDefault, whose interface default returns null. An implementation that
     * does not override it therefore yields null here rather than defaultValue.
     */
    public String getExtraConfig(String key, String defaultValue) {
        ensureExpConfig();
        if (expConfig != null) {
            return expConfig.getConfigDefault(key, defaultValue);
        } else {
            reportNoImpl();
        }
        return defaultValue;
    }

    /**
     * Returns false, not defaultValue, when the key is empty, the listener is null or no
     * implementation exists. For example, getBooleanConfig("", true, listener) fails the isEmpty
     * check and gives false.
     */
    public boolean getBooleanConfig(String key, boolean defaultValue, ExpConfig.ExpListener listener) {
        if (!TextUtils.isEmpty(key) && listener != null) {
            ensureExpConfig();
            if (expConfig != null) {
                return expConfig.getBooleanConfig(key, defaultValue, listener);
            } else {
                reportNoImpl();
            }
        }
        return false;
    }

    public boolean registerConfigListener(String key, ExpConfig.ExpListener listener) {
        if (!TextUtils.isEmpty(key) && listener != null) {
            ensureExpConfig();
            if (expConfig != null) {
                return expConfig.registerListener(key, listener);
            } else {
                reportNoImpl();
            }
        }
        return false;
    }

}
