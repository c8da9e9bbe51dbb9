/*
 * Entry point to remote configuration. The static provider, a DummyRcProvider by default, decides
 * what getInstance builds. DummyRcProvider yields a NoOpRemoteConfig that is returned but never
 * stored. A real provider yields the instance that ConfigInitializer builds from the provider's
 * store supplier, which is kept as the singleton and has its build cost reported. Static helpers
 * cache enabled experiment answers, forward listener registration to ListenerManager and create
 * the header interceptor. The abstract methods declare the reads, subscriptions, updates and stats
 * reporting that subclasses provide.
 */
package com.valdanor.pinduoduo.arch.config;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.debugger.Debugger;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.arch.config.internal.NoOpRemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.StartupCostUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;

public abstract class RemoteConfig {
    private static final String TAG = "PinRC.RemoteConfig";
    private static final String DUMMY_INSTANCE_ERROR_CONFIG = "com.valdanor.pinduoduo.arch.config.RConfig";
    private static final String AB_INIT_COST = "ab-init";
    private static final String REMOTE_CONFIG_INSTANCE = "remote_config_instance";
    private static String prodName;
    private static String testName;
    private static String versionName;
    /**
     * Assigned only once a real instance is built, and stays null while DummyRcProvider is the
     * provider.
     */
    private static volatile RemoteConfig INSTANCE;
    private static final Object lock = new Object();
    /**
     * Static flag changed only through setInitFlag; isReady returns it for every instance.
     */
    private static boolean initDone = false;
    private static boolean debugMode = false;
    private static boolean asyncEnabled = true;
    /**
     * Holds only true answers, keyed by experiment id, and is written only after a real instance
     * exists.
     */
    private static final Map<Integer, Boolean> expCache = new ConcurrentHashMap<>();

    /**
     * Starts as DummyRcProvider, so any call before setProvider gets the inert behaviour.
     */
    private static RemoteConfigProvider provider = new DummyRcProvider();

    public static RemoteConfigProvider getProvider() {
        // While DummyRcProvider is in use, each call files a dummy-instance report with a new
        // Throwable that carries the caller's stack.
        if (provider instanceof DummyRcProvider) {
            ReportUtils.reportDummyInstance("com.valdanor.pinduoduo.arch.config.DummyRcProvider", new Throwable());
        }
        return provider;
    }

    /**
     * Reads provider once into a local, so the dummy check and the store request use the same
     * object.
     */
    private static RemoteConfig createInstance() {
        long start = System.currentTimeMillis();
        RemoteConfigProvider current = provider;
        if (current instanceof DummyRcProvider) {
            Logger.w("PinRC.RemoteConfig", "rcProvider is null");
            return new NoOpRemoteConfig();
        }
        // The first timing covers obtaining the store supplier (create_mmkv) and the second covers
        // ConfigInitializer.init (onInit-cost).
        Supplier<ConfigStore> e = current.getConfigStore("mango-config", true);
        long stored = System.currentTimeMillis();
        RemoteConfig instance = ConfigInitializer.init(e);
        long end = System.currentTimeMillis();
        ReportUtils.reportCostTime("create_mmkv", stored - start);
        ReportUtils.reportCostTime("onInit-cost", end - stored);
        return instance;
    }

    /**
     * Because NoOp instances are never stored, a real provider set after earlier getInstance calls
     * still lets the next call build a real instance.
     */
    public static void setProvider(RemoteConfigProvider p) {
        provider = p;
        Logger.i("PinRC.RemoteConfig", "set remote config provider");
    }


    public static boolean isAsyncEnabled() {
        return asyncEnabled;
    }

    public static void setInitFlag(boolean flag) {
        initDone = flag;
    }

    public static String getNameForEnv(boolean isProduction) {
        return isProduction ? prodName : testName;
    }

    public boolean isReady() {
        return initDone;
    }

    public static String getBuildVersion() {
        return versionName;
    }

    /**
     * Double-checked locking on the volatile INSTANCE, so creation and cost reporting run at most
     * once for a real instance.
     */
    public static RemoteConfig getInstance() {
        if (INSTANCE == null) {
            synchronized (lock) {
                if (INSTANCE == null) {
                    long cpuStartTime = SystemClock.currentThreadTimeMillis();
                    long startTime = SystemClock.elapsedRealtime();
                    RemoteConfig tmpInstance = createInstance();
                    // The NoOp is returned without being assigned to INSTANCE, so every later call
                    // repeats creation and reporting until a real provider is set.
                    if (tmpInstance instanceof NoOpRemoteConfig) {
                        Logger.i(TAG, "rcProvider is dummy, instanceTemp: " + tmpInstance);
                        ReportUtils.reportDummyInstance(DUMMY_INSTANCE_ERROR_CONFIG, new Throwable());
                        return tmpInstance;
                    }
                    INSTANCE = tmpInstance;
                    Logger.i(TAG, "INSTANCE: " + INSTANCE);
                    // Reports both the elapsed wall time and this thread's CPU time spent building
                    // the instance.
                    if (startTime > 0) {
                        long abInitCostCpuTime = SystemClock.currentThreadTimeMillis() - cpuStartTime;
                        ReportUtils.reportCostTimeWithCpu(AB_INIT_COST, SystemClock.elapsedRealtime() - startTime, abInitCostCpuTime);
                    }
                    StartupCostUtil.logStartupCost(REMOTE_CONFIG_INSTANCE, startTime);
                }
            }
        }
        return INSTANCE;
    }

    public static boolean isInitialized() {
        // Stays false after calls that produced only NoOp instances, since those are not stored.
        return INSTANCE != null;
    }

    public static boolean isCustomProvider() {
        return !(provider instanceof DummyRcProvider);
    }

    /**
     * Reads the cache first; on a miss it asks the instance and caches an enabled answer once initialized
     * (the update flags it reads only turn from false to true).
     */
    public static boolean isExperimentEnabled(int expId) {
        synchronized (expCache) {
            Boolean cachedValue = NullSafeOps.safeMapGet(expCache, expId);
            if (cachedValue != null) {
                return UnboxGuard.unboxBoolean(cachedValue);
            }
        }
        // This runs outside the lock, so two threads can both miss and ask the instance; a second
        // put just stores the same true value. For example, if expId 5 answers false it is asked
        // again on every call, but once it answers true after initialization, later calls are
        // served from the cache.
        boolean enabled = getInstance().isEnabledFor(expId);
        if (enabled && isInitialized()) {
            expCache.put(expId, enabled);
        }
        return enabled;
    }

    public abstract boolean getBooleanConfig(String key, boolean defaultValue);

    public abstract String getStringConfig(String key);

    public abstract String getConfigFromMap(Map<String, String> map);

    public abstract String getStringByKey(String relatedFlag);

    public abstract String getRawString(String key);

    public final Interceptor createInterceptor() {
        // Each call gives a new interceptor with its own cached header value.
        return new PddConfigInterceptor();
    }

    public abstract void setProcessName(String processName);

    public abstract void addStatListener(StatChangeListener cvvListener);

    public abstract void removeStatListener(StatChangeListener cvvListener);

    public abstract void addCvvListener(CvvChangeListener listener);

    public abstract void removeCvvListener(CvvChangeListener listener);

    public static boolean addListener(String key, boolean isEnabled, ConfigChangeListener listener) {
        // The listener methods are static and go straight to the ListenerManager singleton, so
        // they work before any instance has been created.
        return ListenerManager.getInstance().registerListener(key, isEnabled, listener);
    }

    public static boolean removeListener(String key, ConfigChangeListener listener) {
        return ListenerManager.getInstance().removeListener(key, listener);
    }

    public static void addGlobalListener(GlobalListener listener) {
        ListenerManager.getInstance().addGlobalListener(listener);
    }

    public static void removeGlobalListener(GlobalListener listener) {
        ListenerManager.getInstance().removeGlobalListener(listener);
    }

    public static void addExpListener(String key, boolean isEnabled, ExpKeyChangeListener listener) {
        ListenerManager.getInstance().registerExpKeyListener(key, isEnabled, listener);
    }

    public static void removeExpListener(String key, ExpKeyChangeListener listener) {
        ListenerManager.getInstance().removeExpKeyListener(key, listener);
    }

    public abstract void clearCache();

    public abstract void syncConfig();

    public abstract void forceUpdate();

    public abstract String getSessionKey();

    public abstract String getUserId();

    public abstract long getLastUpdateTime();

    public abstract long getLoadTime();

    public abstract void updateConfig(String key, boolean forceRemote);

    public abstract String reportStats(boolean includeGroup,
                                       ReportType2 reportType, long groupId, Map<String, String> stringString,
                                       Map<String, String> tagString, Map<String, List<Long>> tagLong, Map<String, List<Float>> tagFloat);

    public abstract boolean getBooleanAndListen(String key,
                                                boolean defValue, ConfigChangeListener listener);

    public abstract void subscribeExp(String key, boolean isEnabled,
                                      ExpKeyChangeListener listener);

    public abstract void subscribe(String key,
                                   ExpKeyChangeListener listener);

    public abstract boolean isEnabledFor(int expId);


    public abstract String getStringOrDefault(String key, String defaultValue);

    public abstract Debugger getStore();

    public abstract Debugger getDebugStore();

    public abstract boolean getBooleanOrDefault(String key, boolean defaultValue);

    public abstract String getStringWithDefault(String key, String defaultValue);

}
