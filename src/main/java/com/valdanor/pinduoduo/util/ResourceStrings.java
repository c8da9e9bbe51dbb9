/*
 * Static entry point for string lookup: it lazily creates a single ConfigStringResolver and
 * forwards every call to it.
 */
package com.valdanor.pinduoduo.util;

public class ResourceStrings {
    /**
     * Starts true and nothing here reassigns it, so the resolver tries config strings first.
     */
    private static boolean enabled = true;

    public synchronized static String getString(int resId) {
        return getStringFromProvider(resId);
    }

    private static volatile StringResourceProvider provider;

    public synchronized static String getStringFromProvider(int resId) {
        return getProvider().getString(resId);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        return getProvider().getFormattedString(resId, formatArgs);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static StringResourceProvider getProvider() {
        // Double-checked locking on the volatile field builds only one resolver, even when several
        // first calls run concurrently.
        if (provider == null) {
            synchronized (ResourceStrings.class) {
                if (provider == null) {
                    provider = new ConfigStringResolver();
                }
            }
        }
        return provider;
    }


}
