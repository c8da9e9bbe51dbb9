/*
 * Static access point to the IThreadPool implementation, resolved lazily through
 * AdapterImplContainer and cached in a volatile field.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.IThreadPool;

public class ThreadPool {

    private ThreadPool() {
    }

    private static volatile IThreadPool impl;

    public static IThreadPool instance() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(IThreadPool.class);
        }
        return impl;
    }
}
