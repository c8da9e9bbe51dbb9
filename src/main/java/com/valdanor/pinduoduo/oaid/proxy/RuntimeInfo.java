/*
 * Static access point to the IRuntimeInfo implementation, fetched from AdapterImplContainer on
 * first use; a null result is not cached, so the lookup is retried.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.IRuntimeInfo;

@SuppressWarnings({"unused", "WeakerAccess"})
public class RuntimeInfo {

    private RuntimeInfo() {
    }

    private static volatile IRuntimeInfo impl;

    public static IRuntimeInfo instance() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(IRuntimeInfo.class);
        }
        return impl;
    }
}
