/*
 * Loads an installed patch into the running process. It finds the patch jar for a version through
 * StorageHelper, builds a class loader for it, creates the patch's com.epatch.EfixInfo class,
 * loads an optional resource package, and publishes the result through ApplyHelper, EfixUtils and
 * PatchRunningInfo. load is the startup path: it installs a crash handler, guards the main process
 * with a WatchDog, and in finally stops the watchdog and marks dex loading as finished. loadHotfix
 * loads a newer version into the already running process, using a distinct class-loader class for
 * each hotfix count, and preload does the same loading without applying it. Timings and outcomes
 * go to LoadStats.PerfStatsFields and EventReporter.
 */
package com.android.efix.load;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.EfixAdapterHolder;
import com.android.efix.EfixLogger;
import com.android.efix.EfixPatchProxy;
import com.android.efix.IEfixInfo;
import com.android.efix.PatchRunningInfo;
import com.android.efix.storage.StorageHelper;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.util.Arrays;

class EfixLoaderManager {
    private static final String TAG = "EfixLoaderManager";
    private static volatile EfixLoaderManager instance = null;
    /**
     * Start of the current load. It is shared with EventReporter.startTime and used for totalCost.
     */
    long loadStartTime;
    final StorageHelper fileManager;
    /**
     * An absolute elapsed-realtime timestamp taken right after EfixInfo is created, not a
     * duration.
     */
    long infoParseTime;
    private final Context context;
    private String processName = "unknown";
    private WatchDog watchdog;
    private boolean hotfixApplied;
    /**
     * Chooses the class-loader class in loadPatchFromFile. Zero selects the regular loader.
     */
    private int hotfixCount = 0;

    private EfixLoaderManager(Context context) {
        this.context = context;
        this.fileManager = new StorageHelper(context);
    }

    /**
     * Unlike EfixHandler, the context is kept exactly as passed.
     */
    public static EfixLoaderManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EfixLoaderManager.class) {
                if (instance == null) {
                    instance = new EfixLoaderManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The counter moves only when a patch is already loaded. preload and loadHotfix both call
     * this, so a preload followed by loadHotfix uses two different counts. Example: a patch loaded
     * at startup, then one hotfix, gives count 1.
     */
    private void logHotfixCount() {
        boolean hasApply = EfixUtils.isPatchLoaded();
        EfixLogger.infoFormat(TAG, "has patch already: %s", hasApply);
        if (hasApply) {
            EfixLogger.infoFormat(TAG, "hotfixCount: %s", ++this.hotfixCount);
        }
    }

    private void loadPatch() {
        // The crash handler is installed before any patch code is touched, so a crash during
        // loading reaches FastCrashHandler, which is handed this manager.
        Thread.setDefaultUncaughtExceptionHandler(new FastCrashHandler(this.context, this));
        this.processName = EfixUtils.getProcessName(this.context);
        EventReporter.startTime = loadStartTime;
        if (EfixUtils.isMainProcess) {
            this.watchdog = new WatchDog(this.fileManager, this.processName);
            // If the main-process watchdog refuses entry, no patch is loaded at all and
            // HAS_BEGIN_LOAD_DEX stays unset.
            if (!this.watchdog.enter()) {
                EfixLogger.error(TAG, "hit watchdog");
                return;
            }
        }
        PatchRunningInfo.HAS_BEGIN_LOAD_DEX = true;
        // The version to load is whatever PatchRunningInfo already holds. Resources are tried only
        // if the classes parsed.
        long patchVersionName = PatchRunningInfo.LOAD_PATCH_VERSION;
        EventReporter.sample(5, patchVersionName);
        ApplyHelper patch = loadPatchFromFile(patchVersionName, 0);
        boolean resLoaded = false;
        if (patch != null && loadResources(patchVersionName)) {
            resLoaded = true;
        }
        applyResult(patch, resLoaded, patchVersionName);
        // A failure clears the published patch info to an empty type and version 0. Only a full
        // success switches the proxy to mode 4.
        if (patch == null || !resLoaded) {
            EfixUtils.setPatchInfo("", 0L);
        } else {
            EfixPatchProxy.setMode(4);
        }
    }

    private ApplyHelper loadPatchFromFile(long version, int count) {
        recordStep("start_search_patch");
        File jarFile = this.fileManager.getJarFile(version);
        // A missing jar is recorded in the stats and gives null, so the caller treats it as an
        // ordinary load failure.
        if (!jarFile.exists()) {
            LoadStats.PerfStatsFields.patchFileMissing = true;
            return null;
        }
        // From Android 14 on, a dex file loaded at runtime has to be read-only, so a writable jar
        // is locked down before loading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && jarFile.canWrite()) {
            jarFile.setReadOnly();
        }
        ClassLoader classLoader = count > 0 ? createHotfixClassLoader(jarFile, count) : createClassLoader(jarFile);
        if (classLoader == null) {
            return null;
        }
        return parseEfixInfo(classLoader);
    }

    /**
     * Success needs both the parsed classes and the resources. Only then does ApplyHelper get the
     * patch and the version get published as "efix".
     */
    private void applyResult(ApplyHelper patchTask, boolean resLoaded, long version) {
        boolean success = true;
        if (patchTask == null || !resLoaded) {
            success = false;
        }
        LoadStats.PerfStatsFields.applySuccess = success;
        if (success) {
            ApplyHelper.setCurrent(patchTask);
            EfixUtils.setPatchInfo("efix", version);
            recordStep("apply_suc");
            return;
        }
        recordStep("apply_fail");
        LoadStats.PerfStatsFields.failedPatchVersion = version;
    }

    /**
     * On API 26 and below an "odex" folder beside the jar receives the optimised output. On API 26
     * to 28 KenitMemClassLoader is tried first, without the odex path, and PatchClassLoader is the
     * fallback if it throws. Examples: API 25 uses PatchClassLoader with the odex folder, API 27
     * uses KenitMemClassLoader, and API 29 uses PatchClassLoader with a null odex path.
     */
    private ClassLoader createClassLoader(File file) {
        BaseDexClassLoader classLoader = null;
        try {
            File file2 = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                file2 = new File(file.getParentFile(), "odex");
                if (!file2.exists()) {
                    file2.mkdir();
                }
            }
            long startTime = SystemClock.elapsedRealtime();
            if (26 > Build.VERSION.SDK_INT || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                classLoader = new PatchClassLoader(file.getAbsolutePath(), file2 != null ? file2.getAbsolutePath() : null, null, EfixLoaderManager.class.getClassLoader());
            } else {
                try {
                    classLoader = new KenitMemClassLoader(file.getAbsolutePath(), null, EfixLoaderManager.class.getClassLoader());
                } catch (Exception e) {
                    EventReporter.reportEventWithExtra("new_mem_class_loader_exception", "errMsg", e.getMessage(), 0L);
                    classLoader = new PatchClassLoader(file.getAbsolutePath(), file2 != null ? file2.getAbsolutePath() : null, null, EfixLoaderManager.class.getClassLoader());
                }
            }
            // classLoaderCost is recorded only when a loader was built. Any throwable is reported
            // and gives null.
            LoadStats.PerfStatsFields.classLoaderCost = SystemClock.elapsedRealtime() - startTime;
        } catch (Throwable th) {
            EfixLogger.errorWithThrowable(TAG, "patch exception", th);
            EventReporter.reportNoSampleEventWithExtra("load_jar_fail", "errMsg", th.getMessage(), 0L);
            LoadStats.PerfStatsFields.hasException = true;
        }
        return classLoader;
    }

    private ApplyHelper parseEfixInfo(ClassLoader classLoader) {
        try {
            EfixLogger.info(TAG, "begin parse efix info");
            long startTime = SystemClock.elapsedRealtime();
            // The entry class is found by a fixed name and created by reflection, so it needs an
            // accessible no-argument constructor. If it does not implement IEfixInfo, the cast
            // failure falls into the catch and gives null.
            IEfixInfo iEfixInfo = (IEfixInfo) classLoader.loadClass("com.epatch.EfixInfo").newInstance();
            this.infoParseTime = SystemClock.elapsedRealtime();
            LoadStats.PerfStatsFields.parseInfoCost = this.infoParseTime - startTime;
            recordStep("parse_efix_info_suc");
            return ApplyHelper.create(iEfixInfo, classLoader);
        } catch (Throwable th) {
            EfixLogger.infoFormat(TAG, "patch info exception", th);
            EventReporter.reportNoSampleEventWithExtra("parse_efix_info_fail", "errMsg", th.getMessage(), 0L);
            LoadStats.PerfStatsFields.hasException = true;
            return null;
        }
    }

    // Each hotfix count gets its own loader class so a newer patch does not reuse an earlier loader
    private ClassLoader createHotfixClassLoader(File file, int count) {
        ClassLoader classLoader;
        File file2 = null;
        try {
            EfixLogger.infoFormat(TAG, "use new ClassLoader load new patch，hotfix count: %s", Integer.valueOf(count));
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                file2 = new File(file.getParentFile(), "odex");
                if (!file2.exists()) {
                    file2.mkdir();
                }
            }
            // Count 1 maps to PatchDexClassLoader6, and counts 2 to 6 map to PatchDexClassLoader
            // through PatchDexClassLoader5. Any other count falls back to PatchClassLoader. Unlike
            // createClassLoader, no API range changes the choice here.
            if (count == 1) {
                classLoader = new PatchDexClassLoader6(file.getAbsolutePath(), file2 != null ? file2.getAbsolutePath() : null, null, EfixLoaderManager.class.getClassLoader());
            } else if (count == 2) {
                classLoader = new PatchDexClassLoader(file.getAbsolutePath(), file2 != null ? file2.getAbsolutePath() : null, null, EfixLoaderManager.class.getClassLoader());
            } else if (count == 3) {
                classLoader = new PatchDexClassLoader2(file.getAbsolutePath(), file2 != null ? file2.getAbsolutePath() : null, null, EfixLoaderManager.class.getClassLoader());
            } else if (count == 4) {
                classLoader = new PatchDexClassLoader3(file.getAbsolutePath(), file2 != null ? file2.getAbsolutePath() : null, null, EfixLoaderManager.class.getClassLoader());
            } else if (count == 5) {
                classLoader = new PatchDexClassLoader4(file.getAbsolutePath(), file2 != null ? file2.getAbsolutePath() : null, null, EfixLoaderManager.class.getClassLoader());
            } else if (count == 6) {
                classLoader = new PatchDexClassLoader5(file.getAbsolutePath(), file2 != null ? file2.getAbsolutePath() : null, null, EfixLoaderManager.class.getClassLoader());
            } else {
                classLoader = new PatchClassLoader(file.getAbsolutePath(), file2 != null ? file2.getAbsolutePath() : null, null, EfixLoaderManager.class.getClassLoader());
            }
            return classLoader;
        } catch (Throwable th) {
            EfixLogger.errorWithThrowable(TAG, "patch exception", th);
            EventReporter.reportNoSampleEventWithExtra("hotfix_load_jar_fail", "errMsg", th.getMessage(), 0L);
            LoadStats.PerfStatsFields.hasException = true;
            return null;
        }
    }

    public void load() {
        this.loadStartTime = SystemClock.elapsedRealtime();
        try {
            EfixLogger.info(TAG, "internal_v: " + AppBuildConfig.buildTimestamp);
            // In debug mode the method returns early, but finally still runs, so
            // HAS_LOAD_DEX_FINISH and totalCost are set either way.
            if (EfixAdapterHolder.getAdapter().isDebugMode()) {
                EfixLogger.info(TAG, "tinker is running");
                return;
            }
            loadPatch();
        } catch (Throwable th) {
            recordFailure("check_load_exception");
            EfixLogger.errorWithThrowable(TAG, "load exception", th);
        } finally {
            // exit is called whenever a watchdog was created, even if enter refused or loadPatch
            // threw.
            stopWatchdog();
            LoadStats.PerfStatsFields.totalCost = SystemClock.elapsedRealtime() - this.loadStartTime;
            PatchRunningInfo.HAS_LOAD_DEX_FINISH = true;
        }
    }

    /**
     * The patch is loaded with the current hotfix count and then only logged. Nothing is applied
     * or published, and resources are not loaded.
     */
    void preload(long patchVersion) {
        EfixLogger.info(TAG, "preload in.");
        this.loadStartTime = SystemClock.elapsedRealtime();
        logHotfixCount();
        ApplyHelper patch = loadPatchFromFile(patchVersion, this.hotfixCount);
        LoadStats.PerfStatsFields.totalCost = SystemClock.elapsedRealtime() - this.loadStartTime;
        EfixLogger.infoFormat(TAG, "preload result: %s.", Boolean.valueOf(patch != null));
    }

    boolean loadResources(long patchVersion) {
        File resFile = this.fileManager.getResFile(patchVersion);
        // A patch without a resource file counts as loaded. When resources do load, the APK path
        // and flag are published and earlier patched assets are forgotten.
        if (resFile.exists()) {
            String absolutePath = resFile.getAbsolutePath();
            boolean loaded = ResourcePatchHelper.loadResourcesPatch(this.context, absolutePath);
            if (loaded) {
                EfixLogger.infoFormat(TAG, "enable Activity#getResources() config: %s, %s, %s, %s", Arrays.toString(PatchRunningInfo.RES_ACTIVITY_NAME_ARRAY), Arrays.toString(PatchRunningInfo.RES_PAGE_TYPE_ARRAY), Boolean.valueOf(EfixWrapperImpl.ENABLE_APP), Boolean.valueOf(ResourcesInsurance.injectEnabled));
                PatchRunningInfo.RES_APK_PATH = absolutePath;
                PatchRunningInfo.HAS_RESOURCES_PATCH = true;
                ResourcesInsurance.patchedAssets.clear();
                EfixLogger.infoFormat(TAG, "res pkg name: %s.", PatchRunningInfo.RES_APK_PACKAGE_NAME);
                recordStep("load_res_suc");
            } else {
                recordFailure("load_res_fail");
            }
            return loaded;
        }
        return true;
    }

    /**
     * Returns true without work if this version is already the loaded one. On failure the current
     * patch and published info stay untouched, unlike the startup path.
     */
    boolean loadHotfix(long patchVersionName) {
        if (EfixAdapterHolder.getAdapter().isDebugMode()) {
            EfixLogger.info(TAG, "tinker is running");
            return false;
        }
        if (patchVersionName == PatchRunningInfo.LOAD_PATCH_VERSION) {
            EfixLogger.info(TAG, "has loading");
            return true;
        }
        this.loadStartTime = SystemClock.elapsedRealtime();
        this.processName = EfixUtils.getProcessName(this.context);
        EventReporter.startTime = this.loadStartTime;
        EventReporter.sample(5, patchVersionName);
        logHotfixCount();
        ApplyHelper patch = loadPatchFromFile(patchVersionName, this.hotfixCount);
        boolean resLoaded = (patch != null) && loadResources(patchVersionName);
        boolean success = (patch != null) && resLoaded;
        if (success) {
            PatchRunningInfo.CURRENT_IS_HOT_FIX = true;
            this.hotfixApplied = true;
            applyResult(patch, resLoaded, patchVersionName);
            // After a successful hotfix, PatchConfig switches to the new helper and version, next
            // to ApplyHelper.setCurrent in applyResult.
            PatchConfig.getInstance().replacePatch(patch, patchVersionName);
            EfixPatchProxy.setMode(4);
        }
        LoadStats.PerfStatsFields.totalCost = SystemClock.elapsedRealtime() - this.loadStartTime;
        return success;
    }

    public boolean isHotfixApplied() {
        return this.hotfixApplied;
    }

    /**
     * Steps go through the sampled event path, and failures through the no-sample path.
     */
    void recordStep(String str) {
        EventReporter.reportEvent(str);
    }

    void recordFailure(String str) {
        EventReporter.reportNoSampleEvent(str);
    }

    /**
     * The watchdog is null outside the main process and before load has run.
     */
    void stopWatchdog() {
        WatchDog watchdog = this.watchdog;
        if (watchdog != null) {
            watchdog.exit();
        }
    }
}
