/*
 * Manages local components at runtime: it restores bundled backup components at boot, schedules
 * update checks on a main-thread handler, resolves component directories and resource files, and
 * relays component events to registered listeners. In the main process, startup runs the boot
 * backup on a compute thread, and only its finally block opens the update-check path. Until then,
 * backupFinished stays false and checkUpdate keeps re-posting itself. Resource lookups consult the
 * intercept store first, then local component info and a version check. A file-separate component
 * update ends by marking its state and queueing removal of its files on FsOperationExecutor, which
 * the low-power policy can pause.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.FetchReporter.FetchOutcome;
import com.valdanor.pinduoduo.arch.vita.access.CompListBuilder;
import com.valdanor.pinduoduo.arch.vita.versionblock.VersionBlockHelper;
import com.valdanor.pinduoduo.arch.vita.clean.ModuleProviderImpl;
import com.valdanor.pinduoduo.arch.vita.clean.ReadyGate;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.backup.DecompressReporter;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.component2.ComponentReadMonitor;
import com.valdanor.pinduoduo.arch.vita.fs.component2.DirVitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.component2.LoggingComponent;
import com.valdanor.pinduoduo.arch.vita.fs.component2.SizedVitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.component2.VitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.inner.CompResourceVisitHelper;
import com.valdanor.pinduoduo.arch.vita.inner.DownloadDiffHelper;
import com.valdanor.pinduoduo.arch.vita.inner.DownloadingRegistry;
import com.valdanor.pinduoduo.arch.vita.inner.FakeCompHelper;
import com.valdanor.pinduoduo.arch.vita.inner.VitaFileManager;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.NameVersion;
import com.valdanor.pinduoduo.arch.vita.model.VitaComponent;
import com.valdanor.pinduoduo.arch.vita.report.ReadMonitor;
import com.valdanor.pinduoduo.arch.vita.report2.PatchReport.PatchEvent;
import com.valdanor.pinduoduo.arch.vita.fileseparate.FileSeparatePatchManagerImpl;
import com.valdanor.pinduoduo.arch.vita.storage.DiskSpaceMonitor;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ComponentReporter;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtil;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.arch.vita.callback.Verifier;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class VitaManagerImpl extends VitaManager {

    private static final String TAG = "Vita.VitaManagerImpl";

    private final ComponentManager2 fileManager;
    /**
     * Interval in milliseconds between update checks. checkUpdateWhenInit can add a random scatter
     * to it, and setFetchTimeout replaces it.
     */
    private long checkInterval = 10000L;
    /**
     * Start point for isCheckIntervalElapsed. In the shown code, only startup sets it, and only in
     * the main process. At its default of 0, the interval always counts as elapsed.
     */
    private long lastCheckTime;
    /**
     * A field, not a local, so attempts made by processBootBackup are counted on the instance and
     * are not reset between calls.
     */
    private int retryCount = 0;

    private static final int MSG_CHECK_UPDATE = 1;
    /**
     * Volatile because processBootBackup's finally block sets it on a pool thread, while
     * checkUpdate reads it from handler messages on the main looper.
     */
    private volatile boolean backupFinished = false;

    /**
     * Holds the manager only weakly, so the main handler does not keep it alive. Once the manager
     * is collected, pending check messages are dropped.
     */
    private static class WeakHandlerCallback implements PddHandler.HandlerCallbackOverride {
        private final WeakReference<VitaManagerImpl> managerRef;

        private WeakHandlerCallback(VitaManagerImpl manager) {
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            // arg1 and arg2 carry the immediate and skipClean flags that scheduleCheckUpdate
            // encodes as 1 or 0.
            if (msg.what == MSG_CHECK_UPDATE) {
                VitaManagerImpl manager = managerRef.get();
                if (manager != null) {
                    manager.checkUpdate(msg.arg1 == 1, msg.arg2 == 1);
                }
            }
        }
    }

    private final PddHandler handler;
    /**
     * Synchronized set of ids: clearComps adds to it, uninstallComps removes from it, and
     * getAllCompIds hands it out directly, so callers iterating it must synchronize on it.
     */
    private final Set<String> compIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Each holder is dispatched by notifyInitListeners, which picks the looper if one is set, then
     * the main handler if postOnMain is set, and otherwise calls the listener inline on the
     * notifying thread.
     */
    private final List<InitListenerHolder> initListeners = new ArrayList<>();
    /**
     * Copy-on-write, so listeners can be added while a notify loop iterates without a
     * ConcurrentModificationException.
     */
    private final List<ComponentEventListener> updateListeners = new CopyOnWriteArrayList<>();
    private final List<ProcessCallback> finishListeners = new CopyOnWriteArrayList<>();

    private static class InitListenerHolder {
        ErrorListener callback;
        Looper looper;
        boolean postOnMain;
    }

    public VitaManagerImpl(VitaConfig config) {
        super(config);
        // The module provider and separate-patch manager are registered in VitaContext before the
        // file manager is built, and fileManager is read from VitaContext only after
        // VitaFileManager.create has run.
        VitaContext.setModuleProvider(new ModuleProviderImpl());
        VitaContext.setSeparatePatchManager(new FileSeparatePatchManagerImpl());
        VitaFileManager.create(config);
        fileManager = VitaContext.getFileManager();
        // The handler runs on the main looper. Every delayed MSG_CHECK_UPDATE posted by
        // scheduleCheckUpdate is delivered through this weak callback.
        handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.BS,
                new WeakHandlerCallback(this));
    }

    private void processBootBackup() {
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "VitaManagerImpl#processBootBackup", new Runnable() {
            @Override
            public void run() {
                boolean backupFinish = false;
                try {
                    // Up to five attempts in total, counted by the retryCount field. Each failed
                    // attempt re-reads the backup map and reapplies every component.
                    while (retryCount < 5) {
                        Logger.i(TAG, "Start apply backup component");
                        long backupTime = SystemClock.elapsedRealtime();
                        backupFinish = applyBackupComps(getBackupComps());
                        if (backupFinish) {
                            Logger.i(TAG, "Apply backup component success. cost: %d",
                                    SystemClock.elapsedRealtime() - backupTime);
                            break;
                        } else {
                            retryCount++;
                            // Code 30 is reported once per failed attempt, and once more if an
                            // exception escapes the loop.
                            VitaContext.getModuleProvider().getReporter().reportCode(30);
                            Logger.e(TAG, "Apply backup component failure, retry apply: %d",
                                    retryCount);
                        }
                    }
                } catch (Throwable t) {
                    // A throwable ends the retry loop at once. backupFinish keeps its last value,
                    // so listeners receive 2 unless an earlier attempt had already succeeded.
                    VitaContext.getModuleProvider().getReporter().reportCode(30);
                    Logger.e(TAG, "Fail to backup component: ",
                            NullSafeOps.safeThrowableMessage(t));
                } finally {
                    // Runs whether the backup succeeded, failed five times or threw. Later update
                    // checks proceed directly instead of re-posting every 30 s, and init listeners
                    // get code 1 for success or 2 for failure.
                    backupFinished = true;
                    notifyInitResult(backupFinish ? 1 : 2);

                    // Called on the compute thread here, so the first checkUpdate and the choice
                    // between idle handler and delayed message happen off the main thread.
                    checkUpdateWhenInit();
                    scheduleStorageReport(true);
                }

            }
        });
    }


    /**
     * 执行存储报告
     *
     * @param delay 是否延迟5s执行
     */
    private void scheduleStorageReport(boolean delay) {
        // The last run time is persisted under store_space_report_time, so the 24-hour throttle
        // (86400000 ms) holds across process restarts.
        final ExtendedPreferences prefs = fileManager.getKvStore();
        long reportTime = prefs.getLong("store_space_report_time", 0);
        // For example, a stored time of 0 always passes. A report written 3 hours ago is skipped
        // until 21 more hours have passed.
        boolean shouldExec = System.currentTimeMillis() - reportTime > 86400000L;
        Logger.w(TAG, "shouldExec=%b", shouldExec);
        if (shouldExec) {
            ThreadPool.getInstance().delayTask(ThreadBiz.BS, "VitaManagerImpl#checkShouldExec", () -> {
                try {
                    // The early return skips the putLong below, so a run skipped while the app is
                    // in the background leaves the throttle time unchanged and the next call
                    // retries.
                    if (VitaContext.getModuleProvider().getAppState().isEmpty()) {
                        Logger.i(TAG, "app background, skip clean root dirs async");
                        return;
                    }
                    fileManager.cleanDirChangeAsync();
                } catch (Throwable t) {
                    Logger.e(TAG, "report disk usage error", t);
                }
                // Reached after a successful clean or a caught exception, so a failed clean still
                // counts as a run for the 24-hour throttle.
                fileManager.getKvStore().putLong("store_space_report_time", System.currentTimeMillis()).commit();
            }, delay ? 5000L : 0);
        }
    }

    /**
     * 通知初始化结果
     *
     * @param errorCode 错误码
     */
    private void notifyInitResult(int errorCode) {
        notifyInitListeners(errorCode, "");
    }

    /**
     * 通知初始化结果
     *
     * @param errorCode    错误码
     * @param errorMessage 错误信息
     */
    private void notifyInitListeners(int errorCode, String errorMessage) {
        // Each holder gets its own Runnable capturing the code and message, so dispatch to
        // different loopers does not share state.
        Iterator<InitListenerHolder> iterator = NullSafeOps.safeListIterator(initListeners);
        while (iterator.hasNext()) {
            InitListenerHolder item = iterator.next();
            Runnable runnable = () -> notifyInitListener(item, errorCode, errorMessage);
            if (item.looper != null) {
                // A new handler is created for the listener's own looper on every notification, so
                // the callback runs on that looper's thread.
                ThreadPool.getInstance().newHandler(ThreadBiz.BS, item.looper).
                        post("VitaManagerImpl#invokeInitListener", runnable);
            } else if (item.postOnMain) {
                handler.post("VitaManagerImpl#invokeInitListener", runnable);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * 初始化时检查组件更新
     */
    private void checkUpdateWhenInit() {
        // The random scatter is only applied when preload is disabled. With preload enabled, the
        // interval stays at its current value.
        if (!(VitaContext.getDelegate().isPreloadEnabled())) {
            try {
                String boundStr = VitaContext.getConfigCenter().
                        getStringOrDefault("vita_auto_update_scatter", "0");
                // Example: a config value of "5000" gives bound 5000, so checkInterval becomes
                // 10000 plus 0–4999 ms. A non-numeric value throws, is logged, and leaves the
                // interval unchanged.
                int bound = Integer.parseInt(boundStr);
                if (bound > 0) {
                    checkInterval = checkInterval + new Random().nextInt(bound);
                }
            } catch (Exception e) {
                Logger.e(TAG, "checkUpdateWhenInit, fail to obtain scatter bound!", e);
            }
        }
        // The first check after boot skips cleaning; the later idle or delayed check passes
        // skipClean false and so refreshes the cleaner host.
        checkUpdate(false, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, an idle handler on the main looper performs the next check
            // lazily. checkUpdateOnIdle keeps it registered until the interval has elapsed.
            handler.getLooper().getQueue().addIdleHandler(this::checkUpdateOnIdle);
        } else {
            // Remaining time until the interval ends. For example, lastCheckTime T, interval 10000
            // and current time T+3000 gives a delay of 7000 ms; if the interval has already
            // passed, the delay is 0.
            long delay = isCheckIntervalElapsed() ? 0 : lastCheckTime + checkInterval - System.currentTimeMillis();
            scheduleCheckUpdate(delay, false, false);
        }
    }

    /**
     * 依靠IdleHandler，在空闲时若已超过checkInterval的时间，则检查更新
     *
     * @return 是否保留该IdleHandler
     */
    private boolean checkUpdateOnIdle() {
        // Returning true keeps the idle handler installed, so this runs again at each idle moment
        // until the interval passes.
        if (!isCheckIntervalElapsed()) {
            return true;
        }
        checkUpdate(false, false);
        // 返回false表示移除该IdleHandler
        return false;
    }

    /**
     * 触引更新检查，如果backupFinished未完成，延时30s执行
     *
     * @param immediate  是否立即执行
     * @param skipClean 是否跳过清理
     */
    private void checkUpdate(boolean immediate, boolean skipClean) {
        // When the task gate is disabled, the check is abandoned and runCheck is asked to
        // re-evaluate the gate. Nothing is re-posted here.
        if (!VitaContext.getModuleProvider().getTaskGate().isEnabled()) {
            Logger.i(TAG, "storage not enough, stop check component update in vita");
            VitaContext.getModuleProvider().getTaskGate().runCheck();
            return;
        }
        if (immediate) {
            VitaContext.getModuleProvider().getReporter().reportCode(17);
        }
        // An immediate request proceeds even before the backup ends and sets backupFinished, so
        // later non-immediate checks also proceed.
        if (immediate || backupFinished) {
            backupFinished = true;
            Logger.i(TAG, "Start checkUpdate Now");
            if (!skipClean) {
                VitaContext.getModuleProvider().getCleanerHost().refresh();
            }
        } else {
            // Re-posted with noDelay true, so when the message fires after 30 s
            // WeakHandlerCallback passes immediate=true and the check proceeds whether or not the
            // backup has ended. skipClean is carried through unchanged.
            scheduleCheckUpdate(30000L, true, skipClean);
            Logger.i(TAG, "Backup comp has NOT process finish!");
        }
    }

    /**
     * 是否已经执行超过checkInterval的时间
     *
     * @return 是否已经执行checkInterval的时间
     */
    private boolean isCheckIntervalElapsed() {
        return System.currentTimeMillis() - lastCheckTime > checkInterval;
    }

    /**
     * 应用备份组件
     *
     * @param comps 备份组件
     * @return 是否应用成功
     */
    private boolean applyBackupComps(List<VitaComponent> comps) {
        // Null and empty lists both count as success, so a device with no backup components
        // finishes on the first attempt.
        if (NullSafeOps.safeListSize(comps) <= 0) {
            return true;
        }
        boolean backupRes = true;
        Iterator<VitaComponent> iterator = NullSafeOps.safeListIterator(comps);
        while (iterator.hasNext()) {
            VitaComponent component = iterator.next();
            // The loop does not stop at the first failure: every component is attempted, and one
            // failure makes the whole pass false, which triggers another attempt in
            // processBootBackup.
            if (!VitaContext.getBackupComponentManager().decompressComponent(component,
                    new DecompressReporter(component.getCompId(), "auto"))) {
                backupRes = false;
            }
        }
        return backupRes;
    }


    @Override
    public void startup() {
        final Context context = PddActivityThread.currentApplication().getApplicationContext();
        // Only the main process runs the boot backup and scheduled update checks. Other processes
        // just decompress on demand and optionally follow the power policy.
        if (!VitaUtils.isCurrentProcessOf(context)) {
            Logger.i(TAG, "Vita init in Non-MainProcess");
            if (ProcessUtil.isTitanProcess()) {
                // In the Titan process, backup components are decompressed on an IO thread through
                // decompressComponent instead of the retrying boot-backup path.
                decompressCompOnDemand();
            }
            /*
            在非主进程按配置保持和主进程同等的低功耗策略
             */
            if (VitaContext.getConfigCenter().getBoolean("ab_vita_titan_apply_low_power", false)) {
                applyLowPowerPolicy();
            }
        } else {
            Logger.i(TAG, "Vita init in MainProcess");
            // Setting this before processBootBackup starts the first interval at startup, which
            // checkUpdateWhenInit later measures from.
            lastCheckTime = System.currentTimeMillis();
            processBootBackup();
            /*
            在主进程读取ReadyGate的状态，如果处于低功耗模式下，那么就 暂停 FsOperationExecutor 的任务
             */
            applyLowPowerPolicy();
        }

        // The disk-space report is scheduled in every process, after the branch above.
        DiskSpaceMonitor spaceMonitor = new DiskSpaceMonitor();
        spaceMonitor.scheduleReport();
    }

    /**
     * 执行低功耗策略
     */
    private void applyLowPowerPolicy() {
        ReadyGate readyGate = VitaContext.getModuleProvider().getReadyGate();
        if (readyGate == null) {
            return;
        }
        // Registers a static method reference, so the gate's callback holds no reference to this
        // manager. Later state changes are then applied by applyPowerState.
        readyGate.setCallback(VitaManagerImpl::applyPowerState);
        // The current state is applied once here, because the callback only fires on later
        // changes. A ready gate pauses the executor and a gate that is not ready resumes it.
        if (readyGate.isReady()) {
            FsOperationExecutor.getInstance().pause();
        } else {
            FsOperationExecutor.getInstance().resume();
        }
    }

    /**
     * 处理电源状态
     *
     * @param isLowPowerModel 是否低功耗模式
     */
    private static void applyPowerState(boolean isLowPowerModel) {
        if (isLowPowerModel) {
            FsOperationExecutor.getInstance().pause();
        } else {
            FsOperationExecutor.getInstance().resume();
        }
    }


    /**
     * @param delay    延时
     * @param noDelay  到期后是否直接执行检查
     * @param noDelete 无删除
     */
    private void scheduleCheckUpdate(long delay, boolean noDelay, boolean noDelete) {
        // Removing pending messages first leaves at most one scheduled check. A new call replaces
        // the earlier delay and flags.
        handler.removeMessages(MSG_CHECK_UPDATE);
        Logger.i(TAG, "Will checkUpdate after: %d", delay);
        Message message = handler.obtainMessage("VitaManagerImpl#fireCheckUpdateMsg", MSG_CHECK_UPDATE);
        // arg1 becomes checkUpdate's immediate flag and arg2 its skipClean flag when
        // WeakHandlerCallback handles the message.
        message.arg1 = noDelay ? 1 : 0;
        message.arg2 = noDelete ? 1 : 0;
        handler.sendMessageDelayed("VitaManagerImpl#fireCheckUpdateMsg", message, delay);
    }

    private void decompressCompOnDemand() {
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaManagerImpl#decompressCompOnDemand", this::decompressBackupComps);
    }

    /**
     * Decompresses each backup component through decompressComponent with trigger type "auto".
     * Null entries are skipped.
     */
    private void decompressBackupComps() {
        List<VitaComponent> comps = getBackupComps();
        // getBackupComps returns a new list, so null is not expected here; the check and the
        // per-item null skip below are defensive.
        if (comps == null) {
            return;
        }
        Iterator<VitaComponent> iterator = NullSafeOps.safeListIterator(comps);
        while (iterator.hasNext()) {
            VitaComponent item = iterator.next();
            if (item == null) {
                Logger.w(TAG, "compressBackupComp is null");
                continue;
            }
            Logger.i(TAG, "compressBackupComp comp key: %s", item.getCompId());
            // The boolean result is ignored, so one failed decompression does not stop the rest.
            decompressComponent(item.getCompId(), "auto");
        }
    }

    /**
     * 通知调用init方法的接口，初始化结果
     *
     * @param callback  监听器
     * @param errorCode 错误码
     * @param errorMsg  错误信息
     */
    private static void notifyInitListener(final InitListenerHolder callback, int errorCode, String errorMsg) {
        // uptimeMillis measures how long the listener's onError took, and that duration is logged
        // with the code.
        long time1 = SystemClock.uptimeMillis();
        callback.callback.onError(errorCode, errorMsg);
        long cost = SystemClock.uptimeMillis() - time1;
        Logger.i(TAG, "onVitaInit for initCode: %d cost: %dms", errorCode, cost);
    }

    @Override
    public void upgradeComps(List<NameVersion> fakes) {
        // The fake list is handed to FakeCompHelper as is; nothing is stored on this instance.
        FakeCompHelper.setFakeComps(fakes);
    }

    @Override
    public void clearComps(String... compIds) {
        if (compIds == null) {
            return;
        }
        // Duplicate ids collapse in the set. A null varargs array is ignored, but null elements
        // inside the array are added.
        this.compIds.addAll(Arrays.asList(compIds));
    }

    @Override
    public void uninstallComps(String... compIds) {
        if (compIds == null) {
            return;
        }
        this.compIds.removeAll(Arrays.asList(compIds));
    }

    @Override
    public Set<String> getAllCompIds() {
        // Returns the live synchronized set, not a copy, so later clearComps and uninstallComps
        // calls are visible to holders of this reference.
        return compIds;
    }

    @Override
    public void preloadComps(List<String> compIds) {
        // A preload is a fetch with no reporter. Through requestUpdate it becomes a non-forced
        // fetch with a null source and LAN disabled.
        fetchComps(compIds, null);
    }

    @Override
    public void fetchComps(List<String> compIds, FetchReporter reporter) {
        requestUpdate(compIds, reporter, false);
    }

    @Override
    public void fetchCompsWithPolicy(List<String> compIds, String source, FetchReporter reporter, boolean force) {
        fetchCompsWithOptions(compIds, source, reporter, force, false);
    }

    @Override
    public void fetchCompsWithOptions(List<String> compIds, String source, FetchReporter reporter, boolean force, boolean useLan) {
        // Forced fetches get priority 8 and others get 2. The request also records the current
        // wall-clock time when it is built.
        int priority = force ? 8 : 2;
        VitaContext.getModuleProvider().getDownloadListener().fetch(new FetchRequestInfo(reporter, force, System.currentTimeMillis(),
                priority, compIds, useLan, source));
    }

    @Override
    public DownloadingRegistry getComponentStorage() {
        return DownloadDiffHelper.getDownloadingRegistry();
    }

    @Override
    public void registerChangeListenerLegacy(ComponentEventListener listener) {
        if (listener != null) {
            updateListeners.add(listener);
        }
    }

    @Override
    public void setProcessCallback(ProcessCallback callback) {
        if (callback != null) {
            finishListeners.add(callback);
        }
    }

    @Override
    public void setFetchTimeout(long timeoutMs) {
        // Replaces checkInterval for later isCheckIntervalElapsed checks and schedules a check
        // after the same delay with both flags false. If the backup has not finished by then, that
        // check re-posts itself 30 s later.
        checkInterval = timeoutMs;
        scheduleCheckUpdate(timeoutMs, false, false);
    }


    @Override
    public void cleanUp() {
        // A new Throwable is logged only to record the caller's stack trace.
        Logger.i(TAG, "checkUpdateAtDelay", new Throwable());
        // Resets the interval to 10 s and replaces any pending scheduled check.
        setFetchTimeout(10000);
        // 执行存储报告
        scheduleStorageReport(false);
    }

    @Override
    public List<LocalComponentInfo> getLocalComps() {
        return fileManager.getLocalComponentList();
    }

    @Override
    public VitaComp getComponentFile(String compId) {
        if (TextUtils.isEmpty(compId)) {
            return null;
        }
        InterceptManager interceptManager = getInterceptStore();
        // An intercept path overrides the installed component: a directory-backed component is
        // built from the intercept store's path, version and time, and the file system is not
        // consulted.
        String path = interceptManager.getInterceptPath(compId);
        if (!TextUtils.isEmpty(path)) {
            long preVitaSize = interceptManager.getInterceptTime(compId);
            String preVitaVersion = interceptManager.getInterceptVersion(compId);
            return new DirVitaComp(compId, preVitaVersion, preVitaSize, new File(path));
        }
        ComponentManager manager = VitaContext.getFileSystem().getComponentManager(compId);
        // The monitor is created per call and passed to getReadableComponent together with the
        // literal arguments below.
        ComponentReadMonitor monitor = new ComponentReadMonitor(91126L);
        SizedVitaComp comp = manager.getReadableComponent(monitor, 0, true, true);
        if (AbSwitchUtil.isVisitEnabled()) {
            // When visit reporting is enabled, the result is reported whether the lookup found the
            // component or not.
            VitaContext.getModuleProvider().getDownloadNet().notifyCompUpdate(compId, comp != null, -1);
        }
        if (comp != null) {
            if (AbSwitchUtil.isAccessRecorderEnabled()) {
                VitaContext.getModuleProvider().getDownloadNet().notifyCompAccess(
                        CompListBuilder.buildCompList(comp.getCompId(), comp.getVersion2()));
            }
            // Found components are returned wrapped in LoggingComponent; a miss returns null.
            return new LoggingComponent(comp);
        }
        return null;
    }

    @Override
    public int downloadComp(String compId, String version, String path, Verifier verifier) {
        // Delegates to the component manager's moveComponent for the given path and version, and
        // returns its integer result unchanged.
        return VitaContext.getModuleProvider().getFileSource().getComponentManager(compId).moveComponent(path, version, verifier);
    }


    @Override
    public String getCompPathLegacy(String compId) {
        String path = getInterceptStore().getInterceptPath(compId);
        // Without an intercept, the base directory comes from getResourcePath with a null relative
        // path. That null passes isInvalidRelativePath, and loadResourcePath then returns the
        // component's directory after the version check.
        return !TextUtils.isEmpty(path) ? path : getResourcePath(compId, null);
    }

    @Override
    public String[] getCompFilesLegacy(String compId) {
        if (TextUtils.isEmpty(compId)) {
            return null;
        }
        Set<String> dirs = fileManager.getManifestFiles(compId);
        // Null or empty manifest sets both yield null rather than an empty array.
        if (dirs == null || dirs.size() == 0) {
            return null;
        }
        return dirs.toArray(new String[dirs.size()]);
    }

    /**
     * 触发压缩包内的解压
     *
     * @param compKey     组件compKey
     * @param triggerType 触发类型，auto：自动解压
     * @return 解压结果
     */
    @Override
    public boolean decompressComponent(String compKey, String triggerType) {
        // A key with no backup entry returns true, so callers treat it as nothing to do rather
        // than a failure.
        VitaComponent backupComp = VitaContext.getBackupComponentManager().getComponent(compKey);
        if (backupComp == null) {
            Logger.e(TAG, "comp is not backup, compId: %s", compKey);
            return true;
        }
        boolean isDecompressComp = VitaContext.getBackupComponentManager().decompressComponent(backupComp,
                new DecompressReporter(compKey, triggerType));
        if (isDecompressComp) {
            // The index is updated only after a successful decompression, using the backup's
            // directory name and version.
            CompIndexHelper.getInstance().upgradeCreateIndex(backupComp.getDirName(), compKey, backupComp.getVersion());
        }
        return isDecompressComp;
    }

    @Override
    public boolean blockFakeComponent(String compKey, String ver) {
        return VersionBlockHelper.getInstance().blockFakeComponent(compKey, ver);
    }

    @Override
    public boolean unblockFakeComponent(String compKey) {
        return VersionBlockHelper.getInstance().unblockFakeComponent(compKey);
    }

    @Override
    public boolean unblockComponent(String compKey) {
        return VersionBlockHelper.getInstance().unblockComponent(compKey);
    }

    @Override
    public boolean isCompBlocked(String compKey, String compVer) {
        return VersionBlockHelper.getInstance().isComponentBlocked(compKey, compVer);
    }


    /**
     * 用于获取备份组件
     *
     * @return 组件集合
     */
    @Deprecated
    public List<VitaComponent> getBackupComps() {
        // The map's values are copied into a new list at call time, so later changes to the backup
        // map do not affect the list processBootBackup is iterating.
        Map<String, VitaComponent> compMap = VitaContext.getBackupComponentManager().getBackupComponentMap();
        return new CopyOnWriteArrayList<>(compMap.values());
    }

    public void requestUpdate(List<String> compIds, FetchReporter reporter, boolean force) {
        fetchCompsWithPolicy(compIds, null, reporter, force);
    }

    public void postCompUpdated(String compKey) {
        // Posted to the main handler, so listeners are called on the main thread even when this is
        // called from a worker thread.
        handler.post("VitaManagerImpl#invokeCompUpdated", () -> notifyCompUpdated(compKey));
    }

    private void notifyCompUpdated(String compKey) {
        Iterator<ComponentEventListener> iterator = NullSafeOps.safeListIterator(updateListeners);
        while (iterator.hasNext()) {
            ComponentEventListener item = iterator.next();
            if (item != null) {
                // For each listener, a component update is reported through onCompRemoved with the
                // key.
                item.onCompRemoved(compKey);
            }
        }
    }

    public void notifyCompFileReady(String compId, String componentKey, String forceUpdate) {
        Iterator<ComponentEventListener> iterator = NullSafeOps.safeListIterator(updateListeners);
        while (iterator.hasNext()) {
            ComponentEventListener item = iterator.next();
            if (item != null) {
                // Runs synchronously on the caller's thread, unlike postCompUpdated.
                item.onCompStateChanged(compId, componentKey, forceUpdate);
            }
        }
    }

    public void notifyUpdateStart(Set<String> compKey) {
        if (compKey != null) {
            // A null set skips only the log line; listeners still receive onCompsChanged with
            // null.
            Logger.i(TAG, "Component start to update: %s", compKey);
        }
        Iterator<ComponentEventListener> iterator = NullSafeOps.safeListIterator(updateListeners);
        while (iterator.hasNext()) {
            ComponentEventListener item = iterator.next();
            if (item != null) {
                item.onCompsChanged(compKey);
            }
        }
    }

    /**
     * 通知更新完成
     *
     * @param result  是否更新成功
     * @param reporter 更新结果信息
     * @param compIds 更新的组件id
     */
    public void notifyUpdateFinish(boolean result, FetchReporter.FetchResult reporter, String... compIds) {
        // An empty id array notifies no one. When ids are present, reporter must be non-null
        // because its message is read for each log line.
        if (compIds.length <= 0) {
            return;
        }

        for (String item : compIds) {
            Logger.i(TAG, "Component finish to update: %s success: %b errorMsg: %s", item, result, reporter.message);
        }
        // Change listeners are notified first, then process callbacks, and each gets a new list
        // view over the same ids array.
        Iterator<ComponentEventListener> updateIterator = NullSafeOps.safeListIterator(updateListeners);
        while (updateIterator.hasNext()) {
            ComponentEventListener item = updateIterator.next();
            if (item != null) {
                item.onCompsUpdated(Arrays.asList(compIds));
            }
        }
        Iterator<ProcessCallback> finishIterator = NullSafeOps.safeListIterator(finishListeners);
        while (finishIterator.hasNext()) {
            ProcessCallback item = finishIterator.next();
            if (item != null) {
                item.onProcess(Arrays.asList(compIds), result, reporter);
            }
        }
    }

    /**
     * 加载资源文件路径
     */
    public String loadResourcePath(final String compId, final String relative) {
        // An intercept path, when present, is returned as is, without the version check or visit
        // reporting below.
        final String interceptPath = getInterceptStore().buildInterceptPath(compId, relative);
        if (!TextUtils.isEmpty(interceptPath)) {
            return interceptPath;
        }
        final LocalComponentInfo info = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        if (info == null) {
            Logger.w(TAG, "loadResourcePath compKey: %s, relativePath：%s, localComponentInfo is null", compId, relative);
            return null;
        }
        // The component's own absolute files directory takes precedence; the file manager's
        // directory path is the fallback.
        String path = TextUtils.isEmpty(info.getAbsFilesDir()) ? fileManager.getComponentDirPath(compId) : info.getAbsFilesDir();
        if (TextUtils.isEmpty(path)) {
            Logger.w(TAG, "loadResourcePath compKey: %s relativePath：%s is empty", compId, relative);
            return null;
        }
        final File file = new File(path + File.separator + relative);
        String fileRelative = "";
        if (!TextUtils.isEmpty(relative)) {
            // fileRelative stays empty for a null or empty relative path, so those requests
            // resolve to the component directory itself.
            fileRelative = VitaUtils.relativePath(file, new File(path));
        }

        // A component whose id and version fail the network's match check yields null, even when
        // its files exist on disk.
        if (!VitaContext.getModuleProvider().getNetwork().matches(info.getCompId(), info.getCompVersion())) {
            Logger.w(TAG, "loadResourcePath version control invalid");
            return null;
        }

        Logger.w(TAG, "loadResourcePath compKey: %s path：%s", compId, path);
        if (TextUtils.isEmpty(fileRelative)) {
            // When no relative path was given, the directory lookup is reported to the index and
            // visit helpers before the path is returned.
            if (TextUtils.isEmpty(relative)) {
                CompIndexHelper.getInstance().reportResourceInfoByCompId(compId, relative);
                CompResourceVisitHelper.getInstance().updateVisitDataAsync(compId, relative);
            }
            return path;
        } else {
            // Visits are reported and an absolute path is returned only when the target is an
            // existing regular file. A directory or a missing file yields null.
            if (file.isFile() || TextUtils.isEmpty(relative)) {
                CompIndexHelper.getInstance().reportResourceInfoByCompId(compId, relative);
                CompResourceVisitHelper.getInstance().updateVisitDataAsync(compId, relative);
                if (file.isFile()) {
                    return file.getAbsolutePath();
                }
            }
            Logger.w(TAG, "loadResourcePath compKey: %s relativePath：%s is not file", compId, relative);
            return null;
        }
    }

    public String getResourcePath(final String compId, String relative) {
        if (isInvalidRelativePath(compId, relative)) {
            return null;
        }
        final String path = loadResourcePath(compId, relative);
        // The hit is recorded on an IO thread even when path is null, and ReadMonitor then reports
        // the outcome on the calling thread.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaManagerImpl#loadResourcePath:compFirstHitProcess", () -> recordResourceHit(compId, path, relative));

        ReadMonitor.reportReadResult(compId, relative, path);
        return path;
    }

    private boolean isInvalidRelativePath(String compId, String relative) {
        if (relative == null) {
            return false;
        }
        // Rejects relative paths that climb out of the component directory, for example "../a" or
        // "img/../x". A null relative path is allowed and means the directory itself.
        if (relative.startsWith("../") || relative.contains("/../")) {
            Logger.w(TAG, "reportInvalidPach compKey: %s relativePath：%s is invalid", compId, relative);
            ReportUtil.reportData("invalidPath",
                    ConcurrentMapBuilder.of("compId", compId == null ? "" : CompIdUtils.getCompId(compId)).getMap(),
                    ConcurrentMapBuilder.of("relativePath", relative).getMap(), null, null);
            return true;
        }
        return false;
    }

    public void recordResourceHit(final String compKey, final String path, final String relativePath) {
        VitaContext.getModuleProvider().getHitHandler().onHit(compKey, path, relativePath);
    }

    /**
     * 文件分离组件更新后的拼包处理
     *
     * @param compId      组件id
     * @param updateResult   更新结果
     */
    public void onFileSeparatePatchCompUpdated(String compId, FetchOutcome updateResult, String process) {
        // Ids that are not registered as file-separate patch components return at once, without
        // starting any background work.
        if (!VitaContext.getSeparatePatchManager().isFileSeparatePatchCompId(compId)) {
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaManagerImpl#fileSeparatePatchCompUpdated", () ->
                runFileSeparatePatch(compId, updateResult, process));
    }

    private void runFileSeparatePatch(String compId, FetchOutcome updateResult, String process) {
        ComponentReporter.reportFilePatch(PatchEvent.FILE_SEPA_CALLBACK_START, compId, String.valueOf(updateResult), process, 0);
        LocalComponentInfo info = fileManager.getLocalComponent(compId);
        // Defaults used when no local info exists: version "0.0.0" and a null base directory are
        // then passed to the patch.
        String compVersion = "0.0.0";
        String baseDir = null;
        if (info != null)  {
            // A successful update marks the component as patching, unless it is already marked,
            // before the patch starts.
            if (updateResult == FetchOutcome.SUCCESS && !info.isFileSeparatePatching) {
                // 更新文件分离组件的patch状态
                VitaContext.getModuleProvider().getFileStore().notifyStateChange(compId, true, null);
            }
            compVersion = info.version;
            String dirName = info.uniqueName;
            baseDir = fileManager.getLocalComponentAbsPath(dirName, info.dirName);
        }
        IFileSeparatePatch fileSeparatePatch = VitaContext.getSeparatePatchManager().getFileSeparatePatch(compId);
        // Without a registered patch handler the run ends after the start event, and no completion
        // is reported.
        if (fileSeparatePatch == null) {
            Logger.e(TAG, "fileSeparatePatch is null, compId is %s", compId);
            return;
        }
        // The start time is captured for onFileSeparatePatchDone, which reports the elapsed time
        // when the patch calls back.
        long beginTime = System.currentTimeMillis();
        fileSeparatePatch.onCompUpdated(new IFileSeparatePatch.CompUpdatedInfo(compId, compVersion, baseDir,
                (result, msg) -> onFileSeparatePatchDone(beginTime, compId, updateResult, info, result, msg),
                updateResult, process));
    }

    private void onFileSeparatePatchDone(long beignTime, String compId, FetchOutcome updateResult, LocalComponentInfo info, boolean result, String msg) {
        long timeCost = System.currentTimeMillis() - beignTime;
        Logger.d(TAG, "onCompUpdated cost time is %d", timeCost);
        ComponentReporter.reportFilePatch(result ? PatchEvent.FILE_SEPA_CALLBACK_SUCCESS :
                PatchEvent.FILE_SEPA_CALLBACK_FAILURE, compId, String.valueOf(updateResult), msg, timeCost);
        // A non-successful update only logs, and only in the FAIL case. The component state is not
        // changed.
        if (updateResult != FetchOutcome.SUCCESS) {
            if (updateResult == FetchOutcome.FAIL) {
                Logger.e(TAG, "updateResult is fail, compId is %s", compId);
            }
        } else {
            if (!result) {
                Logger.e(TAG, "process result is false, compId is %s, errorMsg is %s", compId, msg);
            } else {
                if (info != null) {
                    // After a successful patch of a known component, the patching state is
                    // cleared, and removal of its files is queued on FsOperationExecutor under the
                    // component id, so the low-power policy can delay it.
                    VitaContext.getModuleProvider().getFileStore().notifyStateChange(compId, false, true);
                    FsOperationExecutor.getInstance().addTaskWithTag(() -> removeCompFiles(compId), compId);
                }
                Logger.i(TAG, "fileSeparatePatchCompUpdated success, compId is %s", compId);
            }
        }
    }

    private void removeCompFiles(String compId) {
        // Runs on the FsOperationExecutor task queued by onFileSeparatePatchDone.
        fileManager.removeCompFiles(compId);
    }
}
