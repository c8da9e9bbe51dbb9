/*
 * A singleton facade over a StatusProvider built by reflection from ShellClasses.statusClass. Each
 * method creates the provider on first use, forwards to it if it exists, and otherwise reports the
 * missing implementation and returns a fallback.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public class NetworkCacheUtilsShell {
    private static volatile NetworkCacheUtilsShell instance;
    private StatusProvider impl;

    public static NetworkCacheUtilsShell getInstance() {
        if (instance == null) {
            synchronized (NetworkCacheUtilsShell.class) {
                if (instance == null) {
                    instance = new NetworkCacheUtilsShell();
                }
            }
        }
        return instance;
    }

    private StatusProvider createImpl() {
        if (ShellClasses.statusClass != null) {
            try {
                return (StatusProvider) ShellClasses.statusClass.newInstance();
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
        LogShell.getInstance().info("NetworkCacheUtilsShell", "no impl");
    }

    /**
     * -1 is the fallback when no provider can be created; isCacheValid falls back to false in the
     * same case.
     */
    public int getCacheType() {
        ensureImpl();
        if (impl != null) {
            return impl.getLevel();
        }
        reportNoImpl();
        return -1;
    }

    public boolean isCacheValid() {
        ensureImpl();
        if (impl != null) {
            return impl.isEnabled();
        }
        reportNoImpl();
        return false;
    }

}
