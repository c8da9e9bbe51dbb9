/*
 * Static access point to the IMessageCenter implementation, which is resolved lazily through
 * AdapterImplContainer and cached in a volatile field once found.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.message.IMessageCenter;

public class MessageCenter {

    private MessageCenter() {
    }

    private static volatile IMessageCenter impl;

    public static IMessageCenter instance() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(IMessageCenter.class);
        }
        return impl;
    }
}
