/*
 * Lazily creates one DynamicSoProvider from providerClass through its no-argument constructor,
 * falling back to a NullDynamicSoProvider when none can be made.
 */
package com.valdanor.pinduoduo.dynamic_so;

import com.valdanor.core.log.Logger;

import java.lang.reflect.InvocationTargetException;

public class DynamicSoProviderManager {
    private static volatile DynamicSoProvider provider;
    private static Class<? extends DynamicSoProvider> providerClass;

    public static DynamicSoProvider getProvider() {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // provider, and the lock stops two threads building two.
        if (provider == null) {
            synchronized (DynamicSoProviderManager.class) {
                Class<? extends DynamicSoProvider> cls = providerClass;
                if (provider == null && cls != null) {
                    try {
                        provider = newProvider(cls);
                    } catch (Throwable th) {
                        Logger.e("Pdd.DynamicSoProviderManager", "getProvider newInstance fail", th);
                    }
                }
            }
        }
        if (provider == null) {
            Logger.e("Pdd.DynamicSoProviderManager", "IDynamicSoProvider not init");
            // This fallback is new on each call and not cached.
            return new NullDynamicSoProvider();
        }
        return provider;
    }

    private static DynamicSoProvider newProvider(Class<? extends DynamicSoProvider> cls) throws IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {
        return cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
    }
}
