/*
 * Supplies the Meco core with the app's threading, process and experiment services. Scheduling
 * calls map onto the app ThreadPool under ThreadBiz.Meco, using a sub executor for dex
 * optimization, a single executor, a scheduled executor, the UI queue and a worker handler. Status
 * queries read lifecycle, process and AB state. getSharedInstance returns one lazily created
 * instance, which MecoInitializer passes to RuntimeDispatcher.init.
 */
package com.valdanor.station.web.init;

import android.os.Handler;
import android.os.Looper;

import com.melvetor.android.common.build.ProcessInfo;
import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.android.meco.core.provider.MecoApiProvider;
import com.android.meco.core.provider.MecoExecutor;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * MecoCore调用本地接口的模板类
 *
 */
public class MecoProviderImpl implements MecoApiProvider {

    /**
     * Holder class: INSTANCE is built when getSharedInstance first touches the holder, and class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static MecoApiProvider INSTANCE = new MecoProviderImpl();
    }

    public static MecoApiProvider getSharedInstance() {
        return MecoProviderImpl.SingletonHolder.INSTANCE;
    }

    @Override
    public MecoExecutor getExecutorProvider() {
        // A new MecoExecutor object is made on each call; it keeps no state, so every one behaves
        // the same.
        return new MecoExecutor() {
            @Override
            public void submitDexOptimizeTask(Runnable runnable, String executeName) {
                // MecoDexOptimizer 的单例异步线程
                ThreadPool.getInstance().obtainSubExecutor(SubThreadBiz.MecoDexOptimizer).submit(ThreadBiz.Meco, executeName, runnable);
            }

            @Override
            public void postUiTaskDelayed(String tag, Runnable runnable, long delayMillis) {
                // UI线程延迟执行，延迟时间为 delayMillis
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Meco, tag, runnable, delayMillis);
            }

            @Override
            public void scheduleOnSingleThread(Runnable runnable, String executeName, long vaildTime) {
                // MecoCore专用的单例异步线程
                ThreadPool.getInstance().obtainSingleExecutor(ThreadBiz.Meco).scheduleTask(ThreadBiz.Meco, executeName, runnable, vaildTime, TimeUnit.MILLISECONDS);
            }


            @Override
            public void scheduleOnScheduledThread(Runnable runnable, String executeName, long vaildTime) {
                // MecoCore专用的定时线程
                ThreadPool.getInstance().obtainScheduledExecutor(ThreadBiz.Meco).scheduleTask(ThreadBiz.Meco, executeName, runnable, vaildTime, TimeUnit.MILLISECONDS);
            }
        };
    }


    @Override
    public void setExtraParams(Map<String, Object> params) {
    }

    @Override
    public boolean isAppForeground() {
        // 提供当前进程的前后台状态
        return !((ActivityLifecycleManager.getInstance().isInBackground()));
    }

    @Override
    public void postOnWorkerThread(Runnable job, long delayTime) {
        // 在Meco WorkerThread中延迟执行
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Meco).postDelayed("MecoApiProviderImpl" + "#" + "postOnWorkerThread", job, delayTime);
    }

    @Override
    public boolean isMainProcess() {
        // Core所在的进程是否是主进程
        return ProcessInfo.isMainProcessType();
    }

    @Override
    public Handler createDexOptimizerHandler(Looper looper) {
        // Meco DexOptimizer 专用的取Handler能力
        return HandlerBuilder.generate(ThreadBiz.Meco, looper).buildOrigin("Meco" + "#" + "DexOptimizer");
    }

    @Override
    public boolean isMecoEnabled() {
        // 控制目前的逻辑流中是否使用MecoCore
        return AbTest.isTrue("ab_station_enable_meco_2220", true);
    }

    @Override
    public void recordSoUuid(String soName, String largeUuid, String platformReleaseUuid) {
        PapmContext.getInstance().putSoUuid(largeUuid, platformReleaseUuid);
    }


}
