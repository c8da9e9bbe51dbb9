/*
 * Static access point to the IRomOsUtil implementation, looked up lazily in AdapterImplContainer
 * and held in a volatile field once it is non-null.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.IRomOsUtil;

@SuppressWarnings({"unused", "WeakerAccess"})
public class RomOsUtil {

    private RomOsUtil() {
    }

    private static volatile IRomOsUtil impl;

    public static IRomOsUtil instance() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(IRomOsUtil.class);
        }
        return impl;
    }
}
