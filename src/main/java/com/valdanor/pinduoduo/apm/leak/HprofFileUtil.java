/*
 * Static helpers for heap-dump files. They classify a dump by its file name into type 1, 2 or 3
 * (else -1), then use that type to pick an upload size cap and to decide whether to crop the dump
 * through MemoryDumper. Crop rules come from LeakDetector's config; the size cap and the dump
 * listener come from LeakManager. Each method catches its own exceptions, logs them and falls back
 * to a default result.
 */
package com.valdanor.pinduoduo.apm.leak;

import android.text.TextUtils;

import com.valdanor.basiccomponent.memorydump.MemoryDumper;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.leak.callback.LeakConfig;
import com.valdanor.pinduoduo.apm.leak.callback.LeakListener;

import java.io.File;

public class HprofFileUtil {

    private static final String TAG = "Papm.leak.HprofFileUtil";

    /**
     * Counts the underscore-separated parts of a .zip name. For example, a_b_c.zip has 3 parts and
     * gives 1, a_b_c_memory_topped.zip has 5 parts ending in memory and topped.zip and gives 3,
     * and any six-part name gives 2; four parts, other five-part names, more than six parts, or
     * empty or non-zip names give -1.
     */
    public static int getHprofFileType(String filename) {
        try {
            if (TextUtils.isEmpty(filename)) {
                return -1;
            }

            if (!filename.endsWith(".zip")) {
                return -1;
            }

            String[] parts = filename.split("_");
            if (parts.length < 3) {
                return -1;
            }

            if (parts.length == 3) {
                return 1;
            }

            if (parts.length == 5 && "memory".equals(parts[3]) && "topped.zip".equals(parts[4])) {
                return 3;
            }

            if (parts.length == 6) {
                return 2;
            }

        } catch (Exception e) {
            Log2.warnWithCause(TAG, "getHprofFileType error!", e);
        }

        return -1;
    }

    /**
     * A null dump gets the same default cap that unknown types get.
     */
    public static long getMaxUploadSize(HprofFile hprofFile) {
        if (hprofFile == null) {
            return 104857600L;
        }

        return getMaxUploadSizeByType(hprofFile.getType());
    }

    /**
     * Only type 1 consults the plugin config, capping at the smaller of its max bitmap size and
     * the default; other types, a missing config or an exception yield the default.
     */
    public static long getMaxUploadSizeByType(int fileType) {
        if (fileType == 1) {
            try {
                LeakConfig leakConfig = LeakManager.getInstance().getPluginCallback();
                if (leakConfig == null) {
                    return 104857600L;
                }
                return Math.min(leakConfig.getMaxBitmapSize(), 104857600L);

            } catch (Exception e) {
                Log2.warnWithCause(TAG, "getMaxUploadHprofZipSize error!", e);
            }
        }

        return 104857600L;
    }

    /**
     * Returns false only when an existing file is at least 95% of the heap limit from
     * Runtime.maxMemory(), e.g. a 480 MB file against a 500 MB limit; null files, missing files
     * and errors count as safe.
     */
    public static boolean isHprofSizeSafe(File file) {
        try {
            if (file != null
                    && file.exists()
                    && file.length() >= Runtime.getRuntime().maxMemory() * 0.95) {
                return false;
            }
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "check oom hprof size error!", e);
        }

        return true;
    }

    /**
     * When cropping is allowed, writes crop_<name> beside the source, reports the elapsed time and
     * both sizes to the leak listener, deletes the source, and returns the cropped file or null.
     * When cropping is not allowed, an input is null or an exception is thrown before returning,
     * the original file is returned.
     */
    public static File cropHprofIfNeeded(File file, HprofFile hprofFile) {
        try {
            if (file != null && hprofFile != null) {
                if (file.exists() && isCropAllowed(hprofFile)) {

                    File crop = new File(file.getParent(), "crop_" + file.getName());

                    long startTime = System.currentTimeMillis();
                    long sourceSize = file.length();
                    MemoryDumper.cropHprof(file.getPath(), crop.getPath());

                    // Success is judged only by the output file existing, since no result from
                    // cropHprof is used.
                    boolean success = crop.exists();
                    long time = System.currentTimeMillis() - startTime;
                    long cropSize = success ? crop.length() : 0;

                    LeakListener leakListener = LeakManager.getInstance().getLeakObserver();
                    if (leakListener != null) {
                        leakListener.onDumpFinish(hprofFile.getType(), success, time, sourceSize, cropSize);
                    }

                    Log2.debug(TAG, "doShrinkHprof hprof file size: " + sourceSize + " / " + cropSize);

                    // The source is deleted even when cropping failed, so in that case the caller
                    // gets null and no dump file.
                    FileUtils.deleteFile(file);
                    if (!success) {
                        crop = null;

                        Log2.verbose(TAG, "doShrinkHprof crop hprof file not exist, return.");
                    }

                    return crop;
                }
            }
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "cropHprofIfNeeded error!", e);
        }

        return file;
    }

    /**
     * Type 1 crops only when the config is in debug mode, type 2 only when forced GC is
     * configured, and type 3 always; any other type, a null dump or a missing config gives false.
     */
    private static boolean isCropAllowed(HprofFile hprofFile) {
        try {
            if (hprofFile != null && LeakDetector.getInstance().getLeakConfig() != null) {
                int fileType = hprofFile.getType();
                if (fileType == 1) {
                    return LeakDetector.getInstance().getLeakConfig().isDebug();
                } else if (fileType == 2) {
                    return LeakDetector.getInstance().getLeakConfig().isForceGc();
                } else if (fileType == 3) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "check enableHprofCrop error!", e);
        }

        return false;
    }
}
