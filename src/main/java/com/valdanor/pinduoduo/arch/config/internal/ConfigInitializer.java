/*
 * Bootstraps the remote config module. init stores the ConfigStore supplier, builds the shared
 * EventDispatcher over the ListenerManager singleton, reports how long each took, and picks a
 * trigger. It then warms ConfigFacade on an IO thread, registers update listeners and returns a
 * RemoteConfigInternal wired to the same ListenerManager. getConfigStore and the MyMMKV from
 * getInstance both resolve the store through the supplier, so init must have run before either is
 * used.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.event.ChangedKeyManager;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.trigger.ContextTrigger;
import com.valdanor.pinduoduo.arch.config.internal.trigger.MainTrigger;
import com.valdanor.pinduoduo.arch.config.internal.trigger.NoopTrigger;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class ConfigInitializer {
    private static Supplier<ConfigStore> configHolder;
    /**
     * Null until init runs; getDispatcher returns it as is.
     */
    private static EventDispatcher dispatcher;

    public static EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public static RemoteConfig init(Supplier<ConfigStore> configHolder2) {
        configHolder = configHolder2;
        long time = System.currentTimeMillis();
        ListenerManager listenerManager = ListenerManager.getInstance();
        long lmInitTime = System.currentTimeMillis();
        dispatcher = new EventDispatcher(listenerManager, Foundation.getInstance().getApplication());
        long dispatcherInitTime = System.currentTimeMillis();
        // lm-cost measures only ListenerManager.getInstance, and event-dispatcher-cost only the
        // EventDispatcher constructor, since each is the difference of adjacent timestamps.
        ReportUtils.reportCostTime("lm-cost", lmInitTime - time);
        ReportUtils.reportCostTime("event-dispatcher-cost", dispatcherInitTime - lmInitTime);
        // MainTrigger when either debug or test mode is enabled, NoopTrigger otherwise; both
        // receive the same dispatcher.
        ContextTrigger trigger = ConfigUtils.isDebugEnabled() || ConfigUtils.isTestEnabled() ? new MainTrigger(dispatcher) : new NoopTrigger(dispatcher);
        try {
            // Warm up the config facade and delegate off the calling thread
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "RemoteConfig#ConfigDelegateInit", new Runnable() {
                @Override
                public void run() {
                    ConfigFacade.getInstance();
                }
            });
        } catch (Throwable e) {
            // Catches only a failure to schedule the task; an exception thrown later inside run
            // does not reach this block.
            Logger.e("PinRC.Initializer", "ConfigDelegate init error: " + NullSafeOps.getMessage(e));
        }
        UpdateToDate.registerBroadcast();
        ChangedKeyManager.registerUpdateListener(listenerManager);
        return new RemoteConfigInternal(listenerManager, trigger);
    }

    public static ConfigStore getConfigStore() {
        return configHolder.get();
    }

    /**
     * Built during class initialization, before init can have set configHolder, so it is given a
     * method reference rather than the store itself.
     */
    private static final MyMMKV kv = new ConfigStoreKv(ConfigInitializer::getConfigStore);

    /**
     * The module's own key-value state, kept in the store init was given.
     */
    public static MyMMKV getInstance() {
        return kv;
    }
}
