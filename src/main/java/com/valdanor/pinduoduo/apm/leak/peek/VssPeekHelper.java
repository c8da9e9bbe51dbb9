/*
 * Watches the process's virtual memory size. When it passes a threshold, the code captures
 * /proc/self/maps, optionally groups it with MapsAnalyzer, zips and uploads it, and reports
 * through the leak plugin callback. start registers an activity-pause hook that posts checkVss to
 * a leak worker thread. checkVss calls onVssPeek, which throttles, dumps, and hands the zip to
 * uploadAndDeleteMapsZip. The singleton shares one lazily loaded VssPeekConfig and one handler,
 * and each dump lives in a timestamped directory under the maps cache, which clearCacheDir prunes
 * on start.
 */
package com.valdanor.pinduoduo.apm.leak.peek;

import android.app.Activity;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.ProcessUtils;
import com.valdanor.pinduoduo.apm.common.api.ActivityLifecycleAdapter;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.upload.FileUploader;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.common.utils.OperateTimeUtil;
import com.valdanor.pinduoduo.apm.common.utils.RuntimeUtils;
import com.valdanor.pinduoduo.apm.common.utils.ZipUtil;
import com.valdanor.pinduoduo.apm.leak.LeakManager;
import com.valdanor.pinduoduo.apm.leak.callback.LeakConfig;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VssPeekHelper {
    private static volatile VssPeekHelper instance;
    /**
     * Static and loaded once by getConfig, so every call sees the same settings for the life of
     * the process.
     */
    private static volatile VssPeekConfig config = null;
    private volatile PddHandler handler = null;

    private VssPeekHelper() {
    }

    /**
     * Runs on the leak worker thread via getHandler. A value of -1 means the size could not be
     * read, and nothing happens. Only sizes strictly above the threshold trigger a dump.
     */
    private void checkVss() {
        try {
            long vssSize = MemoryUtils.getVirtualMemorySize();
            if (vssSize == -1) {
                Log2.verbose("Papm.VssPeekHelper", "get vss failed.");
            } else if (vssSize > getConfig().getThresholdSize()) {
                onVssPeek(vssSize);
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.VssPeekHelper", "checkVss error.", e);
        }
    }

    /**
     * Top-level files in the cache are always removed. A subdirectory survives only if its name
     * parses as epoch millis within the last 3600000 ms (one hour). A name that is not a number
     * parses to -1 and is removed too.
     */
    private void clearCacheDir() {
        try {
            File file = new File(getMapsCacheDir());
            if (file.exists()) {
                for (File file2 : file.listFiles()) {
                    if (file2.isFile()) {
                        FileUtils.deleteFile(file2);
                    } else {
                        long parseLongOrDefault = SafeLongParser.parseLongOrDefault(file2.getName(), -1L);
                        if (parseLongOrDefault == -1 || System.currentTimeMillis() - parseLongOrDefault > 3600000) {
                            FileUtils.deleteRecursively(file2);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.VssPeekHelper", "clearCacheDir error.", e);
        }
    }

    /**
     * Lazily builds one handler on the looper of the Leak worker thread, using double-checked
     * locking on the volatile field.
     */
    private PddHandler getHandler() {
        if (this.handler == null) {
            synchronized (this) {
                if (this.handler == null) {
                    this.handler = WorkThreadManager.getInstance().newHandler2(WorkThreadManager.getInstance().obtainThread(WorkThreadManager.WorkerType.Leak).getLooper());
                }
            }
        }
        return this.handler;
    }

    public void onVssPeek(long vssSize) {
        try {
            Log2.verbose("Papm.VssPeekHelper", "vss peek! cur vss: " + vssSize);
            VssPeekConfig peekConfig = getConfig();
            // Returns if a dump was recorded within the configured interval. The time is recorded
            // further down, before the copy is attempted, so a failed copy still counts toward the
            // interval.
            if (OperateTimeUtil.isOperatedWithin("operate_dump_maps_for_vss_peek", peekConfig.getDumpIntervalMs())) {
                Log2.debug("Papm.VssPeekHelper", "request dump maps too frequent.");
                return;
            }
            // Without Wi-Fi the peek is dropped before any time is recorded, so the next check may
            // try again.
            if (!RuntimeUtils.isWifiConnected()) {
                Log2.debug("Papm.VssPeekHelper", "not wifi net, return.");
                return;
            }
            String mapsCacheDir = getMapsCacheDir();
            if (TextUtils.isEmpty(mapsCacheDir)) {
                Log2.verbose("Papm.VssPeekHelper", "get maps cache dir failed");
                return;
            }
            OperateTimeUtil.recordOperateTime("operate_dump_maps_for_vss_peek", false);
            long currentTimeMillis = System.currentTimeMillis();
            // Each dump gets its own directory named by the current millis, the same naming
            // clearCacheDir uses to age directories out.
            File dumpDir = new File(mapsCacheDir, String.valueOf(currentTimeMillis));
            long myPid = android.os.Process.myPid();
            String shortProcessName = PapmContext.getInstance().getShortProcessName();
            File mapsFile = new File(dumpDir, myPid + "_" + shortProcessName + ".maps");
            // A copy result of 0 or less means nothing usable was copied. The dump directory is
            // left for clearCacheDir.
            if (FileUtils.copyFile(new File("/proc/self/maps"), mapsFile) <= 0) {
                Log2.verbose("Papm.VssPeekHelper", "read maps failed");
                return;
            }
            ArrayList filesToZip = new ArrayList();
            filesToZip.add(mapsFile);
            MapsAnalyzer.MapsResult mapsResult = null;
            // Analysis errors are caught here, so the raw maps file is still zipped and uploaded,
            // and mapsResult stays null.
            if (peekConfig.getEnableAnalysis()) {
                try {
                    File groupDataFile = new File(dumpDir, myPid + "_" + shortProcessName + ".maps.group_data");
                    // The group-key JSON is parsed into String[] rules. Built-in rules are added
                    // only when use_default_group_key is set.
                    MapsAnalyzer mapsAnalyzer = new MapsAnalyzer(peekConfig.getUseDefaultGroupKey(), (List) JsonFormatUtils.fromJsonToList(peekConfig.getGroupKeyConfig(), String[].class));
                    mapsResult = mapsAnalyzer.analyze(mapsFile, peekConfig.getMaxRecordItems());
                    if (mapsResult != null) {
                        mapsAnalyzer.writeResult(mapsResult, groupDataFile);
                        // writeResult can return without creating the file, so the file is zipped
                        // only if it exists.
                        if (groupDataFile.exists()) {
                            filesToZip.add(groupDataFile);
                        }
                        LeakConfig leakConfig = LeakManager.getInstance().getPluginCallback();
                        if (leakConfig != null) {
                            // The analysis result goes to the callback before upload, regardless
                            // of how the upload turns out.
                            leakConfig.onLeakResult(mapsResult);
                        }
                    }
                } catch (Exception e) {
                    Log2.warnWithCause("Papm.VssPeekHelper", "analysis maps error.", e);
                }
            }
            File zipFile = ZipUtil.zipFiles((File[]) filesToZip.toArray(new File[0]), dumpDir, myPid + ".zip", true);
            if (zipFile != null && zipFile.exists()) {
                // After the upload call returns, the whole dump directory, including the zip and
                // the maps file, is removed.
                uploadAndDeleteMapsZip(zipFile, vssSize, mapsResult);
                FileUtils.deleteRecursively(dumpDir);
                return;
            }
            // When zipping fails, only the maps file is deleted. The directory and any group data
            // file stay until clearCacheDir removes them on a later start.
            FileUtils.deleteFile(mapsFile);
        } catch (Exception e2) {
            Log2.warnWithCause("Papm.VssPeekHelper", "onVssPeekHappen process error.", e2);
        }
    }

    private String getMapsCacheDir() {
        String commonPath = FileUtils.getCommonPath();
        if (!TextUtils.isEmpty(commonPath)) {
            return commonPath + "maps_cache" + File.separator;
        }
        return "";
    }

    public static VssPeekHelper getInstance() {
        if (instance == null) {
            synchronized (VssPeekHelper.class) {
                if (instance == null) {
                    instance = new VssPeekHelper();
                }
            }
        }
        return instance;
    }

    private static VssPeekConfig getConfig() {
        LeakConfig leakConfig;
        if (config == null) {
            synchronized (VssPeekHelper.class) {
                if (config == null && (leakConfig = LeakManager.getInstance().getPluginCallback()) != null) {
                    config = leakConfig.getTracker();
                }
                if (config == null) {
                    config = new VssPeekConfig();
                }
            }
        }
        return config;
    }

    private void uploadAndDeleteMapsZip(File zipFile, final long vssSize, final MapsAnalyzer.MapsResult mapsResult) {
        try {
            // Zips over 104857600 bytes (100 MiB) are deleted without being uploaded.
            if (zipFile.exists() && zipFile.length() > 104857600) {
                Log2.verbose("Papm.VssPeekHelper", "maps zip too large, delete it.");
                FileUtils.deleteFile(zipFile);
                return;
            }
            String uploadFile = FileUploader.upload(zipFile.getPath(), new FileUploader.Callback() {
                @Override
                public void onStart(String filePath) {
                    Log2.debug("Papm.VssPeekHelper", "start upload maps.");
                }

                @Override
                public void onProgressChange(long progress, long max, String filePath) {
                    Log2.info("Papm.VssPeekHelper", "upload maps onProcessChange: " + progress + "/" + max);
                }

                @Override
                public void onFinish(int code, String message, String filePath, String result) {
                    Log2.debug("Papm.VssPeekHelper", "upload maps onFinish, errorCode: " + code + " errorMsg: " + message);
                    // The uploaded file is deleted when the upload finishes, whatever the result
                    // code.
                    FileUtils.deleteFile(new File(filePath));
                }
            }, false, "text/plain");
            // A non-empty return from upload is forwarded with the VSS size and the analysis
            // result. That result is null when analysis was off or failed.
            if (!TextUtils.isEmpty(uploadFile)) {
                LeakConfig leakConfig = LeakManager.getInstance().getPluginCallback();
                if (leakConfig != null) {
                    leakConfig.reportLeak(uploadFile, vssSize, mapsResult);
                }
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.VssPeekHelper", "uploadAndDeleteMapsZip error.", e);
        }
    }

    /**
     * Does nothing unless enabled. The cache is cleared even when the automatic trigger is not
     * installed.
     */
    public void start() {
        VssPeekConfig peekConfig = getConfig();
        if (!peekConfig.getEnabled()) {
            return;
        }
        clearCacheDir();
        // The automatic trigger is installed only when the default opportunity flag is set and the
        // runtime is not 64-bit.
        if (peekConfig.getUseDefaultOpportunity() && !ProcessUtils.is64BitRuntime()) {
            PapmContext.getInstance().addLifecycleListener(new ActivityLifecycleAdapter() {
                @Override
                public void onActivityPaused(Activity activity) {
                    try {
                        // Each activity pause posts one checkVss task, so the VSS read and any
                        // dump run on the worker thread, not inside the lifecycle callback.
                        PddHandler handler = VssPeekHelper.this.getHandler();
                        if (handler != null) {
                            handler.post("Papm#checkVss", VssPeekHelper.this::checkVss);
                        }
                    } catch (Exception e) {
                        Log2.warnWithCause("Papm.VssPeekHelper", "check vss error.", e);
                    }
                }
            });
        }
    }
}
