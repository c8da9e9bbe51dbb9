/*
 * Static access point to the ITimeStamp implementation, fetched from AdapterImplContainer on first
 * use and kept afterwards; while the lookup returns null, each call repeats it.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.ITimeStamp;

@SuppressWarnings({"unused", "WeakerAccess"})
public class TimeStamp {

    private TimeStamp() {
    }

    private static volatile ITimeStamp impl;

    public static ITimeStamp instance() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(ITimeStamp.class);
        }
        return impl;
    }
}
