/*
 * Static access point to the IDateUtils implementation, fetched lazily from AdapterImplContainer
 * and cached; a null result is not cached, so the lookup repeats on the next call.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.IDateUtils;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DateUtils {

    private DateUtils() {
    }

    private static volatile IDateUtils impl;

    public static IDateUtils instance() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(IDateUtils.class);
        }
        return impl;
    }
}
