/*
 * Holds the process-wide vita manager, built lazily from a fixed config provider class, and the
 * final queries that read component state through VitaContext's module provider. getInstance
 * creates the config and asks it for the manager, whose constructor registers the config and
 * itself in VitaContext. It then runs the background tasks, the config's ready hook and startup
 * before publishing the instance. Background work is split between the creating thread and a pool
 * task, with cleaning, migration and gc posted later and in the main process only. Subclasses
 * supply fetching, installing and listener handling through the abstract methods.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.reporter.ErrorReporter;
import com.valdanor.pinduoduo.arch.vita.fs.component2.VitaComp;
import com.valdanor.pinduoduo.arch.vita.inner.DownloadingRegistry;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.NameVersion;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.arch.vita.callback.Verifier;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.appinit.core.VitaProviderImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class VitaManager {

    private static final String TAG = "Vita.VitaManager";
    /**
     * Read once when the class loads. When true, upgrading components are processed in the pool
     * task instead of on the thread that builds the manager.
     */
    private static final boolean asyncProcessUpgrading = AbTest.isTrue("vita_async_process_upgrading_comps_7160", false);

    /**
     * Volatile so the unlocked read in getInstance sees a fully published manager; it stays null
     * until every startup step has succeeded.
     */
    private static volatile VitaManager instance = null;
    private static Class<? extends VitaConfig> providerClass = null;

    static {
        // Set during class loading, before getInstance can run; getInstance builds no manager
        // while this is null.
        initProviderClass();
    }

    /**
     * Registers the config and this manager in VitaContext first, so code that runs later, such as
     * getBaseUrl and runHomeLaterTasks, finds them there.
     */
    public VitaManager(VitaConfig config){
        VitaContext.setDelegate(config);
        VitaContext.setVitaManager(this);
        initManager();
    }

    private static void initProviderClass(){
        providerClass = VitaProviderImpl.class;
    }

    private void initManager() {
    }

    /**
     * Uses double-checked locking: the fast path returns the published manager without taking the
     * lock. If building fails, the exception is logged, instance stays null and a fresh no-op
     * manager backed by a default provider is returned. Each later call therefore tries to build
     * again.
     */
    public static VitaManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            long start = SystemClock.currentThreadTimeMillis();
            synchronized (VitaManager.class) {
                if (instance != null) {
                    Logger.i(TAG, "The VitaManager has already been init");
                    return instance;
                } else {
                    Logger.i(TAG, "start create VitaManagerImpl in thread: %s", Thread.currentThread().getName());
                    if (providerClass != null) {
                        try {
                            Logger.i(TAG, "vitaProviderImplClz: %s", providerClass.getName());
                            // The provider class needs a no-argument constructor, and the new
                            // config is passed to its own createManager.
                            VitaConfig config = providerClass.getDeclaredConstructor().newInstance();
                            VitaManager vitaManager = config.createManager(config);
                            // Order matters here. Background tasks start before onManagerReady and
                            // startup, and the manager is published only after startup returns, so
                            // a throw from any step leaves instance null.
                            vitaManager.startBackgroundTasks();
                            config.onManagerReady(vitaManager);
                            vitaManager.startup();
                            instance = vitaManager;
                        } catch (Exception e) {
                            Logger.e(TAG, "VitaManager#newInstance fails", e);
                        }
                    }
                }
            }
            if (instance == null) {
                Logger.e(TAG, "Need Init VitaManager first");
                ErrorReporter.reportDummy("DummyVitaManager");
                return new NoopVitaManager(new DefaultVitaProvider());
            } else {
                // Reached by the building thread and by any thread that waited on the lock. It
                // stores the thread time spent since start in the lock holder.
                VitaContext.getLockHolder().setTimestamp(SystemClock.currentThreadTimeMillis() - start);
                Logger.i(TAG, "finish create ViewManager cost: %d", VitaContext.getLockHolder().getTimestamp());
                return instance;
            }
        }
    }

    public abstract void startup();

    public abstract void upgradeComps(List<NameVersion> compIds);

    public abstract void clearComps(String... compIds);

    public abstract void uninstallComps(String... compIds);

    @Deprecated
    public abstract String getCompPathLegacy(String compId);

    @Deprecated
    public abstract String[] getCompFilesLegacy(String compId);

    /**
     * An intercept wins: a non-empty intercept path makes the intercept version the answer.
     * Otherwise the installed version is returned only if the network's version check accepts it.
     * For example, with no install, or with an installed 1.2.0 that matches rejects, the result is
     * "0.0.0".
     */
    public final String getCompVersion(String compId) {
        InterceptManager interceptStore = getInterceptStore();
        if (!TextUtils.isEmpty(interceptStore.getInterceptPath(compId))) {
            String component = interceptStore.getInterceptVersion(compId);
            Logger.i("Vita.VitaManager", "get intercept comp version %s of comp: %s", component, compId);
            return component;
        }
        LocalComponentInfo compInfo = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        if (compInfo == null) {
            return "0.0.0";
        } else if (VitaContext.getModuleProvider().getNetwork().matches(compInfo.getCompId(), compInfo.getCompVersion())) {
            return compInfo.getCompVersion();
        } else {
            Logger.w(TAG, "compId: %s compVersion: %s is not valid by version control", compInfo.getCompId(), compInfo.getCompVersion());
            return "0.0.0";
        }
    }


    @Deprecated
    public abstract void registerChangeListenerLegacy(ComponentEventListener changeListener);

    public abstract Set<String> getAllCompIds();

    public abstract void preloadComps(List<String> compIds);

    public abstract void fetchComps(List<String> compIds, FetchReporter fetchReporter);
    public abstract void fetchCompsWithPolicy(List<String> compIds, String policyCode, FetchReporter fetchReporter, boolean resultIgnore);

    public abstract void fetchCompsWithOptions(List<String> compIds, String source, FetchReporter reporter, boolean resultIgnore, boolean shouldRefreshCache);

    public abstract DownloadingRegistry getComponentStorage();

    public abstract void setProcessCallback(ProcessCallback processCallback);

    public abstract void setFetchTimeout(long fetchTimeout);

    public abstract void cleanUp();

    public abstract List<LocalComponentInfo> getLocalComps();

    public abstract VitaComp getComponentFile(String compId);

    public final boolean hasComp(String compId){
        // Delegates to isCompAvailable, so this is true whenever the file store holds an entry for
        // compId.
        return isCompAvailable(compId, null);
    }

    /**
     * Both arguments must be non-empty. The result is then true only when the stored entry's
     * version field equals version exactly, so "1.2" does not match "1.2.0".
     */
    public final boolean hasCompVersion(String compId, String version) {
        if (TextUtils.isEmpty(compId)) {
            return false;
        } else if (TextUtils.isEmpty(version)) {
            return false;
        } else {
            LocalComponentInfo compInfo = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
            return compInfo != null && TextUtils.equals(compInfo.version, version);
        }
    }

    @Deprecated
    public final boolean isCompAvailableLegacy(String compId){
        return this.isCompAvailable(compId, null);
    }

    @Deprecated
    public final boolean isCompAvailable(String compId, String version) {
        if (TextUtils.isEmpty(compId)) {
            return false;
        } else {
            return VitaContext.getModuleProvider().getFileStore().getComponent(compId) != null;
        }
    }

    /**
     * Removes the installed component (its local info, then its files off the caller's thread);
     * false when it is protected, its lock can't be had, or nothing was removed.
     */
    public final boolean removeComponent(String compId) {
        return VitaContext.getModuleProvider().getFileSource().getComponentManager(compId).uninstallComp();
    }

    /**
     * Same as removeComponent, but only when the installed version is the given one.
     */
    public final boolean removeCompVersion(String compId, String version) {
        return VitaContext.getModuleProvider().getFileSource().getComponentManager(compId).uninstallCompVersion(version);
    }

    /**
     * Served by the module provider's services object, which getCompVersion consults before the
     * file store.
     */
    public final InterceptManager getInterceptStore() {
        return VitaContext.getModuleProvider().getServices();
    }

    public final void setGlobalParams(Map<String, String> globalPrams) {
        // The given map becomes the component store's virtual version map.
        VitaContext.getModuleProvider().getComponentStore().setVirtualVersionMap(globalPrams);
    }


    public boolean isCompBlocked(String compId, String version) {
        // The base answer is never blocked; subclasses may override it.
        return false;
    }


    /**
     * Each of the four deprecated block, unblock and decompress hooks does nothing here and
     * returns false.
     */
    @Deprecated
    public boolean decompressComponent(String compId, String triggerType) {
        return false;
    }

    @Deprecated
    public boolean unblockFakeComponent(String compId) {
        return false;
    }

    @Deprecated
    public boolean unblockComponent(String compId) {
        return false;
    }

    @Deprecated
    public boolean blockFakeComponent(String compId, String version) {
        return false;
    }

    /**
     * Only onCompStateChanged and onCompRemoved must be implemented. The newer batch callbacks
     * forward to the legacy ones with retry set to false, so a listener that overrides either form
     * is called.
     */
    public interface ComponentEventListener {
        void onCompStateChanged(String compId, String oldState, String newState);

        @Deprecated
        default void onCompsChangedLegacy(Set<String> compIds, @Deprecated boolean retry) {
        }

        default void onCompsChanged(Set<String> compIds) {
            onCompsChangedLegacy(compIds, false);
        }

        @Deprecated
        default void onCompsUpdatedLegacy(List<String> compIds, @Deprecated boolean retry) {
        }

        default void onCompsUpdated(List<String> compIds) {
            onCompsUpdatedLegacy(compIds, false);
        }

        void onCompRemoved(String compId);
    }

    /**
     * Runs on the thread calling getInstance while it holds the class lock. Upgrading components
     * are processed here unless the async switch is on, and runHomeLaterTasks is then queued on
     * the BS pool.
     */
    protected void startBackgroundTasks() {
        if (!asyncProcessUpgrading) {
            VitaContext.getModuleProvider().getMonitor().processUpgradingComps();
        }
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "VitaManagerImpl#processHomeLaterBackup", this::runHomeLaterTasks);
    }

    protected void runHomeLaterTasks() {
        // Fetched before the checks below but invoked only in the main process.
        VoidCallback voidCallback = VitaContext.getModuleProvider().getRouter();
        if (AbSwitchUtil.isVersionRecorderEnabled()) {
            // Requested only when the version recorder switch is on.
            VitaContext.getModuleProvider().getPushPull();
        }
        if (asyncProcessUpgrading) {
            VitaContext.getModuleProvider().getMonitor().processUpgradingComps();
        }

        // Everything below, including the delayed jobs, runs only in the main process; other
        // processes do only the steps above.
        if (VitaUtils.isMainProcess()) {
            voidCallback.invoke();
            VitaContext.getModuleProvider().getCleanerHost().refresh();
            VitaContext.getModuleProvider().getUpdater().checkUpdate();
            if (AbSwitchUtil.isAutoCleanEnabled()) {
                //异步启动vita清理
                Logger.i(TAG, "delay start vita clean");
                // Cleaning starts 30 s after this point, after the 15 s migration and the 25 s gc
                // jobs, all posted on the shared BS handler.
                HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("VitaManager#delayVitaClean", new Runnable() {
                    public void run() {
                        VitaContext.getModuleProvider().getCleaner().start(null);
                    }
                }, 30000L);
            }

            if (VitaContext.getDelegate().isMigrationEnabled()) {
                HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("VitaManager#delayVitaMigrate", new Runnable() {
                    public void run() {
                        VitaContext.getModuleProvider().getMonitor().doMigrate();
                    }
                }, 15000L);
            }
            if (VitaContext.getDelegate().isGcEnabled()) {
                HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("VitaManager#delayVitaGc", new Runnable() {
                    public void run() {
                        // Gc runs at most once per 24 hours (86,400,000 ms). With the last gc at
                        // 10:00, a check at 09:59 the next day sees 86,340,000 ms and returns. A
                        // missing key reads 0, so the first run passes.
                        long lastGcTime = VitaContext.getModuleProvider().getPrefs().getLong("last_gc_time", 0L);
                        boolean timeValid = System.currentTimeMillis() - lastGcTime > 86400000L;
                        if (!timeValid) {
                            Logger.i("Vita.VitaManager", "only allow execute gc one time a day, return");
                            return;
                        }
                        // An empty app-state guard means the app is in the background. Gc is then
                        // skipped and the stored time is left unchanged, so a later launch tries
                        // again.
                        boolean background = VitaContext.getModuleProvider().getAppState().isEmpty();
                        if (background) {
                            Logger.i("Vita.VitaManager", "app background, skip gc in .vita dir");
                            return;
                        }
                        VitaContext.getModuleProvider().getFileSource().runGc();
                        // Written only after runGc returns, so if runGc throws the old time is
                        // kept.
                        VitaContext.getModuleProvider().getPrefs().putLong("last_gc_time", System.currentTimeMillis());
                    }
                }, 25000L);
            }
        }
    }

    /**
     * Where vita's events go: each with its tags, string values and float and long data.
     */
    public interface IVitaReporter {
        void onReport(String eventName, Map<String, String> tagsMap, Map<String, String> strValuesMap, Map<String, Float> floatDataMap, Map<String, Long> longDataMap);
    }

    public interface StatsReporter {
        void onStats(String statsType, Map<String, String> params, Map<String, String> lvParams, Map<String, Float> fvParams, Map<String, Long> longParams);

        /**
         * Does nothing unless overridden, so implementers that need only onStats can ignore it.
         */
        default void onDetailedStats(long infoCode, Map<String, String> stringLvParams, Map<String, String> stringParam, Map<String, Float> floatLvParmas, Map<String, Long> longLvParma) {
        }
    }


    public interface ProcessCallback {
        /**
         * Receives the requested ids, a success flag and the typed fetch result with its message.
         */
        void onProcess(List<String> requestComps, boolean result, FetchReporter.FetchResult fetchResult);
    }

    public abstract int downloadComp(String compId, String version, String downloadUrl, Verifier verifier);

    public interface ErrorListener {
        void onError(int info, String msg);
    }
}
