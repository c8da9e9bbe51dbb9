/*
 * Runs a delayed, one-shot patrol of the locally installed components. startPatrol posts one task
 * on the BS pool after delayTime. That task first reports the SDK launch cost when its experiment
 * or debug mode allows. Then, only in the foreground main process and when the read-test
 * experiment or debug mode allows, it submits one read task per local component. Each read task
 * opens its component synchronously, choosing its listener by whether 24 hours have passed since
 * the last reporting pass, logs the result and releases the reader. The same pass then deletes the
 * old .locker directory under the component root unless its experiment is off.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.IVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.comp.CompReadListener;
import com.valdanor.pinduoduo.arch.vita.fs.comp.CompReadMonitor;
import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils;
import xmg.mobilebase.filemanager.FileDeleter;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolFactory;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @description 默认巡检模块实现
 */
public class DefaultCompPatrolman implements CompPatrolman {

    private static final String TAG = "Vita.CompPatrolman";
    @NonNull
    private final ComponentFileSystem compFileSystem;
    @NonNull
    private final LocalCompInfoManager localCompInfoManager;
    @NonNull
    private final IForeground foreground;
    /**
     * Milliseconds before the patrol task runs; the three-argument constructor uses 20 * 1000 =
     * 20000.
     */
    private final int delayTime;
    /**
     * Key in the file manager's key-value store holding the wall-clock time in ms of the last read
     * test that reported.
     */
    private static final String LAST_READ_TEST_TIME = "vita_last_read_test_time";
    private final String PATCH_LOCK_SUFFIX = "-patch.vlock";
    private final String LOCK_SUFFIX = ".vlock";

    public DefaultCompPatrolman(@NonNull ComponentFileSystem compFileSystem,
                                @NonNull LocalCompInfoManager localCompInfoManager,
                                @NonNull IForeground foreground,
                                int delayTime) {
        this.compFileSystem = compFileSystem;
        this.localCompInfoManager = localCompInfoManager;
        this.foreground = foreground;
        this.delayTime = delayTime;
    }

    public DefaultCompPatrolman(@NonNull ComponentFileSystem compFileSystem,
                                @NonNull LocalCompInfoManager localCompInfoManager,
                                @NonNull IForeground foreground) {
        this(compFileSystem, localCompInfoManager, foreground, 20 * 1000);
    }

    @Override
    public void startPatrol() {
        // postDelayed here gets delayTime as a plain relative delay.
        ThreadPoolFactory.getPool(ThreadBiz.BS).postDelayed("ReadTest#vitaReadTestDelay", new Runnable() {
            @WorkerThread
            @Override
            public void run() {
                // 上报性能指标
                if (AbTest.instance().isFlowControl("ab_vita_report_sdk_launch_cost_6400", false) || VitaContext.isDebuggable()) {
                    HashMap<String, String> tagsMap = new HashMap<>();
                    SafeCalls.put((Map) tagsMap, "track_key", "sdk_launch");
                    HashMap<String, Long> valuesMap = new HashMap<>();
                    SafeCalls.put((Map) valuesMap, "sdk_launch_cost", (Object) VitaContext.getPerformance().getSdkLaunchCost());

                    // One stat event tagged track_key=sdk_launch, with the launch cost as its only
                    // value.
                    VitaContext.getReporter().onDetailedStats(10260L, tagsMap, null, null, valuesMap);
                    Logger.info(TAG, "vita launch cost: %s", VitaContext.getPerformance().getSdkLaunchCost());
                }

                // 仅在前台的主进程中做读取测试
                if (foreground.isBackground() || !ProcessUtils.isMainProcess()) {
                    return;
                }

                if (AbTest.instance().isFlowControl("ab_vita_read_test", false) || VitaContext.isDebuggable()) {
                    Logger.info(TAG, "start read test");
                    // Reporting is due when the stored stamp is 24 hours or more old, or was never
                    // written. The stamp is reset before any read starts, so a second patrol
                    // within 24 hours gets the silent listener.
                    boolean shouldReportRandomRead = !isLastReadTestTimeIn(24);
                    if (shouldReportRandomRead) {
                        setLastReadTestTimeNow();
                    }

                    // 遍历全部本地的 Component
                    for (LocalComponentInfo item : localCompInfoManager.getAllLocalComps()) {
                        // Each component gets its own task on the BS pool, so the reads can run in
                        // parallel and this loop returns before they finish; the lock cleanup
                        // below does not wait for them.
                        ThreadPoolManager.getInstance().execute(ThreadBiz.BS, "ReadTest#vitaReadTest", new Runnable() {
                            @Override
                            public void run() {
                                // Checked again in each task, because the app may move to the
                                // background between posting and running.
                                if (foreground.isBackground()) {
                                    Logger.warn(TAG, "now is background");
                                    return;
                                }
                                // 同步加载，测试加载本地 Component
                                CompReadListener compReadListener = null;
                                // CompReadMonitor is used only on a reporting pass; otherwise an
                                // empty anonymous listener that overrides nothing is passed.
                                if (shouldReportRandomRead) {
                                    compReadListener = new CompReadMonitor(91125L);
                                } else {
                                    compReadListener = new CompReadListener() {
                                    };
                                }

                                // A null reader is only logged as an error; a non-null reader is
                                // released in the else branch after its id, version and file count
                                // are logged.
                                VitaComp vitaCompReader = compFileSystem.getComponentManager(item.uniqueName).getReadableComp(compReadListener,
                                        1, false, true);
                                if (vitaCompReader == null) {
                                    Logger.error(TAG, "get null by load sync, comp: %s", item.uniqueName);
                                } else {
                                    Logger.info(TAG, "get comp: %s, version: %s, file size: %s", vitaCompReader.getCompId(),
                                            vitaCompReader.getVersion(),
                                            SafeCalls.size(vitaCompReader.listFiles()));
                                    vitaCompReader.release();
                                }
                            }
                        });
                    }
                    // This switch defaults to true, so the cleanup runs unless the experiment
                    // returns false; returning here skips only the cleanup, because the read tasks
                    // are already submitted.
                    if (!AbTest.instance().isFlowControl("ab_vita_delete_vlock_6590", true)){
                        return;
                    }
                    // 清理旧的 lock 文件目录
                    FileDeleter.deleteUnlessBlocked(new File(VitaContext.getComponentRootDir(), ".locker"));
                    Logger.info(TAG, "delete old lock files");
                }
            }
        }, delayTime);
    }

    /**
     * 随机位置筛选，去除库组件后最多取 count 个
     */
    private List<LocalComponentInfo> randomSelect(List<LocalComponentInfo> list, final int count) {
        // Works on a copy, so the caller's list is left unchanged; any entry whose uniqueName
        // contains "lib" anywhere is removed.
        List<LocalComponentInfo> newList = new ArrayList(list);
        // 去除库文件
        Iterator<LocalComponentInfo> localComponentIterator = newList.listIterator();
        while (localComponentIterator.hasNext()) {
            LocalComponentInfo comp = localComponentIterator.next();
            if (comp.uniqueName.contains("lib")) {
                localComponentIterator.remove();
            }
        }
        int total = SafeCalls.size(newList);
        // With 5 remaining entries and count 10, all 5 come back in their original order; with 15
        // entries and count 10, the copy is shuffled and its first 10 are returned as a subList
        // view of that copy.
        if (total <= count) {
            return newList;
        }

        Collections.shuffle(newList);
        return newList.subList(0, count);
    }

    private boolean isLastReadTestTimeIn(long hours) {
        IVitaFileManager vitaFileManager = VitaContext.getFileManager();
        // For hours 24 the limit is 24*60*60*1000 = 86400000 ms, computed in long because hours is
        // long. A missing stamp reads as 0, so the difference is the whole current time and the
        // result is false.
        return System.currentTimeMillis() - vitaFileManager.getMmkv().getLong(LAST_READ_TEST_TIME, 0L)
                < hours * 60 * 60 * 1000;
    }

    private void setLastReadTestTimeNow() {
        IVitaFileManager vitaFileManager = VitaContext.getFileManager();
        // Stores the current wall-clock time, which isLastReadTestTimeIn later reads back.
        vitaFileManager.getMmkv().putLong(LAST_READ_TEST_TIME, System.currentTimeMillis());
    }
}
