/*
 * A process-wide facade that forwards each call to a MediaEngine built by reflection from
 * ShellClasses.mediaEngineClass. Every public method calls ensureImpl first, so the engine is
 * created on the first call of any kind. If the engine exists the call is passed through. If not,
 * reportNoImpl records a stat and a log line, and the method returns a fallback. The fallbacks
 * differ from method to method: false, 0, null, an empty string, true, or one of the caller's own
 * arguments.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.content.Context;
import android.os.Debug;
import android.util.Pair;

import java.util.List;

public class AVCommonShell {
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile AVCommonShell instance;
    /**
     * volatile so that a thread skipping the lock in ensureImpl sees an engine another thread
     * finished creating.
     */
    private volatile MediaEngine impl;

    private AVCommonShell() {
    }

    public static AVCommonShell getInstance() {
        if (instance == null) {
            synchronized (AVCommonShell.class) {
                if (instance == null) {
                    instance = new AVCommonShell();
                }
            }
        }
        return instance;
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor. Any exception, including a
     * failed cast to MediaEngine, is logged and yields null. A null class reference also yields
     * null, with no log line.
     */
    private MediaEngine createImpl() {
        if (ShellClasses.mediaEngineClass != null) {
            try {
                return (MediaEngine) ShellClasses.mediaEngineClass.newInstance();
            } catch (Exception e) {
                LogShell.getInstance().errorWithThrowable("Pdd.Logger", "", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Double-checked under a lock, so racing threads create only one engine. A failed creation is
     * tried again on every call.
     */
    private void ensureImpl() {
        if (impl == null) {
            synchronized (this) {
                if (impl == null) {
                    this.impl = createImpl();
                }
            }
        }
    }

    /**
     * Runs on every call made without an engine, so a missing engine produces an error stat and a
     * log line each time, not just once.
     */
    private void reportNoImpl() {
        StatHelper.reportError("error_interface_no_impl");
        LogShell.getInstance().info("AVCommonShell", "no impl");
    }

    public boolean isSupported() {
        ensureImpl();
        if (impl != null) {
            return impl.isSupportedDevice();
        }
        reportNoImpl();
        return false;
    }

    public boolean isEnabled() {
        ensureImpl();
        if (impl != null) {
            return impl.isPowerSaving();
        }
        reportNoImpl();
        return false;
    }

    public Debug.MemoryInfo getMemoryInfo() {
        ensureImpl();
        if (impl != null) {
            return impl.getMemoryInfo();
        }
        reportNoImpl();
        return null;
    }

    /** Creates the media engine now, rather than on the first call that needs it. */
    public void initialize() {
        ensureImpl();
    }

    public boolean isInitialized() {
        ensureImpl();
        if (impl != null) {
            return impl.isTablet();
        }
        reportNoImpl();
        return false;
    }

    public Pair<Boolean, Long> getQuota(int cacheType) {
        ensureImpl();
        if (impl != null) {
            return impl.getPairInfo(cacheType);
        }
        reportNoImpl();
        return null;
    }

    /**
     * release does not clear impl, so later calls keep using the same engine object.
     */
    public void release() {
        ensureImpl();
        if (impl != null) {
            impl.release();
        } else {
            reportNoImpl();
        }
    }

    public void putConfig(String key, String value) {
        ensureImpl();
        if (impl != null) {
            impl.setParam(key, value);
        } else {
            reportNoImpl();
        }
    }

    /**
     * Without an engine this returns null, not defaultValue, whereas getFlag and
     * getStringOrDefault hand back the caller's default.
     */
    public String getConfig(String key, String defaultValue) {
        ensureImpl();
        if (impl != null) {
            return impl.getParam(key, defaultValue);
        }
        reportNoImpl();
        return null;
    }

    public String getDeviceId() {
        ensureImpl();
        if (impl != null) {
            return impl.getVersion();
        }
        reportNoImpl();
        return null;
    }

    public boolean getFlag(String key, boolean defaultValue) {
        ensureImpl();
        if (impl != null) {
            return impl.getBool(key, defaultValue);
        }
        reportNoImpl();
        return defaultValue;
    }

    /**
     * All six arguments are passed to the engine unchanged, and the result is null when no engine
     * exists.
     */
    public MediaEngine.EngineRangeResult openSession(String networkType, boolean simcard, boolean agentEnabled, long gatewayTimeout, int limit, boolean reserved) {
        ensureImpl();
        if (impl != null) {
            return impl.createSessionInfo(networkType, simcard, agentEnabled, gatewayTimeout, limit, reserved);
        }
        reportNoImpl();
        return null;
    }

    public long getLongValue(int cacheType) {
        ensureImpl();
        if (impl != null) {
            return impl.getLong(cacheType);
        }
        reportNoImpl();
        return 0;
    }

    public boolean isAvailable() {
        ensureImpl();
        if (impl != null) {
            return impl.isEnabledDefault();
        }
        reportNoImpl();
        return false;
    }

    public boolean isRunning() {
        ensureImpl();
        if (impl != null) {
            return impl.isAvailable();
        }
        reportNoImpl();
        return false;
    }

    public List<String> listEntries(String tableId, String knownQueryArgs, boolean injectQueryArgs) {
        ensureImpl();
        if (impl != null) {
            return impl.listItems(tableId, knownQueryArgs, injectQueryArgs);
        }
        reportNoImpl();
        return null;
    }

    /**
     * With no engine, the input path comes back unchanged.
     */
    public String resolvePath(String path) {
        ensureImpl();
        if (impl != null) {
            return impl.getStringByKey(path);
        }
        reportNoImpl();
        return path;
    }

    /**
     * Falls back to an empty string rather than null.
     */
    public String getVersion() {
        ensureImpl();
        if (impl != null) {
            return impl.getName();
        }
        reportNoImpl();
        return "";
    }

    public int getStatus() {
        ensureImpl();
        if (impl != null) {
            return impl.getCount();
        }
        reportNoImpl();
        return 0;
    }

    public void setMode(String mode) {
        ensureImpl();
        if (impl != null) {
            impl.setTag(mode);
        } else {
            reportNoImpl();
        }
    }

    public boolean isEnabledFor(int cacheType) {
        ensureImpl();
        if (impl != null) {
            return impl.checkCode(cacheType);
        }
        reportNoImpl();
        return false;
    }

    public String getProperty(String key) {
        ensureImpl();
        if (impl != null) {
            return impl.mapValue(key);
        }
        reportNoImpl();
        return null;
    }

    public boolean isReady() {
        ensureImpl();
        if (impl != null) {
            return impl.isRunning();
        }
        reportNoImpl();
        return false;
    }

    public void recordEvent(String networkType, String strKey, String strValue) {
        ensureImpl();
        if (impl != null) {
            impl.setParamTriple(networkType, strKey, strValue);
        } else {
            reportNoImpl();
        }
    }

    public String getStringOrDefault(String networkType, String strKey, String strDefault) {
        ensureImpl();
        if (impl != null) {
            return impl.getParamTriple(networkType, strKey, strDefault);
        }
        reportNoImpl();
        return strDefault;
    }

    public void setFlag(String fileGroup, String filePath, boolean flag) {
        ensureImpl();
        if (impl != null) {
            impl.setFlag(fileGroup, filePath, flag);
        } else {
            reportNoImpl();
        }
    }

    /**
     * Without an engine, the caller's flag argument is returned as the answer.
     */
    public boolean checkFlag(String fileGroup, String filePath, boolean flag) {
        ensureImpl();
        if (impl != null) {
            return impl.checkFlag(fileGroup, filePath, flag);
        }
        reportNoImpl();
        return flag;
    }

    public void flush() {
        ensureImpl();
        if (impl != null) {
            impl.reset();
        } else {
            reportNoImpl();
        }
    }

    public Context getContext() {
        ensureImpl();
        if (impl != null) {
            return impl.getContext();
        }
        reportNoImpl();
        return null;
    }

    public String getPath(Context context, String permId) {
        ensureImpl();
        if (impl != null) {
            return impl.resolvePath(context, permId);
        }
        reportNoImpl();
        return null;
    }

    /**
     * Other boolean methods fall back to false, but this one falls back to true when no engine
     * exists.
     */
    public boolean checkPermissions(Context context, String... str_array) {
        ensureImpl();
        if (impl != null) {
            return impl.checkPermissions(context, str_array);
        }
        reportNoImpl();
        return true;
    }

}
