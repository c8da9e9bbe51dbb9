/*
 * Builds the process-wide RemoteConfig at startup. onInit stores the MMKV supplier and creates the
 * shared EventDispatcher around the ListenerManager singleton. It then picks a trigger by process
 * type and initializes that trigger and ConfigDelegate. Finally it returns a RemoteConfigInternal
 * wired to the same listener manager and trigger. The static getters only read what onInit set, so
 * they hold nothing useful before it runs.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.trigger.MainTrigger;
import com.valdanor.pinduoduo.arch.config.internal.trigger.NoopTrigger;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class Initializer {
    private static final String TAG = "Apollo.Initializer";
    /**
     * getMyMMKV calls get() on this supplier on every call; before onInit it is null and the call
     * throws NullPointerException.
     */
    private static Supplier<MyMMKV> myMMKV;
    private static EventDispatcher dispatcher;




    public static MyMMKV getMyMMKV() {
        return myMMKV.get();
    }
    public static EventDispatcher getDispatcher() {
        return dispatcher;
    }


    public static RemoteConfig onInit(Supplier<MyMMKV> mmkv) {
        myMMKV = mmkv;

        // Times the two setup steps separately and reports them as "lm-cost" and
        // "event-dispatcher-cost".
        long lmStart = System.currentTimeMillis();
        ListenerManager listenerManager = ListenerManager.getInstance();
        long lmCost = System.currentTimeMillis() - lmStart;
        dispatcher = new EventDispatcher(listenerManager, Foundation.getInstance().getApplication());
        // Subtracting both lmCost and lmStart leaves only the dispatcher construction time:
        // lmStart=1000, lmCost=5 and now=1012 give 7.
        long dispatchCost = System.currentTimeMillis() - lmCost - lmStart;
        ReportUtils.reportCostTime("lm-cost",lmCost);
        ReportUtils.reportCostTime("event-dispatcher-cost",dispatchCost);

        ITrigger trigger;
        // NoopTrigger is used only when the process is neither the main nor the titan process;
        // either of those gets MainTrigger.
        if (!MUtils.isMainProcess() && !MUtils.isTitanProcess()) {
            trigger = new NoopTrigger(dispatcher);
        } else {
            trigger = new MainTrigger(dispatcher);
        }
        // The trigger is initialized before ConfigDelegate.init receives it.
        trigger.onInit();
        try {
            ConfigDelegate.init(trigger);
            // ConfigDelegate.get() runs as an IO task, so any work it does is kept off the calling
            // thread; an exception inside the task is not caught by the surrounding try.
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "RemoteConfig#ConfigDelegateInit", new Runnable() {
                @Override
                public void run() {
                    ConfigDelegate.get();
                }
            });
        }catch (Throwable e) {
            // An init failure is only logged, and startup continues so a RemoteConfig is still
            // returned.
            Logger.e(TAG, "ConfigDelegate init error: " + SafeCalls.getMessage(e));
        }

        UpdateToDate.asyncRegisterBroadcast();
        RemoteConfig config = new RemoteConfigInternal(listenerManager, trigger);
        // An empty builder supplies the default configuration, which is applied before the
        // instance is handed out.
        config.configuration(new RemoteConfig.Configuration.Builder().build());
        return config;
    }


}
