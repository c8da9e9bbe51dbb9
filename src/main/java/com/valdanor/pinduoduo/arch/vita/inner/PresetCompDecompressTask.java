/*
 * Runs the preset decompression for one component, either by copying asset files into the
 * component directory or by asking the preset layer to decompress, and records whether the work
 * ran and whether it succeeded. Both entry methods lock the same private object, so calls on one
 * task run one at a time. The completion flag is set before the work starts and reset on failure,
 * so a failed run can be retried, while any call after a run that did not fail returns true at
 * once. The success flag is what PresetCompDecompressControl reads when deciding whether to reuse
 * a task.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.preset.VitaPresetMonitor;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 内置包解压
 */
public class PresetCompDecompressTask {

    private static final String TAG = "Vita.PresetCompDecompressTask";
    private AtomicBoolean isCompleted = new AtomicBoolean(false);
    private AtomicBoolean isSuccess = new AtomicBoolean(false);
    /**
     * Lock shared by both entry methods; getCurrentStatus reads the success flag without taking
     * it.
     */
    private Object object = new Object();

    public PresetCompDecompressTask() {
    }

    /**
     * Reads the success flag rather than the completion flag, so it stays false while a run is in
     * progress and after a failed run.
     */
    public boolean getCurrentStatus() {
        return isSuccess.get();
    }


    /**
     * Returns true after a successful copy, after a skipped copy, or when an earlier run did not
     * fail. Returns false for a null component, an empty key or a thrown error.
     */
    public boolean copyAssetsFlatCompOnDemand(IVitaComponent vitaComponent) {

        synchronized (object) {
            if (vitaComponent == null) {
                b_2.d(TAG, "copyAssetsDataOnDemand vitaComponent is null");
                return false;
            }

            String compKey = vitaComponent.uniqueName();
            if (TextUtils.isEmpty(compKey)) {
                b_2.d(TAG, "copyAssetsDataOnDemand compKey is empty");
                return false;
            }

            if (isCompleted.get()) {
                b_2.c(TAG, "copyAssetsDataOnDemand getTask compKey: %s", compKey);
                return true;
            }

            // Inside the lock the flag is known to be false here, so this simply marks the run as
            // started.
            isCompleted.compareAndSet(false, true);

            try {
                long begin = System.currentTimeMillis();
                VitaFileManager vitaFileManager = VitaFileManager.get();

                // 拷贝数据
                String curVersion = VitaContext.getFileManager().getComponentVersion(compKey);
                // Copies only when largerVersion(curVersion, preset version) holds and the backup
                // type is 2. Otherwise nothing is copied, yet the run still counts as a success
                // and its time is reported.
                if (VersionUtils.largerVersion(curVersion, vitaComponent.version()) && vitaComponent.backupType() == 2) {
                    b_2.c(TAG, "copyAssetsDataOnDemand need copy : %s", compKey);
                    // The component is blacklisted around the file copy and the local record
                    // upsert, and is taken off the blacklist after both.
                    VitaContext.getVitaManager().addBlacklistComps(compKey);
                    vitaFileManager.copyFile("component" + File.separator + compKey, vitaFileManager.getComponentDir().getAbsolutePath() + File.separator + vitaComponent.dirName());
                    vitaFileManager.upsertComponent(LocalComponentInfo.fromVitaComponent(vitaComponent));
                    VitaContext.getVitaManager().removeBlacklistComps(compKey);

                    // The AB switch chooses between the three-argument index update and the
                    // four-argument overload called with null.
                    if (ABUtils.openIndexOptimize()) {
                        CompIndexHelper.getInstance().updateCompIndex(vitaComponent.dirName(), compKey, vitaComponent.version());
                    } else {
                        CompIndexHelper.getInstance().updateCompIndex(vitaComponent.dirName(), compKey, vitaComponent.version(), null);
                    }
                }

                isSuccess.set(true);

                long costTime = System.currentTimeMillis() - begin;

                PresetCompDecompressControl.reportCostTime(compKey, costTime, vitaComponent.backupType());

                b_2.c(TAG, "copyAssetsDataOnDemand cost time: %d", costTime);
                return true;
            } catch (Throwable th) {
                b_2.e(TAG, "copyAssetsDataOnDemand exception", th);
                // Resetting the flag lets the next call retry instead of returning true.
                isCompleted.set(false);
                PresetCompDecompressControl.reportDecompressError(compKey, SafeCalls.getStackTraceString(th), vitaComponent.backupType());
            }
            return false;
        }
    }

    /**
     * Returns true on a repeat call after a run that did not fail. The blacklist entry is always
     * removed in the finally block.
     */
    public boolean applyAssetComps(IVitaComponent presetComp, String perceiveType) {

        synchronized (object) {
            if (presetComp == null || TextUtils.isEmpty(presetComp.uniqueName())) {
                b_2.d(TAG, "applyAssetComps presetComp is null");
                return false;
            }

            String compKey = presetComp.uniqueName();

            if (isCompleted.get()) {//preset task已经完成，不管是否成功
                b_2.c(TAG, "copyAssetsDataOnDemand getTask compKey: %s", compKey);
                return true;
            }

            isCompleted.compareAndSet(false, true);
            // Starts true, so a component that needs no extraction counts as a success.
            boolean ret = true;
            try {
                String curVersion = VitaFileManager.get().getVersion(compKey);
                // Extraction is needed when the component is not stored locally or when
                // largerVersion(curVersion, preset version) holds.
                boolean needExtract = !VitaFileManager.get().existInLocal(presetComp) || VersionUtils.largerVersion(curVersion, presetComp.version());
                b_2.c(TAG, "applyAssetComps needExtract: %b compkey: %s", needExtract, compKey);
                if (needExtract) {
                    long start = System.currentTimeMillis();
                    // Blacklisted for the duration of decompressAssetComp, which is handed a
                    // VitaPresetMonitor built from compKey and perceiveType.
                    VitaContext.getVitaManager().addBlacklistComps(compKey);
                    ret = VitaContext.getVitaPreset().decompressAssetComp(presetComp, new VitaPresetMonitor(compKey, perceiveType));
                    b_2.c(TAG, "applyAssetComps result: %b", ret);
                    // Cost time is reported whether decompression returned true or false.
                    PresetCompDecompressControl.reportCostTime(compKey, System.currentTimeMillis() - start, presetComp.backupType());

                    if (!ret) {
                        // A false result reopens the task for retry and skips the index update.
                        isCompleted.set(false);
                    } else if (ABUtils.openIndexOptimize()) {
                        CompIndexHelper.getInstance().updateCompIndex(presetComp.dirName(), compKey, presetComp.version());
                    } else {
                        CompIndexHelper.getInstance().updateCompIndex(presetComp.dirName(), compKey, presetComp.version(), null);
                    }
                }

                // Marked successful only when decompressAssetComp did not return false.
                isSuccess.set(ret);
            } catch (Throwable th) {
                b_2.e(TAG, "applyAssetComps exception", th);
                // A thrown error also reopens the task, and the stack trace is reported as the
                // error code.
                ret = false;
                isCompleted.set(false);
                PresetCompDecompressControl.reportDecompressError(compKey, SafeCalls.getStackTraceString(th), presetComp.backupType());
            } finally {
                VitaContext.getVitaManager().removeBlacklistComps(compKey);
            }

            return ret;
        }
    }
}
