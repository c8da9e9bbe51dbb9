/*
 * Hands AbTest the provider class it instantiates lazily on first lookup.
 */
package com.valdanor.core.ab;

import com.valdanor.core.ab.impl.AbTestProvider;

public class AbTestRegistry {

    public static void register(Class<? extends AbTestProvider> implClass) {
        AbTest.getInstance().setImplClass(implClass);
    }

}
