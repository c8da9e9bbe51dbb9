/*
 * Checks that an installed component directory matches a map of relative file paths to expected
 * md5 hashes and byte lengths, which Gson fills from the "md5_list", "version" and "component_id"
 * keys. validateFileLength compares sizes only, and validateMd5 hashes every file. Both skip the
 * entry named componentId + ".manifest" and stop at the first missing or mismatched file. Each
 * returns a Pair of a success flag and a message, which is empty on success. When componentId
 * contains "lib", a missing extra_info.json is reported and tolerated, except in a deep md5 check.
 */
package com.valdanor.pinduoduo.vita.patch.inner;

import android.os.SystemClock;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.vita.patch.util.Md5Utils;

import java.io.File;
import java.util.Map;
import java.util.Objects;

/**
 * @Description: 本地md5及大小校验单元
 */
public class Md5Checker {
    private static final String TAG = "Vita.Md5Checker";

    /**
     * Keys are paths relative to the directory given to the validators, and each value holds that
     * file's expected hash and size; a null or empty map makes both validators fail.
     */
    @SerializedName("md5_list")
    public Map<String, Md5Pack> md5PackMap;
    @SerializedName("version")
    public String version;
    @SerializedName("component_id")
    public String componentId;

    public static final class Md5Pack {
        @SerializedName("md5")
        public String md5;
        @SerializedName("length")
        public long length;
    }

    /**
     * 执行文件长度对比，跳过manifest文件。
     */
    @WorkerThread
    public Pair<Boolean, String> validateFileLength(File weeInstallByComponentKey) {
        // With nothing to compare against, the check fails rather than passing vacuously.
        if(md5PackMap == null || md5PackMap.isEmpty()){
            Logger.e(TAG, "validateFileLength, md5Checker pack map is null");
            return new Pair<>(false, "empty md5 checker");
        }
        long begin = SystemClock.uptimeMillis();
        for (Map.Entry<String, Md5Pack> entry : md5PackMap.entrySet()) {
            if (TextUtils.equals(entry.getKey(), componentId + ".manifest")) {
                Logger.v(TAG, "validateFileLength, skip manifest: %s", entry.getKey());
                continue;
            }

            File realFile = new File(weeInstallByComponentKey, entry.getKey());
            if (!NullSafeOps.safeFileExists(realFile)) {
                // For example, with componentId "x.lib" and a missing ".../extra_info.json", the
                // gap is sent to the error reporter as "patchFileLengthExtraNotExist" and the loop
                // moves to the next entry.
                if (componentId.contains("lib") && realFile.getAbsolutePath().endsWith("extra_info.json")) {
                    VitaContext.getErrorReporter().onCompUnexpected(componentId, "patchFileLengthExtraNotExist");
                    continue;
                }
                return new Pair<>(false, SafeCalls.formatSafely("file not exist: %s", realFile.getAbsolutePath()));
            }

            // Sizes must match exactly; the first mismatch returns at once, so any later entries
            // are not checked.
            if (realFile.length() != entry.getValue().length) {
                Logger.e(TAG, "validateVComponentByFileLength, file length is null");
                return new Pair<>(false, "error file: " + realFile.getAbsolutePath());
            }
        }

        // Timing is logged only when every entry passes.
        long cost = SystemClock.uptimeMillis() - begin;
        Logger.v(TAG, "validateVComponentByFileLength, compKey: %s, cost: %s", componentId, cost);
        return new Pair<>(true, "");
    }

    @WorkerThread
    public Pair<Boolean, String> validateMd5(File weeInstallByComponentKey) {
        // Shallow check: deepCheck false keeps the extra_info.json tolerance.
        return validateMd5(weeInstallByComponentKey, false);
    }

    /**
     * With deepCheck true, a missing extra_info.json fails like any other file; unlike
     * validateFileLength, any exception thrown while hashing is caught and turned into a failed
     * Pair.
     */
    public Pair<Boolean, String> validateMd5(File weeInstallByComponentKey, boolean deepCheck){
        if (md5PackMap == null || md5PackMap.isEmpty()) {
            Logger.e(TAG, "validateMd5, md5Checker pack map is null");
            return new Pair<>(false, "empty md5 checker");
        }
        long begin = SystemClock.uptimeMillis();
        try {
            for (Map.Entry<String, Md5Pack> entry : md5PackMap.entrySet()) {
                if (TextUtils.equals(entry.getKey(), componentId + ".manifest")) {
                    Logger.v(TAG, "validateFileMd5, skip manifest: %s", entry.getKey());
                    continue;
                }
                File realFile = new File(weeInstallByComponentKey, entry.getKey());
                if (!realFile.exists()) {
                    //如果是弱校验，并且文件类型为extra_info.json，等同于file length的逻辑处理该类型文件。
                    if(!deepCheck && componentId.contains("lib") && realFile.getAbsolutePath().endsWith("extra_info.json")) {
                        VitaContext.getErrorReporter().onCompUnexpected(componentId, "patchMd5ExtraNotExist");
                        continue;
                    }
                    return new Pair<>(false, String.format("file not exist: %s", realFile.getAbsolutePath()));
                }
                // Hashes the whole file, so cost grows with total component size; the string
                // comparison below is exact, so the expected hash must use the same text form that
                // Md5Utils produces.
                String md5 = Md5Utils.md5File(realFile);
                if (!Objects.equals(md5, entry.getValue().md5)) {
                    Logger.e(TAG, "validateVComponentByMd5, file md5 not equal");
                    return new Pair<>(false, "error file: " + realFile.getAbsolutePath());
                }
            }
            long cost = SystemClock.uptimeMillis() - begin;
            Logger.v(TAG, "validateVComponentByMd5, compKey: %s, cost: %s", componentId, cost);
        } catch (Exception e) {
            Logger.e(TAG, "md5 check exception:", e);
            // The exception message becomes the failure text returned to the caller.
            return new Pair<>(false, NullSafeOps.safeExceptionMessage(e));
        }
        return new Pair<>(true, "");
    }
}
