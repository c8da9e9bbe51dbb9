/*
 * Static access point to the IAppBuildInfo implementation, which is fetched lazily from
 * AdapterImplContainer on first use and cached in a volatile field.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.IAppBuildInfo;

public class AppBuildInfo {

    private AppBuildInfo() {
    }

    private static volatile IAppBuildInfo impl;

    public static IAppBuildInfo instance() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(IAppBuildInfo.class);
        }
        return impl;
    }
}
