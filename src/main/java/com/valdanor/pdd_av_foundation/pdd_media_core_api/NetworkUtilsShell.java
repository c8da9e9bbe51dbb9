/*
 * A singleton facade over a DeviceCapability built by reflection from
 * ShellClasses.capabilityClass. Each call creates the object if needed and forwards to it. Without
 * one, the call reports the missing implementation, and methods that return a value fall back to
 * false or -1.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.content.Context;

public class NetworkUtilsShell {
    private static volatile NetworkUtilsShell instance;
    private DeviceCapability impl;

    public static NetworkUtilsShell getInstance() {
        if (instance == null) {
            synchronized (NetworkUtilsShell.class) {
                if (instance == null) {
                    instance = new NetworkUtilsShell();
                }
            }
        }
        return instance;
    }

    private DeviceCapability createImpl() {
        if (ShellClasses.capabilityClass != null) {
            try {
                return (DeviceCapability) ShellClasses.capabilityClass.newInstance();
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
        LogShell.getInstance().info("NetworkUtilsShell", "no impl");
    }

    /**
     * The context is passed through unchanged, and the result is false when no DeviceCapability
     * exists.
     */
    public boolean isNetworkAvailable(Context context) {
        ensureImpl();
        if (impl != null) {
            return impl.isSupported(context);
        }
        reportNoImpl();
        return false;
    }

    /**
     * Without an implementation the listener is not kept anywhere, so it will not be called even
     * if creation succeeds later.
     */
    public void addListener(DeviceCapability.CapabilityListener capabilityListener) {
        ensureImpl();
        if (impl != null) {
            impl.setListener(capabilityListener);
        } else {
            reportNoImpl();
        }
    }

    /**
     * Both integer getters fall back to -1, so a caller can tell the fallback apart from any
     * non-negative code.
     */
    public int getNetworkType() {
        ensureImpl();
        if (impl != null) {
            return impl.getVersionCode();
        }
        reportNoImpl();
        return -1;
    }

    public int getNetworkSubtype(Context context) {
        ensureImpl();
        if (impl != null) {
            return impl.getStatusCode(context);
        }
        reportNoImpl();
        return -1;
    }

    public boolean isWifi() {
        ensureImpl();
        if (impl != null) {
            return impl.isActive();
        }
        reportNoImpl();
        return false;
    }

    public boolean isConnected() {
        ensureImpl();
        if (impl != null) {
            return impl.isReady();
        }
        reportNoImpl();
        return false;
    }

}
