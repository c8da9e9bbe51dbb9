/*
 * Static access point to the IMarketPresentUtils implementation, fetched from AdapterImplContainer
 * on first use; a null result is looked up again on the next call.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.IMarketPresentUtils;

public class MarketPresentUtils {

    private MarketPresentUtils() {
    }

    private static volatile IMarketPresentUtils impl;

    public static IMarketPresentUtils instance() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(IMarketPresentUtils.class);
        }
        return impl;
    }
}
