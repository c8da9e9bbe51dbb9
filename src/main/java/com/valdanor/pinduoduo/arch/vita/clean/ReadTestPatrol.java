/*
 * Runs a delayed read check of every locally installed component, plus related housekeeping.
 * runPatrol posts one runnable on the shared BS handler. That runnable may report launch cost.
 * Then, if the state, process and AB gates pass, it loads each component through the file system
 * on up to three IO tasks and deletes the old lock directory. A timestamp in the file manager's
 * key-value store limits monitored reads to one pass per 24 hours, while plain reads still run on
 * every pass that clears the gates.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

import android.os.SystemClock;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.ExecutionGuard;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.component2.ComponentReadMonitor;
import com.valdanor.pinduoduo.arch.vita.fs.component2.ReadListener;
import com.valdanor.pinduoduo.arch.vita.fs.component2.VitaComp;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtil;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReadTestPatrol implements CompPatrol {
    private final String patchLockSuffix = "-patch.vlock";
    private final String lockSuffix = ".vlock";

    private final ComponentFileSystem compLoader;
    private final LocalComponentManager infoStore;
    private final ExecutionGuard stateChecker;
    /**
     * Delay between posting and running; the three-argument constructor uses 20000 ms.
     */
    private final int delayMillis;

    public ReadTestPatrol(ComponentFileSystem compLoader, LocalComponentManager infoStore, ExecutionGuard stateChecker) {
        this(compLoader, infoStore, stateChecker, 20000);
    }

    public ReadTestPatrol(ComponentFileSystem compLoader, LocalComponentManager infoStore, ExecutionGuard stateChecker, int delayMillis) {
        this.compLoader = compLoader;
        this.infoStore = infoStore;
        this.stateChecker = stateChecker;
        this.delayMillis = delayMillis;
    }

    /**
     * period is in hours, so 24 becomes 86,400,000 ms. A missing timestamp reads as 0 and counts
     * as not recent. A stored time ahead of the clock gives a negative gap, which counts as
     * recent.
     */
    private boolean isReadTestedRecently(long period) {
        long lastTime = VitaContext.getFileManager().getKvStore().getLong(
                "vita_last_read_test_time", 0L);
        return (System.currentTimeMillis() - lastTime) < period * 60L * 60L * 1000L;
    }

    /**
     * Stores the current wall-clock time. It is called before any read, so a pass that fails still
     * counts as recent for the next 24 hours.
     */
    private void markReadTest() {
        VitaContext.getFileManager().getKvStore().
                putLong("vita_last_read_test_time", System.currentTimeMillis());
    }

    @Override
    public void runPatrol() {
        // postAtTime takes an uptime deadline, so the delay runs on the uptime clock, which does
        // not advance during deep sleep.
        HandlerBuilder.shareHandler(ThreadBiz.BS).postAtTime(
                "ReadTest#vitaReadTestDelay", new Runnable() {

                    @Override
                    public void run() {
                        // Launch-cost reporting has its own gate, the AB flag or a debuggable
                        // build, and does not depend on the read test below.
                        if (AbTest.instance().isFlowControl("ab_vita_report_sdk_launch_cost_6400", false) || VitaContext.isDebuggable()) {
                            Map<String, String> tags = new HashMap<>();
                            NullSafeOps.safeMapPut(tags, "track_key", "sdk_launch");
                            Map<String, Long> dimens = new HashMap<>();
                            NullSafeOps.safeMapPut(dimens, "sdk_launch_cost", VitaContext.getLockHolder().getTimestamp());
                            VitaContext.getReporter().onDetailedStats(10260L, tags, null, null, dimens);
                            Logger.i("Vita.CompPatrolman", "vita launch cost: %s", VitaContext.getLockHolder().getTimestamp());
                        }

                        // Three conditions must all hold: the guard does not report non-empty,
                        // this is the main process, and the AB flag is on or the build is
                        // debuggable.
                        if (!stateChecker.isNotEmpty() && ProcessUtil.isMainProcess() && (AbTest.instance().isFlowControl("ab_vita_read_test", false) || VitaContext.isDebuggable())) {
                            Logger.i("Vita.CompPatrolman", "start read test");
                            // Decided once per pass and shared by every task, so either all reads
                            // in the pass are monitored or none are.
                            boolean shouldReport = !isReadTestedRecently(24);
                            if (shouldReport) {
                                markReadTest();
                            }

                            Collection<LocalComponentInfo> localComps = infoStore.getAllComponents();
                            Queue<LocalComponentInfo> queue = new ConcurrentLinkedQueue<>();
                            // Nulls are skipped. The concurrent queue is shared by all tasks, and
                            // each poll hands one component to exactly one task.
                            for (LocalComponentInfo componentInfo : localComps) {
                                if (componentInfo == null) {
                                    continue;
                                }
                                queue.offer(componentInfo);
                            }

                            // At most three tasks; e.g. 2 components give 2 tasks, and no
                            // components give none.
                            int threads = Math.min(queue.size(), 3);
                            for (int i = 0; i < threads; i++) {
                                ThreadPool.getInstance().ioTask(ThreadBiz.BS, "ReadTest#vitaReadTest", () -> {
                                    while (true) {
                                        LocalComponentInfo localInfo = queue.poll();
                                        if (localInfo == null) break;
                                        // in background the remaining components are drained without reading
                                        if (stateChecker.isNotEmpty()) {
                                            Logger.w("Vita.CompPatrolman", "now is background");
                                            continue;
                                        }
                                        // Monitored reads report through the stats id given to the
                                        // monitor; otherwise an anonymous listener with no
                                        // overrides is used.
                                        ReadListener readListener = shouldReport ? new ComponentReadMonitor(91575L) : new ReadListener() { };
                                        // A readable component is released after logging; a null
                                        // result is logged as an error and the task moves on to
                                        // the next one.
                                        VitaComp comp = compLoader.getComponentManager(localInfo.uniqueName).getReadableComponent(
                                                readListener, 1, false, true);
                                        if (comp == null) {
                                            Logger.e("Vita.CompPatrolman", "get null by load sync, comp: %s", localInfo.uniqueName);
                                        } else {
                                            Logger.i("Vita.CompPatrolman", "get comp: %s, version: %s, file size: %s",
                                                    comp.getCompId(),
                                                    comp.getVersion2(),
                                                    NullSafeOps.safeListSize(comp.listFiles2()));

                                            comp.release();
                                        }
                                    }
                                });
                            }
                            // Lock cleanup runs unless this flag (default on) is turned off. It
                            // runs right after the tasks are submitted and does not wait for them.
                            if (!AbTest.instance().isFlowControl("ab_vita_delete_vlock_6590", true)) {
                                return;
                            }
                            // Deletes the whole .locker directory under the component root, not
                            // single lock files.
                            File lockerDir = new File(VitaContext.getComponentRootDir(), ".locker");
                            Storage.deleteFile(lockerDir, "BS");
                            Logger.i("Vita.CompPatrolman", "delete old lock files");
                        }
                    }
                }, SystemClock.uptimeMillis() + delayMillis);
    }

}
