/*
 * Processes heap dumps left in a memory_topped directory under the leak directory. Each run checks
 * every file name, deletes invalid or outdated entries, and hands the rest to HprofArchiver for
 * shrinking. A lazily created singleton holds the MemoryPeekConfig, fetched once from the plugin
 * callback or defaulted. checkCachedHprofs is the public entry point.
 */
package com.valdanor.pinduoduo.apm.leak.peek;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.leak.HprofArchiver;
import com.valdanor.pinduoduo.apm.leak.HprofFile;
import com.valdanor.pinduoduo.apm.leak.LeakFileDirs;
import com.valdanor.pinduoduo.apm.leak.LeakManager;
import com.valdanor.pinduoduo.apm.leak.callback.LeakConfig;

import java.io.File;
import java.util.HashMap;

public class MemoryPeekHelper {
    private static volatile MemoryPeekHelper instance;
    private int retryCount;
    private volatile MemoryPeekConfig config = null;
    private volatile boolean configLoaded = false;

    private MemoryPeekHelper() {
        this.retryCount = 0;
    }

    /**
     * Creates the directory on demand, but the result of mkdirs is not checked. listFiles on it
     * may therefore return null, which checkCachedHprofs handles.
     */
    private File getToppedDir() {
        File file = new File(LeakFileDirs.getLeak600Dir(), "memory_topped");
        if (!NullSafeOps.safeFileExists(file)) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Wraps the dump as an HprofFile of type 3 with an empty map and shrinks it under the name
     * "<timestamp>_memory_topped". Any exception yields an empty string.
     */
    private String zipToppedHprof(File file, long j) {
        try {
            HashMap<String, String> hashMap = new HashMap<>();
            HprofFile hprofFile = new HprofFile(file, hashMap);
            hprofFile.setType(3);
            return HprofArchiver.doShrinkHprof(hprofFile, j + "_memory_topped");
        } catch (Exception e) {
            Log2.errorWithCause("Papm.MemoryPeekHelper", "doZipMemoryToppedHprof error!", e);
            return "";
        }
    }

    public static MemoryPeekHelper getInstance() {
        if (instance == null) {
            synchronized (MemoryPeekHelper.class) {
                if (instance == null) {
                    instance = new MemoryPeekHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Double-checked lazy load: the callback's heap provider config is used if present, otherwise
     * the defaults. Once set, it is never reloaded, so a callback registered later has no effect
     * here.
     */
    private MemoryPeekConfig getConfig() {
        LeakConfig leakConfig;
        if (this.config == null) {
            synchronized (this) {
                if (this.config == null && (leakConfig = LeakManager.getInstance().getPluginCallback()) != null) {
                    this.config = leakConfig.getHeapProvider();
                }
                if (this.config == null) {
                    this.config = new MemoryPeekConfig();
                }
            }
        }
        return this.config;
    }

    /**
     * Does nothing unless the start-cache check is enabled. All exceptions are logged, not thrown.
     */
    public void checkCachedHprofs() {
        try {
            if (getConfig().getEnableStartCacheCheck()) {
                Log2.info("Papm.MemoryPeekHelper", "checkCachedMemoryToppedHprof enter.");
                File[] listFiles = getToppedDir().listFiles();
                if (listFiles != null && listFiles.length != 0) {
                    for (File file : listFiles) {
                        if (file != null) {
                            String name = file.getName();
                            if (TextUtils.isEmpty(name) || !name.endsWith(".hprof")) {
                                Log2.debug("Papm.MemoryPeekHelper", "file name error! delete it.");
                                FileUtils.deleteFile(file);
                            } else {
                                // File names are expected as "<epoch millis>.hprof", and the part
                                // before the last dot is the timestamp. For example, "12345.hprof"
                                // gives 12345, which is far older than the age limit, so the file
                                // is deleted.
                                long parseLong = SafeLongParser.parseLong(name.substring(0, name.lastIndexOf(".")));
                                if (parseLong <= 0) {
                                    Log2.debug("Papm.MemoryPeekHelper", "file time error! delete it.");
                                    FileUtils.deleteFile(file);
                                } else if (System.currentTimeMillis() - parseLong > 604800000) {
                                    Log2.debug("Papm.MemoryPeekHelper", "file is too old! delete it.");
                                    FileUtils.deleteFile(file);
                                } else {
                                    // The returned archive path is ignored, and this method itself
                                    // does not delete the source file after shrinking.
                                    zipToppedHprof(file, parseLong);
                                }
                            }
                        }
                    }
                    Log2.debug("Papm.MemoryPeekHelper", "checkCachedMemoryToppedHprof exit.");
                    return;
                }
                Log2.info("Papm.MemoryPeekHelper", "checkCachedMemoryToppedHprof files is empty.");
            }
        } catch (Exception e) {
            Log2.errorWithCause("Papm.MemoryPeekHelper", "checkCachedMemoryToppedHprof error!", e);
        }
    }
}
