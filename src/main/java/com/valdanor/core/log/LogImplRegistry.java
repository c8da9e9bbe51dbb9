/*
 * Public hook that sets the provider class Logger builds on its next uncached lookup.
 */
package com.valdanor.core.log;

import com.valdanor.core.log.impl.LoggerProvider;

@SuppressWarnings("unused")
public class LogImplRegistry {

    public static void register(Class<? extends LoggerProvider> clazz) {
        Logger.getInstance().setImplClass(clazz);
    }
}
