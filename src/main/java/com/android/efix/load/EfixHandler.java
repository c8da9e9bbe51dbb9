/*
 * Installs downloaded patch archives for this process through the hooks it overrides from
 * PatchHandler, as a singleton per process. applyPatch first checks a remote A/B version config;
 * if that config is missing it parks the request until a config change replays it. Otherwise it
 * may take a file lock shared across processes and then calls installPatch. installPatch unpacks
 * the archive through StorageHelper, can run dex2oat in a temporary directory before renaming it
 * into place, and reports progress to event reporting and to an optional IPatchInstallCallback.
 * The flags installing, reinstalling and fileLockAcquired are shared between install calls, the
 * config listener and the delayed lock-timeout task.
 */
package com.android.efix.load;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.EfixAdapterHolder;
import com.android.efix.EfixLogger;
import com.android.efix.PatchRunningInfo;
import com.android.efix.external.IPatchInstallCallback;
import com.android.efix.storage.StorageHelper;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.upgrade.PatchStatInfo;
import com.valdanor.pinduoduo.upgrade.PatchType;
import com.valdanor.pinduoduo.volantis2.PatchAction;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.patch.PatchHandler;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EfixHandler extends PatchHandler {
    private static final String TAG = "Efix.EfixHandler";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * handler.
     */
    private static volatile EfixHandler instance;
    private final StorageHelper fileManager;
    private final MultiProcessHelper multiProcessHelper;

    private final boolean isMainProcess;
    private final LoadChecker loadChecker;
    /**
     * True while applyPatch runs; it rejects a second install and is what shouldInterceptPatch
     * returns.
     */
    private volatile boolean installing = false;
    private long installStartTime;
    /**
     * Set only after a successful installPatch; createPatchCallback uses it when no patch is
     * loaded in this process.
     */
    private long installedVersion = 0L;
    /**
     * Only ever set to true, and only by the listener, so at most one replay of the parked apply
     * happens per handler.
     */
    private volatile boolean reinstalling = false;
    /**
     * Limits the retry after a failed rename of the dex2oat directory to once per handler
     * instance, not once per version.
     */
    private boolean dexOptRetried = false;
    private ExpKeyChangeListener expListener;
    /**
     * The request parked by applyPatch while the version config is missing; the config listener
     * replays it.
     */
    private PatchUpgradeInfo pendingInfo;
    private String pendingPath;
    /**
     * Null before any lock wait, false while the main process waits for the install lock, and true
     * once it holds the lock; the delayed check reports only on false.
     */
    private volatile Boolean fileLockAcquired = null;
    private IPatchInstallCallback installCallback;

    /**
     * The result of getProcessName is discarded, but the call comes before EfixUtils.isMainProcess
     * is read.
     */
    private EfixHandler(Context context) {
        super(context);
        EfixUtils.getProcessName(context);
        this.isMainProcess = EfixUtils.isMainProcess;
        this.fileManager = new StorageHelper(context);
        this.multiProcessHelper = new MultiProcessHelper(context, this.fileManager, this.isMainProcess);
        this.loadChecker = new LoadChecker(context, this.fileManager);
    }

    /**
     * The application context is stored, so a caller passing an Activity does not keep it alive
     * through the singleton.
     */
    public static EfixHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (EfixHandler.class) {
                if (instance == null) {
                    instance = new EfixHandler(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 主进程检测文件锁超时
     */
    private void scheduleLockTimeoutCheck() {
        if (isMainProcess) {
            fileLockAcquired = false;
            BackgroundHandler.postDelayed2(new Runnable() {
                @Override
                public void run() {
                    if (fileLockAcquired == Boolean.FALSE) {
                        reportFailure("main_process_wait_file_lock_too_long", 0L);
                    }
                }
            }, 10000L);
        }
    }

    /**
     * The listener replays the parked request only once a config change makes hasVersionConfig
     * true. The reinstalling flag stops a second replay.
     */
    private void registerExpListener() {
        expListener = new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                if (AbConfig.hasVersionConfig()) {
                    if (reinstalling) {
                        return;
                    }
                    reinstalling = true;
                    Logger.i(TAG, "re install");
                    if (pendingInfo != null && pendingPath != null) {
                        applyPatch(pendingInfo, pendingPath);
                    }
                }
            }
        };
        // The subscription is keyed by the app version name from the environment adapter.
        RemoteConfig.getInstance().subscribeExp(EfixAdapterHolder.getEnvironment().getVersionName(), false, expListener);
    }

    private void reportEvent(String key, long installVersion) {
        EfixUtils.report(key, installVersion, null);
    }

    private void reportFailure(String key, long installVersion) {
        EfixUtils.reportNoSample(key, installVersion, null);
    }

    @Override
    protected boolean shouldInterceptPatch() {
        return installing;
    }

    /**
     * The callback receives action 16 with the scanned version before the base class handles the
     * config. A null config skips the callback but is still passed on.
     */
    @Override
    protected void onPatchConfigRead(PatchUpgradeInfo patchUpgradeInfo) {
        EfixLogger.infoFormat(TAG, "scan info: %s", patchUpgradeInfo);
        IPatchInstallCallback callback = this.installCallback;
        if (callback != null && patchUpgradeInfo != null) {
            callback.notifyAction(16, patchUpgradeInfo.patchVersion);
        }
        super.onPatchConfigRead(patchUpgradeInfo);
    }

    public void setInstallCallback(IPatchInstallCallback iPatchInstallCallback) {
        this.installCallback = iPatchInstallCallback;
    }

    @Override
    protected PatchType getPatchType() {
        return PatchType.EFIX;
    }

    /**
     * The init flag is set in every process. The upgrade cleanup and the LoadChecker setup run
     * only in the main process, and any exception from them is reported rather than thrown.
     */
    @Override
    protected void setPatchEnabled(boolean isUpgrade) {
        PatchRunningInfo.IS_PDD_INIT = true;
        if (!this.isMainProcess) {
            return;
        }
        try {
            Logger.i(TAG, "app home_ready, init, isUpgrade: %s", isUpgrade);
            // After an app upgrade with no patch loaded, the old records and every downloaded
            // archive are dropped. A patch that is loaded anyway is only reported.
            if (isUpgrade) {
                if (!EfixUtils.isPatchLoaded()) {
                    clearPatchVersion(0L);
                    StorageHelper.clearDir(this.fileManager.getDownloadDir());
                } else {
                    reportEvent("is_upgrade_but_efix_apply", PatchRunningInfo.LOAD_PATCH_VERSION);
                }
            }
            EfixLogger.enableLogging();
            // In debug mode LoadChecker is never initialised.
            if (!EfixAdapterHolder.getAdapter().isDebugMode()) {
                this.loadChecker.init();
            }
        } catch (Throwable th) {
            Logger.e(TAG, "init exception, ", th);
            reportFailure("initImpl_exception", 0L);
        }
    }

    public void startPatchLoader() {
        this.loadChecker.checkAfterLoadDexFinish();
    }

    /**
     * Only the three download actions become events. Every action, including these, is then
     * forwarded to the callback with its own code.
     */
    @Override
    protected void onActionReported(PatchAction patchAction, long version) {
        if (patchAction == PatchAction.DownloadBegin) {
            reportEvent("download_begin", version);
        } else if (patchAction == PatchAction.DownloadFail) {
            reportEvent("download_fail", version);
        } else if (patchAction == PatchAction.DownloadOk) {
            reportEvent("download_ok", version);
        }
        if (this.installCallback == null) {
            return;
        }
        EfixLogger.infoFormat(TAG, "notify: %s, %s", patchAction.code, version);
        this.installCallback.notifyAction(patchAction.code, version);
    }

    /**
     * A version loaded in this process wins. Otherwise the download directory is scanned for a
     * folder tied to this build's timestamp: "available_<ts>", or a name starting
     * "available_specify_" and ending in "<ts>".
     */
    @Override
    public long getCurrentVersion() {
        EfixLogger.infoFormat(TAG, "get version, cur process: %s", EfixUtils.getProcessName(this.context));
        if (PatchRunningInfo.LOAD_PATCH_VERSION > 0) {
            return PatchRunningInfo.LOAD_PATCH_VERSION;
        }
        File[] listFiles = this.fileManager.getDownloadDir().listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if ((file.getName().startsWith("available_specify_") && file.getName().endsWith(String.valueOf(AppBuildConfig.buildTimestamp))) || file.getName().equals("available_" + AppBuildConfig.buildTimestamp)) {
                    try {
                        String[] list = file.list();
                        if (list != null && list.length >= 1) {
                            // The first entry that list returns is used, in whatever order the
                            // file system gives. A name like "12_a_b" splits into three parts and
                            // gives 12. "12_a" has only two parts and is skipped. A non-numeric
                            // first part throws, is logged, and the scan moves on to the next
                            // folder.
                            String[] split = list[0].split("_");
                            EfixLogger.infoFormat(TAG, "version file name: %s", Arrays.toString(split));
                            if (split.length > 2) {
                                return Integer.parseInt(split[0]);
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                    }
                }
            }
        }
        return 0L;
    }

    /**
     * Rollback is reported only for a positive version, so the call with 0 from setPatchEnabled
     * clears state silently. Failures are logged and never thrown.
     */
    @Override
    protected void clearPatchVersion(long version) {
        try {
            Logger.i(TAG, "onRollBackPatch patch version: %s", version);
            SpHelper.clearRecordKeys();
            this.loadChecker.clearPatch();
            if (version > 0) {
                reportEvent("rollback", version);
            }
        } catch (Throwable th) {
            Logger.e(TAG, "onRollBackPatch exception, ", th);
        }
    }

    @Override
    public void onInit() {
        EfixUtils.recordFirstLoad();
    }

    @Override
    protected void applyPatch(PatchUpgradeInfo patchUpgradeInfo, String path) {
        EfixLogger.enableLogging();
        EfixLogger.infoFormat(TAG, "cur process: %s", EfixUtils.getProcessName(this.context));
        // Without version config the request is parked and a new listener is registered on each
        // such call. The callback gets action 19 and nothing is installed.
        if (!AbConfig.hasVersionConfig()) {
            Logger.i(TAG, "ab limit, not move patch.");
            this.pendingInfo = patchUpgradeInfo;
            this.pendingPath = path;
            registerExpListener();
            IPatchInstallCallback callback = this.installCallback;
            if (callback != null) {
                callback.notifyAction(19, patchUpgradeInfo.patchVersion);
            }
            return;
        }
        if (this.installing) {
            EfixLogger.error(TAG, "install is running");
            return;
        }
        // A lock left here after a failed close is released again in finally
        EfixFileLock fileLock = null;
        try {
            this.installing = true;
            // When this flag is off, only the main process may install. A subprocess reports and
            // returns, and finally clears installing.
            boolean ab = AbConfig.getAbBoolean("ab_patch_enable_sub_process_download_78300", false);
            if (!ab && !this.isMainProcess) {
                reportFailure("sub_process_install_un_expect", patchUpgradeInfo.patchVersion);
                return;
            }
            // installPatch measures the cost_time of a successful install from this timestamp.
            this.installStartTime = SystemClock.elapsedRealtime();
            File file = null;
            // With the flag on, the lock file serialises installs across processes. The main
            // process arms the timeout check before it may block in acquire.
            if (ab) {
                EfixLogger.info(TAG, "try to get file lock");
                scheduleLockTimeoutCheck();
                fileLock = EfixFileLock.acquire(this.fileManager.getInstallLock());
                if (this.isMainProcess) {
                    this.fileLockAcquired = true;
                }
                EfixLogger.infoFormat(TAG, "get file lock, process: %s", EfixUtils.getProcessName(this.context));
                // This marker lets a process that waited for the lock skip a version that another
                // process has already installed.
                file = new File(this.fileManager.getDownloadDir(), "finish_install_" + patchUpgradeInfo.patchVersion);
                if (file.exists()) {
                    EfixLogger.info(TAG, "patch has installed, call release file lock");
                    try {
                        // Setting the lock to null after closing it keeps finally from closing it
                        // a second time. If close throws, the reference stays set and finally
                        // tries again.
                        fileLock.close();
                        fileLock = null;
                    } catch (Exception e) {
                    }
                    return;
                }
            }
            boolean enableDexOpt = AbConfig.getAbBoolean("exp_efix_dex_opt_68500", false);
            boolean installed = installPatch(patchUpgradeInfo, path, enableDexOpt);
            if (ab) {
                if (installed) {
                    // The marker is written only on success, so another process can still retry a
                    // failed install.
                    StorageHelper.createFile(file);
                }
                EfixLogger.info(TAG, "install finished, release file lock");
                try {
                    fileLock.close();
                    fileLock = null;
                } catch (Exception e) {
                }
            }
            // On the early returns or on an exception the flag is cleared in finally.
            this.installing = false;
            // The stored listener is subscribed again through subscribe, not subscribeExp, once an
            // install attempt has completed.
            if (this.expListener != null) {
                RemoteConfig.getInstance().subscribe(EfixAdapterHolder.getEnvironment().getVersionName(), this.expListener);
            }
        } catch (Throwable th) {
            // Any throwable from the install path is reported with the patch version and
            // swallowed. The lock and the flag are then released in finally.
            reportFailure("onDownloadSucImpl_exception", patchUpgradeInfo.patchVersion);
            Logger.e(TAG, "onDownloadSucImpl exception, ", th);
        } finally {
            this.installing = false;
            if (fileLock != null) {
                try {
                    fileLock.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns false for a blacklisted version, with callback action 18. Returns true without
     * reinstalling if the same version is already loaded, with action 17. Otherwise it unpacks the
     * archive and returns whether StorageHelper answered "suc".
     */
    public boolean installPatch(PatchUpgradeInfo patchUpgradeInfo, String path, boolean enableDexOpt) {
        long version = patchUpgradeInfo.patchVersion;
        if (this.fileManager.isBlacklisted(version)) {
            Logger.i(TAG, "patch %s hit black!", version);
            IPatchInstallCallback callback = this.installCallback;
            if (callback != null) {
                callback.notifyAction(18, version);
            }
            return false;
        } else if (EfixUtils.isPatchLoaded() && version == PatchRunningInfo.LOAD_PATCH_VERSION) {
            Logger.i(TAG, "efix has apply!");
            IPatchInstallCallback callback = this.installCallback;
            if (callback != null) {
                callback.notifyAction(17, version);
            }
            return true;
        } else {
            reportEvent("begin_install", version);
            reportAction(PatchAction.InstallBegin, version);
            String result;
            Logger.i(TAG, "enableDexOpt: %s", Boolean.valueOf(enableDexOpt));
            String patchDirName = this.fileManager.getPatchDirName(AppBuildConfig.buildTimestamp, version);
            if (enableDexOpt) {
                // Unpacking into a folder named by the current milliseconds keeps a half-built
                // dex2oat output away from the final patch folder until the rename.
                String tmpDirName = String.format("tmp_efix_%s", System.currentTimeMillis());
                result = this.fileManager.installPatch(patchUpgradeInfo.md5, path, tmpDirName);
                if (TextUtils.equals(result, "suc")) {
                    File file = new File(this.fileManager.getDownloadDir(), tmpDirName);
                    this.multiProcessHelper.runDex2oat(new File(file, "efix.jar"), version);
                    File targetDir = new File(this.fileManager.getDownloadDir(), patchDirName);
                    Logger.i(TAG, "begin rename: %s -> %s.", file.getAbsolutePath(), targetDir.getAbsolutePath());
                    if (!file.renameTo(targetDir)) {
                        if (!this.dexOptRetried) {
                            Logger.i(TAG, "dex2oat rename dir fail, retry");
                            this.dexOptRetried = true;
                            // The retry runs the whole method again without dex2oat, including the
                            // blacklist and loaded checks. begin_install and InstallBegin are
                            // therefore reported a second time, and the retry's result is returned
                            // directly.
                            return installPatch(patchUpgradeInfo, path, false);
                        }
                        result = "rename_fail_dex2oat";
                    }
                }
            } else {
                result = this.fileManager.installPatch(patchUpgradeInfo.md5, path, patchDirName);
            }
            Logger.i(TAG, "install patch result: %s.", result);
            // Only the exact string "suc" counts as success. Any other result string is sent as
            // errMsg with install_fail.
            boolean success = TextUtils.equals(result, "suc");
            if (success) {
                // A good install resets the consecutive load-failure counters and the watchdog, so
                // the new version starts with a clean failure history.
                SpHelper.putIntAsync("load_failed_continuously_count", 0);
                SpHelper.putLongAsync("last_load_failed_v", 0L);
                this.fileManager.resetWatchdog();
                // The multi-process helper receives the target process, trigger and process list
                // from the upgrade info.
                this.multiProcessHelper.onInstallFinished(version, patchUpgradeInfo.applyProcess, patchUpgradeInfo.trigger, patchUpgradeInfo.processes);
                Map<String, Long> map = new HashMap<>();
                map.put("cost_time", Long.valueOf(SystemClock.elapsedRealtime() - this.installStartTime));
                EfixUtils.reportWithCosts("install_suc", version, null, map);
                this.installedVersion = version;
            } else {
                EfixUtils.reportKeyValue("install_fail", version, "errMsg", result);
            }
            onInstallFinish(success);
            reportAction(success ? PatchAction.InstallOk : PatchAction.InstallFail, version);
            return success;
        }
    }

    /**
     * Reports the loaded version as LoadOk first, then a version installed by this handler as
     * InstallOk, and null when neither exists.
     */
    @Override
    protected PatchStatInfo createPatchCallback() {
        if (EfixUtils.isPatchLoaded()) {
            return new PatchStatInfo(PatchRunningInfo.LOAD_PATCH_VERSION, PatchAction.LoadOk);
        }
        long version = this.installedVersion;
        if (version > 0) {
            return new PatchStatInfo(version, PatchAction.InstallOk);
        }
        return null;
    }
}
