/*
 * Static access point to the IBaseApplication implementation, which is looked up from
 * AdapterImplContainer when first needed, plus a shortcut to its Context.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import android.content.Context;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.IBaseApplication;

@SuppressWarnings({"unused", "WeakerAccess"})
public class BaseApplication {

    private BaseApplication() {
    }

    private static volatile IBaseApplication impl;

    public static IBaseApplication impl() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(IBaseApplication.class);
        }
        return impl;
    }

    // Throws NullPointerException if the container yields no IBaseApplication implementation.
    public static Context getContext() {
        return impl().getContext();
    }
}
