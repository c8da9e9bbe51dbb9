/*
 * Static access point to the INumberUtils implementation, fetched from AdapterImplContainer on
 * first use; a null result is retried on the next call instead of being cached.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.INumberUtils;

@SuppressWarnings({"unused", "WeakerAccess"})
public class NumberUtils {

    private NumberUtils() {
    }

    private static volatile INumberUtils impl;

    public static INumberUtils instance() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(INumberUtils.class);
        }
        return impl;
    }
}
