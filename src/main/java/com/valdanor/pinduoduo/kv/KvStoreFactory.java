package com.valdanor.pinduoduo.kv;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.module.BizModule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Static entry point for opening stores. init must run first. Without a context, createModule
 * returns a LazyKvStore.
 */
public class KvStoreFactory {
    public static String processName;
    public static boolean debug = false;
    /**
     * Volatile for the double-checked lock in loadMMKV.
     */
    private static volatile boolean isLoadMmkv = false;
    /**
     * Counts attempts, not failures: it grows on every pass, including a successful one. After
     * LOAD_MAX attempts, ensureLoaded stops retrying and returns the last result.
     */
    private static int loadError = 0;
    private static final int LOAD_MAX = 3;
    static Context context = null;
    private static boolean isMainProcess = false;
    private static String processSuffix;
    public static MMKVHost host = null;
    private static HookListener hookListener = null;
    private static OpenListener openListener = defaultOpenListener();
    private static ErrorReporter errorListener = defaultErrorListener();
    private static TimingReporter timeCostListener = null;
    private static final int STAGE_GLOBAL_CONTEXT_NULL = 501;
    private static final int STAGE_MODULE_ERROR = 500;
    private static final int STAGE_MMKV_SO_LOAD = 100;
    private static final int STAGE_MMKV_OPEN_ERROR = 110;
    private static final int STAGE_SHARED_PREFERENCES_ERROR = 300;
    private static final int STAGE_STORAGE_LOW = 340;
    private static final int STAGE_CODE_METHOD_CALL_ERROR = 290;
    private static volatile long cachedFreeSize = -1;
    private static volatile boolean hasCachedFreeSize = false;
    private static volatile int cachedMinute = 0;
    private static boolean lowSpaceWarned = false;
    private static final Set<String> moduleNames = new CopyOnWriteArraySet<>();


    public enum ProcessMode {
        singleProcess,
        multiProcess,
        // main process uses the suffix "main", a sub process the part after ':' in its process name
        appendProcessName,
        // only for the main process, without a process suffix
        onlyMainProcess
    }

    public static class MmkvStoreBuilder {

        private String relativePath = null;
        private final String moduleName;
        private ProcessMode processMode = ProcessMode.singleProcess;
        private boolean lazy = false;
        private final BizModule owner;
        private boolean appendProcessName = false;
        private String cryptKey = null;

        public MmkvStoreBuilder(BizModule bizModule, String simpleName) {
            owner = bizModule;
            moduleName = simpleName;
        }

        public MmkvStoreBuilder setProcessMode(ProcessMode mode) {
            processMode = mode;
            return this;
        }

        public MmkvStoreBuilder processMode(ProcessMode mode) {
            return setProcessMode(mode);
        }

        /**
         * Back to the defaults: single process, no crypt key, opened at once, no name prefix.
         */
        public MmkvStoreBuilder withDefaults() {
            processMode = ProcessMode.singleProcess;
            cryptKey = null;
            lazy = false;
            appendProcessName = false;
            return this;
        }

        public MmkvStoreBuilder useDefaultConfig() {
            return withDefaults();
        }

        public MmkvStoreBuilder setCryptKey(String key) {
            cryptKey = key;
            return this;
        }

        /**
         * Prefixes the business id at build time; for example, business "a" and name "b" give
         * "a_b".
         */
        public MmkvStoreBuilder withProcessPrefix(){
            appendProcessName = true;
            return this;
        }

        /**
         * The process suffix is applied first, then the business prefix; for example, "b" in
         * process "x:push" with both gives "a_b-push". Only ProcessMode.multiProcess opens in MMKV
         * multi-process mode.
         */
        public KvStore build() {
            String bizId = owner.getName();
            String simpleName = moduleName;
            if (processMode == ProcessMode.onlyMainProcess) {
                // In release builds, a sub-process caller is logged and reported as stage 290, and
                // the store is still opened.
                if (!isMainProcess) {
                    if (debug) {
                        throw new RuntimeException("method moduleOfMainProcess can not to be called in sub process, module = " + moduleName);
                    } else {
                        Logger.e("MMKVCompat", "method moduleOfMainProcess can not to be called in sub process, module = " + moduleName);
                        if (errorListener != null) {
                            errorListener.onError(new ModuleInfo(moduleName, false), new Throwable(), STAGE_CODE_METHOD_CALL_ERROR, null);
                        }
                    }
                }
            } else if (processMode == ProcessMode.appendProcessName) {
                simpleName = simpleName + "-" + processSuffix;
            }

            if(appendProcessName){
                simpleName = KvStoreFactory.buildModuleName(bizId, simpleName);
            }

            return createModule(new ModuleInfo(bizId, simpleName, cryptKey, processMode == ProcessMode.multiProcess), relativePath, lazy);
        }
    }

    public static ErrorReporter defaultErrorListener() {
        return null;
    }


    public static OpenListener defaultOpenListener() {
        return null;
    }


    /**
     * The suffix is the part after ':' when the name has exactly one ':'. For example, "x:push"
     * gives "push". An empty name, a name with no ':' or with several ':' gives "main". With lazy
     * set, loading mmkv.so waits until the first open.
     */
    public static void init(Context context, String processName, boolean isMainProcess, boolean debug, boolean lazy, MMKVHost host) {
        KvStoreFactory.context = context;
        KvStoreFactory.host = host;
        KvStoreFactory.processName = processName;
        KvStoreFactory.isMainProcess = isMainProcess;
        KvStoreFactory.debug = debug;
        String suffix;
        if (!TextUtils.isEmpty(KvStoreFactory.processName)) {
            String[] nameSegs = NullSafeOps.safeStringSplit(KvStoreFactory.processName, ":");
            if (nameSegs.length == 2) {
                suffix = nameSegs[1];
            } else {
                suffix = "main";
            }
        } else {
            suffix = "main";
        }

        KvStoreFactory.processSuffix = suffix;
        if (lazy) {
            return;
        }
        Logger.i("MMKVCompat", "load mmkv.so not lazy");
        ensureLoaded(context);
    }

    /**
     * Uses the same suffix rule as init, recomputed from processName on every call.
     */
    @Deprecated
    public static KvStore getModuleForProcess(String moduleName) {
        String fullName;
        if (!TextUtils.isEmpty(processName)) {
            String[] nameSegs = NullSafeOps.safeStringSplit(processName, ":");
            if (nameSegs.length == 2) {
                String suffix = nameSegs[1];
                fullName = moduleName + "-" + suffix;
            } else {
                fullName = moduleName + "-" + "main";
            }
        } else {
            fullName = moduleName + "-" + "main";
        }
        return getModuleByName(fullName, false);
    }

    @Deprecated
    public static KvStore getModuleByName(String name, boolean multiProcess) {
        ModuleInfo moduleInfo = new ModuleInfo(name, multiProcess);
        return openModule(moduleInfo, null);
    }

    @Deprecated
    public static KvStore getModuleLazy(String name, boolean multiProcess, boolean lazy) {
        ModuleInfo moduleInfo = new ModuleInfo(name, multiProcess);
        return createModule(moduleInfo, null, lazy);
    }

    @Deprecated
    public static KvStore getDefaultModule(String moduleName) {
        ModuleInfo moduleInfo = new ModuleInfo(moduleName, false);
        return openModule(moduleInfo, null);
    }

    @Deprecated
    public static KvStore getOwnerModule(BizModule owner, String name, boolean multiProcess) {
        ModuleInfo moduleInfo = new ModuleInfo(owner.getName(), buildModuleName(owner.getName(), name), multiProcess);
        return openModule(moduleInfo, null);
    }

    @Deprecated
    public static KvStore getOwnerModuleLazy(BizModule owner, String name, boolean multiProcess, boolean lazy) {
        ModuleInfo moduleInfo = new ModuleInfo(owner.getName(), buildModuleName(owner.getName(), name), multiProcess);
        return createModule(moduleInfo, null, lazy);
    }

    /**
     * The short forms the callers open stores with. A plain name opens the store of that name; a
     * module and a name open the module's store "module_name" (as getOwnerModule); lazy defers
     * MMKV's loading of the file to its first use.
     */
    public static KvStore getStore(String name) {
        return getModuleByName(name, false);
    }

    public static KvStore getStore(String name, boolean multiProcess) {
        return getModuleByName(name, multiProcess);
    }

    public static KvStore getKv(String name) {
        return getModuleByName(name, false);
    }

    public static KvStore getKv(String name, boolean multiProcess) {
        return getModuleByName(name, multiProcess);
    }

    public static KvStore get(String name, boolean multiProcess) {
        return getModuleByName(name, multiProcess);
    }

    public static KvStore get(String name, boolean multiProcess, boolean lazy) {
        return getModuleLazy(name, multiProcess, lazy);
    }

    public static KvStore create(String name, boolean multiProcess) {
        return getModuleByName(name, multiProcess);
    }

    public static KvStore create(String name, boolean multiProcess, boolean lazy) {
        return getModuleLazy(name, multiProcess, lazy);
    }

    public static KvStore getKvStore(String name, boolean multiProcess) {
        return getModuleByName(name, multiProcess);
    }

    public static KvStore getSharedPreferences(String name, boolean multiProcess) {
        return getModuleByName(name, multiProcess);
    }

    public static KvStore create(BizModule owner, String name, boolean multiProcess) {
        return getOwnerModule(owner, name, multiProcess);
    }

    public static KvStore create(BizModule owner, String name, boolean multiProcess, boolean lazy) {
        return getOwnerModuleLazy(owner, name, multiProcess, lazy);
    }

    public static KvStore getKvStore(BizModule owner, String name, boolean multiProcess) {
        return getOwnerModule(owner, name, multiProcess);
    }

    public static KvStore getModuleStore(BizModule owner, String name, boolean multiProcess) {
        return getOwnerModule(owner, name, multiProcess);
    }

    public static KvStore getBizKv(BizModule owner, String name, boolean multiProcess) {
        return getOwnerModule(owner, name, multiProcess);
    }

    private static KvStore openModule(ModuleInfo moduleInfo, String relativePath) {
        return createModule(moduleInfo, relativePath, false);
    }

    //region open module
    private static KvStore openSharedPrefsFallback(ModuleInfo moduleInfo) {
        // On failure this reports stage 300 and falls back to a store that drops all writes.
        try {
            return new SharedPreferenceProxy(context.getSharedPreferences(moduleInfo.getModuleName(), Context.MODE_PRIVATE), moduleInfo);
        } catch (Exception exception) {
            final String trace = "create sp fail: " + NullSafeOps.safeExceptionMessage(exception);
            final String message = "module info: " + moduleInfo.toString() + " " + trace;
            Logger.e("MMKVCompat", message);
            if (errorListener != null) {
                errorListener.onError(moduleInfo, null, STAGE_SHARED_PREFERENCES_ERROR, null);
            }
        }
        return new NoOpKvStore();
    }

    /**
     * Checks run in this order. An empty name gives stage 500 and a NoOpKvStore. A null context
     * gives stage 501 and a LazyKvStore. An SDK below 16, a disallowing host, a failed so load or
     * a failed open all fall back to SharedPreferences. Otherwise the result is an MMKVProxy.
     */
    static KvStore createModule(ModuleInfo moduleInfo, String relativePath, boolean lazy) {
        if (!PreConditions.checkNotEmpty(moduleInfo.getModuleName(), "MMKV module is empty")) {
            if (errorListener != null) {
                errorListener.onError(moduleInfo, new Throwable(), STAGE_MODULE_ERROR, null);
            }
            return new NoOpKvStore();
        }

        MMKVHost mmkvHost = KvStoreFactory.host;
        Context c = KvStoreFactory.context;
        if (!PreConditions.checkNotNull(c, "MMKV init fail due to context null")) {
            if (errorListener != null) {
                errorListener.onError(moduleInfo, new Throwable(), STAGE_GLOBAL_CONTEXT_NULL, null);
            }
            return new LazyKvStore(moduleInfo, relativePath, lazy);
        } else {
            PreConditions.checkNotNull(c, "You should init MMKV first before use");
            // A null host counts as allowed.
            boolean allowMMKV = !(mmkvHost != null && !mmkvHost.isAllowed());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !allowMMKV) {
                return openSharedPrefsFallback(moduleInfo);
            }

            MMKV mmkv = null;
            long start = 0, end = 0;
            boolean load = ensureLoaded(c);

            if (load) {
                notifyOpenStart(moduleInfo);
                start = SystemClock.elapsedRealtime();

                try {
                    // An empty relativePath becomes null, so MMKV uses its root directory.
                    mmkv = MMKV.mmkvWithID(moduleInfo.getModuleName(), moduleInfo.isMultiProcess() ? MMKV.MULTI_PROCESS_MODE : MMKV.SINGLE_PROCESS_MODE, moduleInfo.getCryptKey(), TextUtils.isEmpty(relativePath) ? null : relativePath, lazy);

                } catch (Throwable throwable) {
                    if (errorListener != null) {
                        errorListener.onError(moduleInfo, throwable, STAGE_MMKV_OPEN_ERROR, null);
                    }
                }
                end = SystemClock.elapsedRealtime();
                notifyOpenEnd(moduleInfo);
            }
            if (mmkv == null) {
                return openSharedPrefsFallback(moduleInfo);
            }
            MMKVProxy mmkvProxy = new MMKVProxy(mmkv, moduleInfo);
            if (timeCostListener != null) {
                timeCostListener.onTimeCost(moduleInfo, 61, end - start, null);
            }
            mmkvProxy.setHookListener(hookListener);
            mmkvProxy.setErrorReporter(errorListener);
            mmkvProxy.setTimingReporter(timeCostListener);

            // -1 means free space is unknown, and the low-space check is skipped.
            long freeSize = getFreeSpace();
            if (freeSize != -1) {
                // Below 10 * 1024 * 1024 = 10485760 bytes, writes are turned off on every proxy
                // opened. The error is reported and logged only once per process.
                if (freeSize < 10 * 1024 * 1024) {
                    if (!lowSpaceWarned) {
                        if (errorListener != null) {
                            Map<String, String> map = new HashMap<>();
                            NullSafeOps.safeMapPut(map, "mmkv_total_size", "" + mmkvProxy.totalSize());
                            NullSafeOps.safeMapPut(map, "available_size", "" + freeSize);
                            errorListener.onError(moduleInfo, null, STAGE_STORAGE_LOW, map);
                        }
                        Logger.e("MMKVCompat", "moduleInfo: " + moduleInfo.toString() + " low freeSize: " + freeSize);
                        lowSpaceWarned = true;
                    }
                    mmkvProxy.setWriteEnabled(false);
                }
            }

            return mmkvProxy;
        }
    }

    /**
     * Each call can retry until the shared attempt count reaches LOAD_MAX.
     */
    private static boolean ensureLoaded(Context c) {
        while (!isLoadMmkv && loadError < LOAD_MAX) {
            loadMMKV(c);
            loadError++;
        }
        return isLoadMmkv;
    }

    private static void loadMMKV(Context c) {
        if (!isLoadMmkv) {
            synchronized (KvStoreFactory.class) {
                if (!isLoadMmkv) {
                    try {
                        // The MMKV root is files/mmkv under the app's files directory.
                        MMKV.initialize(c.getFilesDir().getAbsolutePath() + "/mmkv", new MMKV.LibLoader() {
                            @Override
                            public void loadLibrary(String libName) {
                                if (host != null) {
                                    host.loadLibrary(libName);
                                } else {
                                    System.loadLibrary(libName);
                                }
                            }
                        });
                        // Set only after initialize returns, so a throw leaves it false for the
                        // next attempt.
                        isLoadMmkv = true;
                    } catch (Throwable throwable) {
                        if (errorListener != null) {
                            errorListener.onError(new ModuleInfo("init", false), throwable, STAGE_MMKV_SO_LOAD, null);
                        }
                    }
                }
            }
        }
    }

    private static void notifyOpenStart(ModuleInfo moduleInfo) {
        if (openListener != null) {
            openListener.onOpenStart(moduleInfo);
        }
    }

    private static void notifyOpenEnd(ModuleInfo moduleInfo) {
        if (openListener != null) {
            openListener.onOpenEnd(moduleInfo);
        }
    }


    /**
     * Returns -1 if StatFs or anything else throws. A refresh lags by one call. The call that
     * first sees a new minute only marks the cache stale and returns the old value; the next call
     * recomputes. Only the minute field is compared, so calls exactly one hour apart look
     * unchanged.
     */
    public static long getFreeSpace() {
        long freeSize = -1;
        try {
            int minute = new GregorianCalendar().get(Calendar.MINUTE);
            if (cachedFreeSize == -1 || !hasCachedFreeSize) {
                StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
                long blockSize = statFs.getBlockSize();
                // getAvailableBlocks is an int, but multiplying by the long block size keeps the
                // product in long.
                long available = statFs.getAvailableBlocks() * blockSize;
                cachedFreeSize = available;
                hasCachedFreeSize = true;
                freeSize = cachedFreeSize;
            } else {
                // the cached value is trusted until the minute changes
                if (cachedMinute != minute) {
                    hasCachedFreeSize = false;
                }
                cachedMinute = minute;
                freeSize = cachedFreeSize;
            }
        } catch (Throwable throwable) {
        }
        return freeSize;
    }
    //endregion

    public static String buildModuleName(String bizId, String simpleModuleId) {
        // For example, "a" and "b" give "a_b".
        return bizId + "_" + simpleModuleId;
    }
}
