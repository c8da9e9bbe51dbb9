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

/**
 * Process-wide singleton that dumps and uploads /proc/self/maps when VSS passes the configured
 * threshold.
 */
public class VssPeekHelper {
    private static volatile VssPeekHelper instance;
    private static volatile VssPeekConfig config = null;
    private volatile PddHandler handler = null;

    private VssPeekHelper() {
    }

    /**
     * An unreadable VSS, returned as -1, is only logged, and sizes at or below the threshold do
     * nothing.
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

    private void clearCacheDir() {
        try {
            File file = new File(getMapsCacheDir());
            if (file.exists()) {
                // Loose files are always deleted. Subdirectories are named by their creation time
                // in ms and are removed when the name does not parse or is more than 3600000 ms (1
                // hour) old.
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

    /**
     * Each step bails out early: the dump interval not yet elapsed, no Wi-Fi, or no cache dir. The
     * rate-limit flag is set before the copy, so a failed copy still uses up the interval.
     */
    public void onVssPeek(long j) {
        try {
            Log2.verbose("Papm.VssPeekHelper", "vss peek! cur vss: " + j);
            VssPeekConfig config2 = getConfig();
            if (OperateTimeUtil.isOperatedWithin("operate_dump_maps_for_vss_peek", config2.getDumpIntervalMs())) {
                Log2.debug("Papm.VssPeekHelper", "request dump maps too frequent.");
                return;
            }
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
            File file = new File(mapsCacheDir, String.valueOf(currentTimeMillis));
            long myPid = android.os.Process.myPid();
            String shortProcessName = PapmContext.getInstance().getShortProcessName();
            File file2 = new File(file, myPid + "_" + shortProcessName + ".maps");
            // The raw maps copy is always packed; the analysis report is added only when analysis
            // is enabled and succeeds.
            if (FileUtils.copyFile(new File("/proc/self/maps"), file2) <= 0) {
                Log2.verbose("Papm.VssPeekHelper", "read maps failed");
                return;
            }
            ArrayList arrayList = new ArrayList();
            arrayList.add(file2);
            MapsAnalyzer.MapsResult mapsResult = null;
            if (config2.getEnableAnalysis()) {
                try {
                    File file3 = new File(file, myPid + "_" + shortProcessName + ".maps.group_data");
                    MapsAnalyzer mapsAnalyzer = new MapsAnalyzer(config2.getUseDefaultGroupKey(), (List) JsonFormatUtils.fromJsonToList(config2.getGroupKeyConfig(), String[].class));
                    mapsResult = mapsAnalyzer.analyze(file2, config2.getMaxRecordItems());
                    if (mapsResult != null) {
                        mapsAnalyzer.writeResult(mapsResult, file3);
                        if (file3.exists()) {
                            arrayList.add(file3);
                        }
                        LeakConfig leakConfig = LeakManager.getInstance().getPluginCallback();
                        if (leakConfig != null) {
                            leakConfig.onLeakResult(mapsResult);
                        }
                    }
                } catch (Exception e) {
                    Log2.warnWithCause("Papm.VssPeekHelper", "analysis maps error.", e);
                }
            }
            // After a zip that exists, the whole timestamp directory is deleted once the upload
            // call returns. If zipping fails, only the raw maps copy is removed.
            File zipFiles = ZipUtil.zipFiles((File[]) arrayList.toArray(new File[0]), file, myPid + ".zip", true);
            if (zipFiles != null && zipFiles.exists()) {
                uploadAndDeleteMapsZip(zipFiles, j, mapsResult);
                FileUtils.deleteRecursively(file);
                return;
            }
            FileUtils.deleteFile(file2);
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

    private void uploadAndDeleteMapsZip(File file, final long j, final MapsAnalyzer.MapsResult mapsResult) {
        try {
            // Archives over 104857600 bytes (100 MB) are deleted and not uploaded.
            if (file.exists() && file.length() > 104857600) {
                Log2.verbose("Papm.VssPeekHelper", "maps zip too large, delete it.");
                FileUtils.deleteFile(file);
                return;
            }
            String uploadFile = FileUploader.upload(file.getPath(), new FileUploader.Callback() {
                @Override
                public void onStart(String str) {
                    Log2.debug("Papm.VssPeekHelper", "start upload maps.");
                }

                @Override
                public void onProgressChange(long j2, long j3, String str) {
                    Log2.info("Papm.VssPeekHelper", "upload maps onProcessChange: " + j2 + "/" + j3);
                }

                @Override
                public void onFinish(int i, String str, String str2, String str3) {
                    Log2.debug("Papm.VssPeekHelper", "upload maps onFinish, errorCode: " + i + " errorMsg: " + str);
                    // The upload callback deletes the file path it is given.
                    FileUtils.deleteFile(new File(str2));
                }
            }, false, "text/plain");
            // The leak is reported only when the upload call returns a non-empty result.
            if (!TextUtils.isEmpty(uploadFile)) {
                LeakConfig leakConfig = LeakManager.getInstance().getPluginCallback();
                if (leakConfig != null) {
                    leakConfig.reportLeak(uploadFile, j, mapsResult);
                }
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.VssPeekHelper", "uploadAndDeleteMapsZip error.", e);
        }
    }

    /**
     * Does nothing unless enabled. Stale cache is cleared before any new dump, and automatic
     * checks on each activity pause are registered only for non-64-bit runtimes.
     */
    public void start() {
        VssPeekConfig config2 = getConfig();
        if (!config2.getEnabled()) {
            return;
        }
        clearCacheDir();
        if (config2.getUseDefaultOpportunity() && !ProcessUtils.is64BitRuntime()) {
            PapmContext.getInstance().addLifecycleListener(new ActivityLifecycleAdapter() {
                @Override
                public void onActivityPaused(Activity activity) {
                    try {
                        // VSS is read on the Leak worker thread so the pause callback is not
                        // blocked.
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
