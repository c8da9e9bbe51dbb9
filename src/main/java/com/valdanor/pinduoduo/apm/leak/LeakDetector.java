/*
 * Watches objects that the app's Activity, Fragment and view lifecycle callbacks report as
 * finished, and on a repeating worker task checks which ones are still held, possibly dumping a
 * heap snapshot and uploading it. Targets enter refWatchers through watch and leave through
 * unwatch, and each change is posted through the handler created in start. detectRunnable scans
 * that list, reschedules itself, and posts dumpHprofRunnable, repairRunnable and
 * check2UploadRunnable depending on foreground state and immediateMode. A successful dump stores
 * its archive path in dumpFilePath and the matching leaked watchers in leakedWatchers, which the
 * upload callback later turns into class names for the strategy. start must run first: it creates
 * the handler, loads the config and class list, registers callbacks and schedules the first scan.
 */
package com.valdanor.pinduoduo.apm.leak;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.valdanor.basiccomponent.memorydump.MemoryDumper;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.ProcessUtils;
import com.valdanor.pinduoduo.apm.common.api.ActivityLifecycleAdapter;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.protocol.BaseReportInfo;
import com.valdanor.pinduoduo.apm.common.protocol.ExceptionType;
import com.valdanor.pinduoduo.apm.common.protocol.ExtraInfo;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.upload.FileUploader;
import com.valdanor.pinduoduo.apm.common.upload.HttpUploader;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.common.utils.MapSanitizer;
import com.valdanor.pinduoduo.apm.leak.callback.LeakConfig;
import com.valdanor.pinduoduo.apm.leak.callback.LeakFilter;
import com.valdanor.pinduoduo.apm.leak.callback.LeakListener;
import com.valdanor.pinduoduo.apm.leak.callback.LeakStrategy;
import com.valdanor.pinduoduo.apm.leak.peek.MemoryPeekHelper;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: the constructor is private, so getInstance is the only way to obtain it.
 */
public final class LeakDetector {
    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile LeakDetector instance;
    /**
     * Created in start on the Leak worker thread's looper and null until start passes all its
     * checks; every runnable below is posted through it.
     */
    private PddHandler handler;
    /**
     * Set true as soon as start is entered, before its release, switch and process checks, so a
     * second start call returns at once; watch checks it before posting anything.
     */
    private volatile boolean running;
    /**
     * Set true only at the end of start, once the handler exists and the first scan has been
     * posted.
     */
    private volatile boolean started;
    private ApmConfig appInfo;
    /**
     * elapsedRealtime of the latest onActivityPaused; onActivityResumed compares against it to
     * detect a return after more than 30 s.
     */
    private long lastPausedTime;
    /**
     * Path returned by HprofArchiver.doShrinkHprof for the last successful leak dump; the upload
     * callback compares the uploaded path with it and resets it to an empty string once they
     * match.
     */
    private String dumpFilePath;
    LeakConfig leakConfig;
    /**
     * Defaults to 90000 ms and is replaced by config.getDumpTimeout() in start.
     */
    long checkInterval = 90000;
    /**
     * Watched targets still being tracked; entries leave when reclaimed, on unwatch, after a
     * successful dump, or after three failed dumps in a row.
     */
    private List<RefWatcher> refWatchers = new ArrayList();
    /**
     * Snapshot of the watchers judged leaked when the last dump began; it survives the clearing of
     * refWatchers so the upload callback can still name the leaked classes.
     */
    List<RefWatcher> leakedWatchers = new ArrayList();
    /**
     * Providers whose getExtras maps collectExtraInfo merges into the dump info; the set itself is
     * the lock used there.
     */
    private Set<LeakFilter> extraInfoProviders = new HashSet();
    /**
     * Fully qualified class names that watchObject and watchReference refuse to track;
     * loadClassBlackList replaces it in start.
     */
    private HashSet<String> classBlackList = new HashSet<>();
    /**
     * Read from config in start: when true, watch and unwatch post tasks holding only a
     * WeakReference to the target rather than the target itself.
     */
    private boolean useWeakReference = false;
    /**
     * Result of leakStrategy.isGoodDevice() in start; while it is false, shouldDumpHprof returns
     * false on its first check.
     */
    private boolean dumpDeviceOk = false;
    /**
     * Counts onActivityCreated calls; dumpHprofRunnable does nothing until this reaches the
     * strategy's minimum activity count.
     */
    private volatile int createdActivityCount = 0;
    /**
     * Consecutive dump failures; reset to zero after a success or when it reaches three.
     */
    private int dumpFailCount = 0;
    /**
     * Periodic scan: each pass drops reclaimed targets, flags leaked ones, posts follow-up work,
     * then reschedules itself, so once start posts it the scan repeats indefinitely.
     */
    private Runnable detectRunnable = new Runnable() {
        @Override
        public void run() {
            boolean hasLeak = false;
            Iterator safeListIterator = NullSafeOps.safeListIterator(LeakDetector.this.refWatchers);
            while (safeListIterator.hasNext()) {
                RefWatcher ref = (RefWatcher) safeListIterator.next();
                ref.refreshGcTime();
                if (ref.isTargetReclaimed()) {
                    // Removal goes through the iterator so the list can shrink while it is being
                    // walked.
                    safeListIterator.remove();
                } else if (ref.isTargetLeak()) {
                    hasLeak = true;
                    // Only hasLeak drives what is posted below; a leaked watcher stays in the list
                    // so a later dump can collect it.
                    ref.logFindLeakOnlyFirst();
                }
            }
            // In immediate mode a leak triggers a dump check whatever the app state, and an upload
            // check is posted on every pass.
            if (LeakDetector.this.immediateMode) {
                if (hasLeak) {
                    if (LeakDetector.this.shouldDumpHprof()) {
                        PapmLogger.info("Papm.Leak.Detector", "post dumpHprofRunnable.");
                        LeakDetector.this.handler.post("LeakDetector#dumpHprof", LeakDetector.this.dumpHprofRunnable);
                    }
                }
                LeakDetector.this.handler.post("LeakDetector#check2Upload", LeakDetector.this.check2UploadRunnable);
            } else {
                // Otherwise dumping and repair are tried only while the app is in the background,
                // and upload checks only while it is in the foreground, so the two are never
                // started in the same pass.
                if (hasLeak && !PapmContext.getInstance().isInForeground()) {
                    if (LeakDetector.this.shouldDumpHprof()) {
                        PapmLogger.info("Papm.Leak.Detector", "post dumpHprofRunnable.");
                        LeakDetector.this.handler.post("LeakDetector#dumpHprof", LeakDetector.this.dumpHprofRunnable);
                    }
                    // Repair is requested only in this non-immediate branch; the immediate branch
                    // never posts it.
                    if (LeakDetector.this.leakStrategy.needRepair()) {
                        LeakDetector.this.handler.post("LeakDetector#repair", LeakDetector.this.repairRunnable);
                    }
                }
                if (PapmContext.getInstance().isInForeground()) {
                    LeakDetector.this.handler.post("LeakDetector#check2Upload", LeakDetector.this.check2UploadRunnable);
                }
            }
            // Force a fresh GC marker when nothing has been collected for a while
            if (!LeakDetector.this.refWatchers.isEmpty() && SystemClock.uptimeMillis() - RefWatcher.sGcTime > 120000) {
                // The marker is a new Object that nothing else references; in weak mode it goes
                // straight into refWatchers, because a posted watchReference task could find its
                // WeakReference already cleared and add nothing.
                if (LeakDetector.this.useWeakReference) {
                    LeakDetector.this.refWatchers.add(new RefWatcher(new Object()));
                } else {
                    LeakDetector.this.watch(new Object());
                }
            }
            // The next pass comes in 90 s when nothing is watched and in 30 s otherwise; the delay
            // is chosen after the addition above, so an added marker makes it 30 s.
            LeakDetector.this.handler.postDelayed("LeakDetector#leakDetect", LeakDetector.this.detectRunnable, LeakDetector.this.refWatchers.isEmpty() ? 90000 : 30000);
            PapmLogger.debug("Papm.Leak.Detector", "leak detector pooling check");
        }
    };
    /**
     * Debounce: any pending upload is cancelled and a new one is scheduled 5 s out, so several
     * triggers close together lead to a single upload run.
     */
    private Runnable check2UploadRunnable = new Runnable() {
        @Override
        public void run() {
            if (LeakDetector.this.canUploadHprof()) {
                PapmLogger.info("Papm.Leak.Detector", "check2UploadRunnable canUploadHprof.");
                LeakDetector.this.handler.removeCallbacks(LeakDetector.this.uploadHprofRunnable);
                LeakDetector.this.handler.postDelayed("LeakDetector#uploadHprof", LeakDetector.this.uploadHprofRunnable, 5000L);
            }
        }
    };
    /**
     * Uploads the next archived hprof chosen by HprofArchiver, then routes the returned URL by
     * file type: 1 to the leak report, 2 to the manual or crash-event path, 3 to the memory-topped
     * callback. The listener start and finish callbacks around the upload are each wrapped in try
     * blocks, so a throwing listener does not stop the upload.
     */
    private Runnable uploadHprofRunnable = new Runnable() {
        @Override
        public void run() {
            String filePath = HprofArchiver.getNeedUploadFilePath();
            PapmLogger.info("Papm.Leak.Detector", "uploadHprofRunnable filePath ：" + filePath);
            // Nothing to upload: returns before the listener callbacks and before the last-upload
            // timestamp is written.
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            final File hprofFile = new File(filePath);
            // Length and type are read before the upload because onFinish may delete the file.
            final long fileLength = hprofFile.length();
            String fileName = hprofFile.getName();
            final int type = HprofFileUtil.getHprofFileType(fileName);
            final long startTime = System.currentTimeMillis();
            LeakListener listener = LeakManager.getInstance().getLeakObserver();
            if (listener != null) {
                try {
                    listener.onAnalyzeStart(type, fileLength, startTime);
                } catch (Exception e) {
                    PapmLogger.error("Papm.Leak.Detector", "observer startUploadHprof callback error!", e);
                }
            }
            // The returned string is used as the uploaded file's URL; an empty or null result
            // counts as failure below.
            String result = FileUploader.upload(filePath, new FileUploader.Callback() {
                @Override
                public void onStart(String path) {
                    PapmLogger.info("Papm.Leak.Detector", "onstart.");
                }

                @Override
                public void onProgressChange(long progress, long max, String path) {
                    PapmLogger.info("Papm.Leak.Detector", "onProgressChange: " + progress + "/" + max);
                }

                @Override
                public void onFinish(int code, String str, String filePath2, String result2) {
                    PapmLogger.info("Papm.Leak.Detector", "onFinish: " + str + ", result: " + result2);
                    // A non-zero code returns early, leaving the file on disk and dumpFilePath
                    // unchanged.
                    if (code != 0) {
                        return;
                    }
                    PapmLogger.info("Papm.Leak.Detector", "filepath: " + filePath2 + " dumpFilePath: " + LeakDetector.this.dumpFilePath);
                    // Only the archive from this process's last leak dump matches; other uploaded
                    // files skip the strategy callback but are still deleted.
                    if (NullSafeOps.safeStringEquals(filePath2, LeakDetector.this.dumpFilePath)) {
                        HashSet<String> classNames = new HashSet<>();
                        Iterator safeListIterator = NullSafeOps.safeListIterator(LeakDetector.this.leakedWatchers);
                        while (safeListIterator.hasNext()) {
                            RefWatcher refWatcher = (RefWatcher) safeListIterator.next();
                            classNames.add(refWatcher.getTargetName());
                        }
                        LeakDetector.this.leakStrategy.onHprofUploaded(classNames, result2, LeakDetector.this.extraInfoProviders);
                        // Cleared so that a later upload of another file cannot match the same
                        // dump again.
                        LeakDetector.this.dumpFilePath = "";
                    }
                    FileUtils.deleteFile(hprofFile);
                }
            }, true, "application/zip");
            if (!TextUtils.isEmpty(result)) {
                // Type 1 files are reported only when smaller than getMaxBitmapSize(); larger ones
                // still count as uploaded for the listener.
                if (type == 1 && fileLength < LeakDetector.this.leakConfig.getMaxBitmapSize()) {
                    LeakDetector.this.reportLeakFileUrl(result);
                } else if (type == 2) {
                    // The name is split on underscores: for a name s0_s1_s2_s3, s2 goes to the
                    // manual callback and s3 is the dump id.
                    String[] hprofNames = NullSafeOps.safeStringSplit(fileName, "_");
                    String dumpId = hprofNames[3];
                    // A fixed marker as the dump id identifies a manual dump; any other id is sent
                    // as a crash event carrying the hprof URL, followed by the OOM callback.
                    if (NullSafeOps.safeStringEquals("FixedCrashIdForManualDump", dumpId)) {
                        LeakDetector.this.getLeakConfig().onManualDumpHprofUploaded(result, hprofNames[2]);
                    } else {
                        PapmLogger.info("Papm.Leak.Detector", "tell rhino server rich extra info: " + dumpId);
                        HashMap hashMap = new HashMap();
                        NullSafeOps.safeMapPut(hashMap, "hprof_url", result);
                        HttpUploader.reportEvent(dumpId, ExceptionType.CRASH, hashMap);
                        try {
                            LeakDetector.this.leakConfig.onOomHprofUploaded(result);
                        } catch (Exception e2) {
                            PapmLogger.error("Papm.Leak.Detector", "uploadOomHprofSuccessCallback error!", e2);
                        }
                    }
                } else if (type == 3) {
                    try {
                        // Segment 2 of the name is parsed as the topped time; any parse or index
                        // error is caught by the surrounding try and only logged.
                        String[] fileInfo = fileName.split("_");
                        long topTime = SafeLongParser.parseLong(fileInfo[2]);
                        LeakDetector.this.leakConfig.onMemoryToppedHprofUploaded(result, topTime);
                    } catch (Exception e3) {
                        PapmLogger.error("Papm.Leak.Detector", "uploadMemoryToppedHprofSuccessCallback error!", e3);
                    }
                }
            }
            if (listener != null) {
                try {
                    long endTime = System.currentTimeMillis();
                    // The success flag passed to the listener is just whether result is non-empty;
                    // the duration is end minus start in milliseconds.
                    listener.onAnalyzeFinish(type, !TextUtils.isEmpty(result), result, fileLength, endTime, endTime - startTime);
                } catch (Exception e4) {
                    PapmLogger.error("Papm.Leak.Detector", "uploadHprofSuccessCallback error!", e4);
                }
            }
            // Written after every attempt that found a file, whether or not the upload succeeded;
            // getLastUploadTime reads this key.
            PapmContext.getInstance().getSharedPrefs().edit().putLong("last_hprof_upload_time", System.currentTimeMillis()).apply();
        }
    };
    /**
     * Dumps the heap when enough activities have been created and at least one watcher is leaked,
     * then archives the file and records its path for the upload step.
     */
    private Runnable dumpHprofRunnable = new Runnable() {
        @Override
        public void run() {
            // Below the strategy's minimum activity count the pass returns without touching
            // leakedWatchers or refWatchers.
            if (LeakDetector.this.createdActivityCount < LeakDetector.this.leakStrategy.getMinActivityCount()) {
                PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable createdActivityCount: " + LeakDetector.this.createdActivityCount + " , return.");
                return;
            }
            // Rebuilt from scratch on every dump, so it reflects only the watchers leaked at this
            // moment.
            LeakDetector.this.leakedWatchers.clear();
            Iterator safeListIterator = NullSafeOps.safeListIterator(LeakDetector.this.refWatchers);
            while (safeListIterator.hasNext()) {
                RefWatcher ref = (RefWatcher) safeListIterator.next();
                if (ref.isTargetLeak()) {
                    LeakDetector.this.leakedWatchers.add(ref);
                }
            }
            if (LeakDetector.this.leakedWatchers.isEmpty()) {
                PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable leaked ref watchers is empty.");
                return;
            }
            // A millisecond timestamp names the file, for example 1234 gives 1234.hprof in the
            // leak directory, and the same stem is passed to doShrinkHprof.
            String fileName = String.valueOf(System.currentTimeMillis());
            File file = new File(LeakFileDirs.getLeak600Dir(), fileName + ".hprof");
            PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable dump hprof start");
            long startTime = System.currentTimeMillis();
            LeakListener observer = LeakManager.getInstance().getLeakObserver();
            if (observer != null) {
                try {
                    observer.onGcStart(1, startTime);
                } catch (Exception e) {
                    PapmLogger.error("Papm.Leak.Detector", "observer startDumpHprof callback error!", e);
                }
            }
            boolean ret;
            try {
                // A throw here returns at once: unlike a false result, the file is not deleted and
                // dumpFailCount is not changed.
                ret = MemoryDumper.dump(MemoryDumper.DumperType.DUMPER_TYPE_FORK_WAIT, file.getAbsolutePath());
            } catch (Throwable e2) {
                PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable dump hprof data error: " + e2);
                return;
            }
            try {
                long endTime = System.currentTimeMillis();
                if (observer != null) {
                    observer.onDumpStart(1, endTime, endTime - startTime, ret);
                }
            } catch (Exception e3) {
                PapmLogger.error("Papm.Leak.Detector", "observer finishDumpHprof callback error!", e3);
            }
            PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable dump hprof finish, res: " + ret);
            // Failure path: three false results in a row give counts 1, 2, then 3, at which point
            // every watcher is dropped and the count restarts at 0.
            if (!ret) {
                FileUtils.deleteFile(file);
                LeakDetector.this.dumpFailCount++;
                if (LeakDetector.this.dumpFailCount >= 3) {
                    LeakDetector.this.refWatchers.clear();
                    LeakDetector.this.dumpFailCount = 0;
                    PapmLogger.warn("Papm.Leak.Detector", "dump hprof failed too many times, stop dump!");
                    return;
                }
                return;
            }
            // After a good dump every watcher is dropped, leaked or not; leakedWatchers still
            // holds the leaked ones for buildDumpInfo here and for the upload callback.
            LeakDetector.this.refWatchers.clear();
            LeakDetector.this.dumpFailCount = 0;
            HprofFile hprofFile = new HprofFile(file, LeakDetector.this.buildDumpInfo(LeakDetector.this.leakedWatchers));
            hprofFile.setType(1);
            // doShrinkHprof's return value becomes dumpFilePath, the path that uploadHprofRunnable
            // later compares against.
            LeakDetector.this.dumpFilePath = HprofArchiver.doShrinkHprof(hprofFile, fileName);
        }
    };
    /**
     * Hands the live watcher list and the config to LeakRepairer; it is posted only from the
     * non-immediate background branch of the scan.
     */
    private Runnable repairRunnable = new Runnable() {
        @Override
        public void run() {
            LeakRepairer.getInstance().repair(LeakDetector.this.refWatchers, LeakDetector.this.leakConfig);
        }
    };
    /**
     * Either the global protocol config or the app config can turn immediate mode on; field
     * initialisers run in order, so this is set before leakStrategy reads it.
     */
    private boolean immediateMode = ProtocolConfig.getInstance().isImmediateMode() || PapmContext.getInstance().getConfig().isImmediateMode();
    /**
     * Immediate mode selects LeakReporter and otherwise LeakDetectorStrategy; the choice is fixed
     * for the singleton's lifetime.
     */
    private LeakStrategy leakStrategy = this.immediateMode ? new LeakReporter() : new LeakDetectorStrategy();

    private LeakDetector() {
    }

    /**
     * Double-checked locking: the unlocked read skips the lock once the instance exists, and the
     * locked re-check stops two threads from each creating one.
     */
    public static LeakDetector getInstance() {
        if (instance == null) {
            synchronized (LeakDetector.class) {
                if (instance == null) {
                    instance = new LeakDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Gate for posting a dump. Checks run in a fixed order and the first failing one logs and
     * returns false: device flag, SDK 26 or higher, a user id that is neither empty nor "0", the
     * strategy wants a dump, a 64-bit process, the dump interval has passed, and enough storage.
     */
    private boolean shouldDumpHprof() {
        if (!this.dumpDeviceOk) {
            PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable not good device return.");
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable sdk version < 26, return.");
            return false;
        } else {
            String userId = this.appInfo.getUserId();
            if (!TextUtils.isEmpty(userId) && !NullSafeOps.safeStringEquals("0", userId)) {
                if (!this.leakStrategy.needDumpHprof()) {
                    PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable not needDumpHprof return.");
                    return false;
                } else if (!ProcessUtils.is64Bit()) {
                    PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable not support 32bit.");
                    return false;
                } else if (!this.leakStrategy.isBeyondDumpInterval()) {
                    PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable not beyond dump interval return.");
                    return false;
                } else if (this.leakStrategy.hasEnoughStorage()) {
                    return true;
                } else {
                    PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable not has enough storage space return.");
                    return false;
                }
            }
            PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable userId == 0 return.");
            return false;
        }
    }

    /**
     * Uploading needs the same non-empty, non-"0" user id as dumping plus the strategy's
     * needUploadHprof; it has no device, SDK or storage checks.
     */
    private boolean canUploadHprof() {
        String userId = this.appInfo.getUserId();
        if (!TextUtils.isEmpty(userId) && !NullSafeOps.safeStringEquals("0", userId)) {
            if (!getLeakStrategy().needUploadHprof()) {
                PapmLogger.info("Papm.Leak.Detector", "uploadHprofRunnable not needUploadHprof");
                return false;
            }
            return true;
        }
        PapmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable userId == 0 return.");
        return false;
    }

    /**
     * Hooks the activity lifecycle: creations are counted and get fragment hooks, destructions
     * become watch targets, and pause, resume and stop decide when uploads are scheduled or
     * cancelled.
     */
    private void registerActivityCallbacks() {
        PapmContext.getInstance().addLifecycleListener(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                PapmLogger.info("Papm.Leak.Detector", "onActivityCreate: " + activity);
                // Only incremented, never decremented, so it is the total number of activities
                // created since start registered this listener.
                LeakDetector.this.createdActivityCount++;
                // Fragment callbacks are registered per activity at creation, so activities
                // created before start registered this listener get none.
                LeakDetector.this.registerFragmentCallbacks(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                PapmLogger.debug("Papm.Leak.Detector", "onActivityDestroy. name:" + activity);
                // A destroyed activity becomes a watch target; whether it is actually gone is
                // decided later by detectRunnable.
                LeakDetector.getInstance().watch(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LeakDetector.this.lastPausedTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Example: paused at 100000 ms and resumed at 140000 ms gives 40000 > 30000, so an
                // upload check is posted; a switch back within 30 s posts nothing.
                if (SystemClock.elapsedRealtime() - LeakDetector.this.lastPausedTime > 30000) {
                    LeakDetector.this.handler.post("LeakDetector#check2Upload", LeakDetector.this.check2UploadRunnable);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Cancels a pending upload only once the whole app has left the foreground, not on
                // every activity stop.
                if (!PapmContext.getInstance().isInForeground()) {
                    PapmLogger.info("Papm.Leak.Detector", "onActivityStopped remove uploadHprofRunnable.");
                    LeakDetector.this.handler.removeCallbacks(LeakDetector.this.uploadHprofRunnable);
                }
            }
        });
    }

    /**
     * Registers recursive fragment callbacks on the platform FragmentManager (API 26 and up only)
     * and, for a FragmentActivity, on the support manager too; attach and view creation unwatch,
     * and destruction watches.
     */
    private void registerFragmentCallbacks(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                    super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                    // A newly created view is removed from the watch list, covering the case where
                    // the same instance was watched after an earlier view destruction.
                    LeakDetector.this.unwatch(v);
                }

                @Override
                public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                    PapmLogger.debug("Papm.Leak.Detector", "onFragmentViewDestroyed");
                    View view = f.getView();
                    // The view is watched only if the config allows it, but the strategy hooks
                    // below run for any non-null view.
                    LeakDetector.this.watchFragmentView(view);
                    if (view != null) {
                        LeakDetector.this.leakStrategy.handleDestroyedView(view, f.getClass().getSimpleName());
                        LeakDetector.this.leakStrategy.recordDestroyedView(view, f.getClass().getSimpleName());
                    }
                }

                @Override
                public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                    PapmLogger.debug("Papm.Leak.Detector", "onFragmentDestroyed");
                    LeakDetector.this.watch(f);
                }

                @Override
                public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                    super.onFragmentAttached(fm, f, context);
                    PapmLogger.debug("Papm.Leak.Detector", "onFragmentAttached");
                    LeakDetector.this.unwatch(f);
                }
            }, true);
        }
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            // The activity itself gets a ViewModel watcher before its support fragment callbacks
            // are registered.
            watchViewModel(fragmentActivity);
            fragmentActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new android.support.v4.app.FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentAttached(android.support.v4.app.FragmentManager fragmentManager, android.support.v4.app.Fragment f, Context context) {
                    super.onFragmentAttached(fragmentManager, f, context);
                    PapmLogger.debug("Papm.Leak.Detector", "onFragmentAttached");
                    LeakDetector.this.unwatch(f);
                }

                @Override
                public void onFragmentDestroyed(android.support.v4.app.FragmentManager fragmentManager, android.support.v4.app.Fragment f) {
                    super.onFragmentDestroyed(fragmentManager, f);
                    PapmLogger.debug("Papm.Leak.Detector", "onFragmentDestroyed");
                    LeakDetector.this.watch(f);
                }

                @Override
                public void onFragmentViewCreated(android.support.v4.app.FragmentManager fragmentManager, android.support.v4.app.Fragment f, View v, Bundle savedInstanceState) {
                    super.onFragmentViewCreated(fragmentManager, f, v, savedInstanceState);
                    LeakDetector.this.unwatch(v);
                    // Support fragments also get a ViewModel watcher each time their view is
                    // created; the platform-fragment callbacks make no such call.
                    LeakDetector.this.watchViewModel(f);
                }

                @Override
                public void onFragmentViewDestroyed(android.support.v4.app.FragmentManager fragmentManager, android.support.v4.app.Fragment f) {
                    super.onFragmentViewDestroyed(fragmentManager, f);
                    PapmLogger.debug("Papm.Leak.Detector", "onFragmentViewDestroyed");
                    View view = f.getView();
                    LeakDetector.this.watchFragmentView(view);
                    if (view != null) {
                        LeakDetector.this.leakStrategy.handleDestroyedView(view, f.getClass().getSimpleName());
                        LeakDetector.this.leakStrategy.recordDestroyedView(view, f.getClass().getSimpleName());
                    }
                }
            }, true);
        }
    }

    /**
     * ViewModelProvider.get returns the owner's existing ViewModelWatcher if its store holds one
     * and calls the factory only otherwise, so each store gets at most one watcher, built with
     * that owner.
     */
    private void watchViewModel(ViewModelStoreOwner owner) {
        if (!getLeakConfig().isWatchViewModel() || owner == null) {
            return;
        }
        ViewModelProvider.Factory factory = new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                // Unchecked cast: this factory always builds a ViewModelWatcher, which fits
                // because it is used only with get(ViewModelWatcher.class).
                return (T) new ViewModelWatcher(owner);
            }
        };
        new ViewModelProvider(owner, factory).get(ViewModelWatcher.class);
    }

    private void watchFragmentView(View v) {
        // Null views are ignored, so watch is never handed null from here.
        if (v != null && getLeakConfig().isWatchFragmentView()) {
            watch(v);
        }
    }

    /**
     * The start time is divided by 1000 with integer division, so 12345 becomes 12; the built
     * ExtraInfo is returned as a JSON string.
     */
    private String buildExtraInfo() {
        ExtraInfo info = ExtraInfo.Builder.newBuilder().setVersion(3).setType("LEAK").setStartTime(PapmContext.getInstance().getConfig().getStartTime() / 1000).setDetail(ProtocolConfig.getInstance().getReportDetail()).build();
        return JsonFormatUtils.toJson(info);
    }

    /**
     * Replaces the set rather than merging into it, so exactly what getWhiteList() returns is what
     * watchObject and watchReference check.
     */
    private void loadClassBlackList() {
        this.classBlackList = this.leakConfig.getWhiteList();
    }

    /**
     * Returns null only for a null set. Iterates a copy under the set's lock; a provider that
     * throws is logged and skipped, and when two providers share a key the one reached later in
     * HashSet order wins.
     */
    private static Map<String, String> collectExtraInfo(Set<LeakFilter> extraInfoProviders) {
        if (extraInfoProviders == null) {
            return null;
        }
        Map<String, String> dataList = new HashMap<>();
        synchronized (extraInfoProviders) {
            Iterator safeListIterator = NullSafeOps.safeListIterator(new ArrayList(extraInfoProviders));
            while (safeListIterator.hasNext()) {
                LeakFilter provider = (LeakFilter) safeListIterator.next();
                Map<String, String> single = null;
                try {
                    single = provider.getExtras();
                } catch (Throwable e) {
                    PapmLogger.errorWithCause("Papm.Leak.Detector", "", e);
                }
                if (single != null && !single.isEmpty()) {
                    dataList.putAll(single);
                }
            }
        }
        return dataList;
    }

    /**
     * A null or empty map gives an empty object; an entry whose put throws is logged and left out.
     */
    private static JSONObject toJsonObject(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject();
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                try {
                    jsonObject.put(e.getKey(), e.getValue());
                } catch (JSONException ex) {
                    PapmLogger.error("Papm.Leak.Detector", "", ex);
                }
            }
        }
        return jsonObject;
    }

    /**
     * The report id is a random UUID with its dashes removed, 32 hex characters; the upload is
     * skipped if serialisation yields an empty string.
     */
    private void reportLeakFileUrl(String url) {
        PapmLogger.info("Papm.Leak.Detector", "tell server leak file url.");
        LeakPayload payload = new LeakPayload(url);
        BaseReportInfo baseReportInfo = BaseReportInfo.Builder.newBuilder().setPayload(JsonFormatUtils.toJson(payload)).setType("MEMORY_LEAK").setReportId(UUID.randomUUID().toString().replace("-", "")).build();
        String content = JsonFormatUtils.toJson(baseReportInfo);
        PapmLogger.info("Papm.Leak.Detector", "tellLeakServerFileUrl content is : " + content);
        if (TextUtils.isEmpty(content)) {
            return;
        }
        HttpUploader.quickUpload(content);
    }

    /**
     * Matches by identity and removes every matching entry, not just the first.
     */
    private void unwatchObject(Object o) {
        Iterator safeListIterator = NullSafeOps.safeListIterator(this.refWatchers);
        while (safeListIterator.hasNext()) {
            RefWatcher ref = (RefWatcher) safeListIterator.next();
            if (ref.getTarget().get() == o) {
                safeListIterator.remove();
            }
        }
    }

    /**
     * Returns at once if the referent was already cleared before this task ran.
     */
    private void unwatchReference(WeakReference reference) {
        Object o = reference.get();
        if (o == null) {
            return;
        }
        Iterator safeListIterator = NullSafeOps.safeListIterator(this.refWatchers);
        while (safeListIterator.hasNext()) {
            RefWatcher ref = (RefWatcher) safeListIterator.next();
            if (ref.getTarget().get() == o) {
                safeListIterator.remove();
            }
        }
    }

    /**
     * Blacklist matching uses the exact runtime class name, so subclasses of a listed class are
     * still tracked; an object already watched, compared by identity, is not added twice.
     */
    private void watchObject(Object o) {
        PapmLogger.info("Papm.Leak.Detector", "leak detector watchObject: " + o.toString());
        if (this.classBlackList.contains(o.getClass().getName())) {
            PapmLogger.info("Papm.Leak.Detector", "leak detector watchObject in black list, not monitor.");
            return;
        }
        boolean dup = false;
        Iterator safeListIterator = NullSafeOps.safeListIterator(this.refWatchers);
        while (true) {
            if (safeListIterator.hasNext()) {
                RefWatcher ref = (RefWatcher) safeListIterator.next();
                if (ref.getTarget().get() == o) {
                    dup = true;
                    break;
                }
            } else {
                break;
            }
        }
        if (dup) {
            PapmLogger.info("Papm.Leak.Detector", "leak detector watchObject duplicate, not monitor.");
        } else {
            this.refWatchers.add(new RefWatcher(o));
        }
    }

    /**
     * Same steps as watchObject, but starting from a WeakReference; returns silently if the target
     * was collected before the posted task ran.
     */
    private void watchReference(WeakReference reference) {
        Object o = reference.get();
        if (o == null) {
            return;
        }
        PapmLogger.info("Papm.Leak.Detector", "leak detector watchObject: " + o.toString());
        boolean dup = false;
        if (this.classBlackList.contains(o.getClass().getName())) {
            PapmLogger.info("Papm.Leak.Detector", "leak detector watchObject in black list, not monitor.");
            return;
        }
        Iterator safeListIterator = NullSafeOps.safeListIterator(this.refWatchers);
        while (true) {
            if (safeListIterator.hasNext()) {
                RefWatcher ref = (RefWatcher) safeListIterator.next();
                if (ref.getTarget().get() == o) {
                    dup = true;
                    break;
                }
            } else {
                break;
            }
        }
        if (dup) {
            PapmLogger.info("Papm.Leak.Detector", "leak detector watchObject duplicate, not monitor.");
        } else {
            this.refWatchers.add(new RefWatcher(o));
        }
    }

    /**
     * Milliseconds since the epoch of the last upload attempt that found a file, or 0 if none has
     * been recorded.
     */
    long getLastUploadTime() {
        return PapmContext.getInstance().getSharedPrefs().getLong("last_hprof_upload_time", 0);
    }

    <T> void watch(T target) {
        // running stays false until start is called, so targets passed in before that are dropped.
        if (!this.running) {
            PapmLogger.info("Papm.Leak.Detector", "leak detector not running, return.");
        } else if (this.useWeakReference) {
            // In weak mode the posted task holds only a WeakReference, so a target waiting to be
            // watched is not kept alive by the pending task itself.
            final WeakReference<T> reference = new WeakReference<>(target);
            this.handler.post("LeakDetector#leakWatch", () -> watchReference(reference));
        } else {
            // Otherwise the lambda captures the target directly until the task runs.
            this.handler.post("LeakDetector#leakWatch", () -> watchObject(target));
        }
    }

    <T> void unwatch(T target) {
        // Mirrors watch: weak mode posts a WeakReference, otherwise the target itself is captured.
        if (this.useWeakReference) {
            final WeakReference<T> reference = new WeakReference<>(target);
            this.handler.post("LeakDetector#leakUnwatch", () -> unwatchReference(reference));
            return;
        }
        this.handler.post("LeakDetector#leakUnwatch", () -> unwatchObject(target));
    }

    /**
     * Performs setup once: the config is stored and running is set before the checks, and only a
     * release build with the strategy enabled in the main process goes on to build the handler,
     * register callbacks and post the first tasks.
     */
    void start(LeakConfig config) {
        if (this.running) {
            PapmLogger.info("Papm.Leak.Detector", "leak detector is running.");
            return;
        }
        this.leakConfig = config;
        this.running = true;
        this.appInfo = PapmContext.getInstance().getConfig();
        PapmLogger.info("Papm.Leak.Detector", "leak detector start.");
        if (!this.appInfo.isRelease()) {
            PapmLogger.info("Papm.Leak.Detector", "is not release, return.");
        } else if (!this.leakStrategy.isEnabled()) {
            PapmLogger.info("Papm.Leak.Detector", "ab switch is false, return.");
        } else if (!PapmContext.getInstance().isMainProcess()) {
            PapmLogger.info("Papm.Leak.Detector", "is not main process, return.");
        } else {
            this.dumpDeviceOk = this.leakStrategy.isGoodDevice();
            MemoryDumper.setMaxOsVersion(config.getMaxTrackCount());
            // All leak work is posted to a handler built on the looper of the thread obtained for
            // the Leak worker type.
            HandlerThread thread = WorkThreadManager.getInstance().obtainThread(WorkThreadManager.WorkerType.Leak);
            this.handler = WorkThreadManager.getInstance().newHandler2(thread.getLooper());
            this.checkInterval = config.getDumpTimeout();
            this.useWeakReference = config.isUseWeakReference();
            // The class list and lifecycle callbacks are set up before the first scan is posted.
            loadClassBlackList();
            registerActivityCallbacks();
            // Housekeeping of cached OOM info, leak directories, cached hprofs, dump results and
            // expired files, posted ahead of the first scan.
            this.handler.post("LeakDetector#leakDetect0", new Runnable() {
                @Override
                public void run() {
                    HprofArchiver.checkCachedOomInfo();
                    LeakFileDirs.deleteLeakDir();
                    MemoryPeekHelper.getInstance().checkCachedHprofs();
                    HprofArchiver.checkDumpResults();
                    HprofArchiver.cleanExpiredFiles();
                }
            });
            this.handler.post("LeakDetector#leakDetect1", this.detectRunnable);
            this.started = true;
        }
    }

    LeakConfig getLeakConfig() {
        return this.leakConfig;
    }

    LeakStrategy getLeakStrategy() {
        return this.leakStrategy;
    }

    /**
     * Builds the string map attached to a dump: extraInfo JSON, an otherData JSON of merged
     * extras, optional pageLog and pageStack entries, and hasLeak.
     */
    Map<String, String> buildDumpInfo(List<RefWatcher> leakedWatchers) {
        HashMap map = new HashMap();
        NullSafeOps.safeMapPut(map, "extraInfo", buildExtraInfo());
        // Merge order is providers, then app custom data, leak config custom info and context
        // extra data, each overwriting earlier keys; from_auto_test is set last, just before
        // appendUdMap.
        Map<String, String> extras = collectExtraInfo(this.extraInfoProviders);
        if (extras == null) {
            extras = new HashMap<>();
        }
        Map<String, String> appCustomData = this.appInfo.getCustomData();
        if (appCustomData != null && !appCustomData.isEmpty()) {
            extras.putAll(appCustomData);
        }
        Map<String, String> leakCustomInfoMap = getLeakConfig().getCustomInfo();
        if (leakCustomInfoMap != null && !leakCustomInfoMap.isEmpty()) {
            extras.putAll(leakCustomInfoMap);
        }
        Map<String, String> pushSoftId = PapmContext.getInstance().getExtraData();
        if (pushSoftId != null && !pushSoftId.isEmpty()) {
            extras.putAll(pushSoftId);
        }
        NullSafeOps.safeMapPut(extras, "from_auto_test", String.valueOf(this.appInfo.isFromAutoTest()));
        MapSanitizer.appendUdMap(extras);
        // otherData holds the merged extras serialised as a JSON object string.
        NullSafeOps.safeMapPut(map, "otherData", toJsonObject(extras).toString());
        String pageLog = PapmContext.getInstance().getConfig().getPageLog();
        if (!TextUtils.isEmpty(pageLog)) {
            // pageLog is wrapped in its own object, so log text abc becomes {"pageLog":"abc"}.
            JSONObject responseJson = new JSONObject();
            try {
                responseJson.put("pageLog", pageLog);
            } catch (JSONException ex) {
                PapmLogger.error("Papm.Leak.Detector", "JsonFormat error.", ex);
            }
            NullSafeOps.safeMapPut(map, "pageLog", responseJson.toString());
        }
        // This is set to "0" when the list passed in is empty and to "1" otherwise.
        NullSafeOps.safeMapPut(map, "hasLeak", leakedWatchers.isEmpty() ? "0" : "1");
        List<Map<String, String>> recordList = this.appInfo.getPageStack();
        // pageStack is added only when the stack list is non-null and non-empty, and is serialised
        // with Gson.
        if (recordList != null && NullSafeOps.safeListSize(recordList) != 0) {
            NullSafeOps.safeMapPut(map, "pageStack", JsonFormatUtils.getGson().toJson(recordList));
        }
        return map;
    }
}
