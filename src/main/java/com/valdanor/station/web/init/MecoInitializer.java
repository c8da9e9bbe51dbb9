/*
 * Starts the Meco runtime once per process and tracks whether it is set up. onAppStart and
 * ensureInit both reach the synchronized doInit, whose initialized flag lets initMecoSDK run at
 * most once. That step registers the app's provider, logger, tracker and config adapters with
 * RuntimeDispatcher, queues the core preload on a pool, then sets mecoReady and reports.
 * refreshNovaAdapter separately hooks either the Meco or the system WebView library, once startup
 * is ready.
 */
package com.valdanor.station.web.init;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.webkit.WebView;

import com.android.common.util.ReflectionUtil;
import com.valdanor.basiccomponent.nova_adaptor.NovaAdapter;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.utils.H5CacheCleaner;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.station.web.report.MecoInitReport2;
import com.valdanor.station.web.utils.CacheClearManager;

import garnolix.runtime.RuntimeDispatcher;

import java.util.concurrent.atomic.AtomicBoolean;

public class MecoInitializer {
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set right after the core preload is queued, not when it finishes, so true does not mean the
     * preload has run.
     */
    private static final AtomicBoolean mecoReady = new AtomicBoolean(false);
    /**
     * Set before the work, so a refresh that throws is not tried again.
     */
    private static boolean novaRefreshed = false;

    public static boolean isMecoReady() {
        return mecoReady.get();
    }

    /**
     * Only this path registers the cache-clear listener, and only after doInit returns on the
     * startup pool.
     */
    public static void onAppStart(Context context) {
        Logger.i("Uno.FastJs", "onAppStart");
        ThreadPool.getInstance().computeTask(ThreadBiz.Startup, "FastJs#onAppStart", new Runnable() {
            @Override
            public void run() {
                MecoInitializer.doInit(context);
                H5CacheCleaner.getInstance().addCacheClearListener(new CacheClearManager());
            }
        });
    }

    /**
     * Runs doInit on the caller's thread; because doInit is synchronized, a caller that arrives
     * while the startup task is initializing waits for it.
     */
    public static void ensureInit(Context context) {
        Logger.i("Uno.FastJs", "ensureInit");
        doInit(context);
    }

    public static void refreshNovaAdapter() {
        // Calls made before StartupUtils.ready do nothing and leave the once-only flag unset, so a
        // later call can still refresh.
        if (!novaRefreshed && StartupUtils.ready) {
            novaRefreshed = true;
            try {
                if (RuntimeDispatcher.isRunning()) {
                    NovaAdapter.refreshHook("type_meco_nova", "libwebviewchromiummeco.so");
                    return;
                }

                // meco未运行时，通过反射读取系统WebView的库信息
                Object IWebViewUpdateServiceClazz = ReflectionUtil.invokeStatic(WebView.class.getClassLoader(), "android.webkit.WebViewFactory", "getUpdateService");
                Class<?> IWebViewUpdateServiceClazz1 = Class.forName("android.webkit.IWebViewUpdateService");
                // Asks the update service for the current provider, then reads its packageInfo
                // field; the library name comes from the com.android.webview.WebViewLibrary
                // metadata entry.
                Object IWebViewUpdateServiceObj = ReflectionUtil.invokeMethod(IWebViewUpdateServiceClazz, IWebViewUpdateServiceClazz1, "waitForAndGetProvider", null, null);


                Class<?> WebViewProviderResponseClazz = Class.forName("android.webkit.WebViewProviderResponse");
                PackageInfo packageInfo = (PackageInfo) ReflectionUtil.getFieldValue(WebViewProviderResponseClazz, "packageInfo", IWebViewUpdateServiceObj);
                if (packageInfo != null) {
                    NovaAdapter.refreshHook("type_system_nova", packageInfo.applicationInfo.metaData.getString("com.android.webview.WebViewLibrary"));
                    Logger.i("Uno.FastJs", "refreshHook");
                }
            } catch (Exception e) {
                Logger.e("Uno.FastJs", "refreshNovaAdapter: " + NullSafeOps.safeExceptionMessage(e));
            }
        }
    }


    /**
     * The flag is set before initMecoSDK runs, so an exception from it reaches the caller and
     * later calls do not retry.
     */
    private static synchronized void doInit(Context context) {
        if (!initialized.get()) {
            initialized.set(true);
            Logger.i("Uno.FastJs", "doInit: begin");
            if (context == null || context instanceof Activity) {
                PddActivityThread.getApplication();
            }
            initMecoSDK();
        }
    }

    private static void initMecoSDK() {
        Logger.i("Uno.FastJs", "initMecoSDK, begin");
        // The logged cost covers registration and queuing only, since the preload runs on another
        // thread.
        long initStartTime = SystemClock.elapsedRealtime();
        doInitMecoSDK();
        mecoReady.set(true);
        MecoInitReport2.report();
        long initEndTime = SystemClock.elapsedRealtime();
        Logger.i("Uno.FastJs", "initMecoSDK, cost: " + (initEndTime - initStartTime));
    }

    private static void doInitMecoSDK() {
        Logger.i("Uno.FastJs", "doInitMecoSDK, begin MecoSDK init");
        // Must run before preloadAndInitCore queues the core init, because the core relies on these
        // providers.
        RuntimeDispatcher.init(
                PddActivityThread.getApplication(),
                MecoSdkManager.getInstance().getLoader(),
                MecoProviderImpl.getSharedInstance(),
                new MecoLoggerAdapter(),
                new MecoTrackerAdapter(),
                new MecoConfigSource()
        );

        // Queued so the caller does not wait for the core preload; the pool is whichever one
        // FastJsThreadPoolUtil selects.
        FastJsThreadPoolUtil.runTaskOnPool("FastJs#doInitMecoSDK", () -> preloadAndInitCore());

        Logger.i("Uno.FastJs", "doInitMecoSDK, run: ensureCoreInit");
        if (RuntimeDispatcher.isStarted()) {
            Logger.i("Uno.FastJs", "doInitMecoSDK, run: correctKernelTypeAfterInit");
        }
    }

    private static void preloadAndInitCore() {
        // Throwable is caught so a core failure is logged instead of escaping on the pool thread.
        try {
            Logger.i("Uno.FastJs", "doInitMecoSDK, run: begin preload & Core init");
            RuntimeDispatcher.disableDebugMode(); // the dispatcher's preload: core init, then preload
        } catch (Throwable t) {
            Logger.e("Uno.FastJs", "doInitMecoSDK", t);
        }
    }


}
