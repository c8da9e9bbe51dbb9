/*
 * Static access point to the IDeprecatedAb implementation, which is fetched from
 * AdapterImplContainer on first use and kept in a volatile field afterwards.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.IDeprecatedAb;

public class DeprecatedAb {

    private DeprecatedAb() {
    }

    private static volatile IDeprecatedAb impl;

    public static IDeprecatedAb instance() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(IDeprecatedAb.class);
        }
        return impl;
    }
}
