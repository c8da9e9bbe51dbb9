package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.local.LocalConfigStore;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.lang.reflect.Field;

/**
 * Tests share one process (Robolectric keeps static state between test classes), while the config
 * module builds its singletons once per process from the first provider and application. A test
 * that sets its own provider calls this first, so it starts as a fresh process does: no
 * Foundation, no RemoteConfig instance, no init flag, no config manager, facade, dispatcher, local
 * store or MMKV error record.
 */
public final class FreshConfigProcess {

    private FreshConfigProcess() {
    }

    public static void reset() throws Exception {
        clear(Foundation.class, "instance");
        clear(RemoteConfig.class, "INSTANCE");
        clear(ConfigManager.class, "instance");
        clear(com.valdanor.pinduoduo.arch.config.internal.ConfigFacade.class, "instance");
        clear(com.valdanor.pinduoduo.arch.config.facade.ConfigFacade.class, "instance");
        clear(ConfigDispatcher.class, "instance");
        clear(LocalConfigStore.class, "instance");
        clear(com.valdanor.pinduoduo.arch.config.internal.MMKVFileErrorHelper.class, "instance");
        Field initDone = RemoteConfig.class.getDeclaredField("initDone");
        initDone.setAccessible(true);
        initDone.setBoolean(null, false);
    }

    private static void clear(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
