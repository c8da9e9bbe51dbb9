/*
 * Resolves string resources by id through one lazily created TextResolver that forwards to
 * ResourceStrings. The plain lookups are synchronized on the class while the formatted ones are
 * not, and both go through getProvider.
 */
package com.valdanor.station.util;

import com.valdanor.pinduoduo.util.ResourceStrings;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.config.TextResolver;

public class StringResourceUtil {
    private static boolean isEnabled = true;

    /**
     * volatile, so the double-checked creation in getProvider publishes a fully built resolver to
     * other threads.
     */
    private static volatile TextResolver mProvider;

    public static synchronized String getString(final int resId) {
        return getStringInternal(resId);
    }

    public static String getFormattedString(final int resId,
                                            final Object... formatArgs) {
        return formatStringInternal(resId, formatArgs);
    }

    public static synchronized String getStringInternal(final int resId) {
        return getProvider().getString(resId);
    }

    public static String formatStringInternal(final int resId,
                                              final Object... formatArgs) {
        return getProvider().formatString(resId, formatArgs);
    }

    public static boolean isEnabled() {
        // True whenever AppInfo.isDebugEnabled() is false. Otherwise the result follows the
        // isEnabled field.
        return !AppInfo.isDebugEnabled() || isEnabled;
    }

    private static TextResolver getProvider() {
        // The field is checked once without the lock and again inside it, so concurrent first
        // callers create only one resolver.
        if (mProvider == null) {
            synchronized (StringResourceUtil.class) {
                if (mProvider == null) {
                    // Strings come from the app's string resolver: the config strings first, then
                    // the resources.
                    mProvider = new TextResolver() {
                        @Override
                        public String getString(int resid) {
                            return ResourceStrings.getString(resid);
                        }

                        @Override
                        public String formatString(int resid, Object... format) {
                            return ResourceStrings.getFormattedString(resid, format);
                        }
                    };
                }
            }
        }
        return mProvider;
    }
}
