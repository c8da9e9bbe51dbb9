/*
 * Runs the one-time extraction of a bundled backup component into the component directory and
 * records whether it succeeded. Both public methods hold the same lock object, so callers sharing
 * a task run one after another. isCompleted is set before the work starts and cleared on failure,
 * so a later call retries, while a call after success returns true at once. While files are
 * written, the component key is put on the VitaManager blacklist. Each attempt reports its cost
 * time or its stack trace through BackupCompDecompressControl.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.backup.VitaBackupMonitor;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackupCompDecompressTask {

    private static final String TAG = "Vita.BackupCompDecompressTask";

    /**
     * Marks that an attempt has run or is running; a failure resets it to false so the next call
     * extracts again.
     */
    private AtomicBoolean isCompleted = new AtomicBoolean(false);
    /**
     * Read by BackupCompDecompressControl to decide whether the stored task can be replaced.
     */
    private AtomicBoolean isSuccess = new AtomicBoolean(false);
    /**
     * Lock shared by both extraction methods.
     */
    private Object object = new Object();

    public BackupCompDecompressTask() {
    }

    public boolean getCurrentStatus() {
        return isSuccess.get();
    }

    public boolean copyAssetsFlatCompOnDemand(IVitaComponent vitaComponent) {
        synchronized (object) {
            if (vitaComponent == null) {
                Logger.warn(TAG, "copyAssetsDataOnDemand vitaComponent is null");
                return false;
            }
            String compKey = vitaComponent.uniqueName();
            if (TextUtils.isEmpty(compKey)) {
                Logger.warn(TAG, "copyAssetsDataOnDemand compKey is empty");
                return false;
            }
            if (isCompleted.get()) {
                Logger.info(TAG, "copyAssetsDataOnDemand getTask compKey: %s", compKey);
                return true;
            }
            // The flag is raised before the copy and lowered only in the catch block. An exception
            // therefore allows a retry, while a normal return leaves the task finished whether or
            // not anything was copied.
            isCompleted.compareAndSet(false, true);
            try {
                long startTime = System.currentTimeMillis();
                VitaFileManager fileManager = VitaFileManager.get();
                String localVersion = VitaContext.getFileManager().getComponentVersion(compKey);
                // The copy happens only when largerVersion holds for the installed version against
                // the bundled one and the backup type is 2. Every other case still counts as
                // success, with no files touched.
                if (VersionUtils.largerVersion(localVersion, vitaComponent.version())) {
                    if (vitaComponent.backupType() == 2) {
                        Logger.info(TAG, "copyAssetsDataOnDemand need copy : %s", compKey);
                        // The key stays blacklisted while the files are copied and the component
                        // record is rewritten. The index is updated only after the key is taken
                        // off the blacklist.
                        VitaContext.getVitaManager().addBlacklistComps(compKey);
                        fileManager.copyFile("component" + File.separator + compKey,
                                fileManager.getComponentDir().getAbsolutePath() + File.separator + vitaComponent.dirName());
                        fileManager.upsertComponent(LocalComponentInfo.fromVitaComponent(vitaComponent));
                        VitaContext.getVitaManager().removeBlacklistComps(compKey);
                        // Both branches refresh the component index with the new version; the flag
                        // only chooses between the two updateCompIndex overloads.
                        if (ABUtils.openIndexOptimize()) {
                            CompIndexHelper.getInstance().updateCompIndex(vitaComponent.dirName(), compKey, vitaComponent.version());
                        } else {
                            CompIndexHelper.getInstance().updateCompIndex(vitaComponent.dirName(), compKey, vitaComponent.version(), null);
                        }
                    }
                }
                isSuccess.set(true);
                long costTime = System.currentTimeMillis() - startTime;
                BackupCompDecompressControl.reportCostTime(compKey, costTime, vitaComponent.backupType());
                Logger.info(TAG, "copyAssetsDataOnDemand cost time: %d", costTime);
                return true;
            } catch (Throwable e) {
                Logger.error(TAG, "copyAssetsDataOnDemand exception", e);
                isCompleted.set(false);
                String stackTrace = SafeCalls.getStackTraceString(e);
                BackupCompDecompressControl.reportDecompressError(compKey, stackTrace, vitaComponent.backupType());
            }
            return false;
        }
    }


    public boolean applyAssetComps(IVitaComponent backupComp, String fromDir) {
        synchronized (object) {
            if (backupComp == null || TextUtils.isEmpty(backupComp.uniqueName())) {
                Logger.warn(TAG, "applyAssetComps backupComp is null");
                return false;
            }
            boolean result = true;
            String compKey = backupComp.uniqueName();
            if (!isCompleted.get()) {
                isCompleted.compareAndSet(false, true);
                try {
                    String version = VitaFileManager.get().getVersion(compKey);
                    // Extraction is needed when the component is missing locally, or when
                    // largerVersion holds for the local version against the bundled one. Otherwise
                    // result stays true and nothing is written.
                    boolean needExtract = !VitaFileManager.get().existInLocal(backupComp) || VersionUtils.largerVersion(version, backupComp.version());
                    Logger.info(TAG, "applyAssetComps needExtract: %b compkey: %s", needExtract, compKey);
                    if (needExtract) {
                        long startTime = System.currentTimeMillis();
                        VitaContext.getVitaManager().addBlacklistComps(compKey);
                        // VitaBackupMonitor receives the key and source directory for this
                        // attempt.
                        boolean decompressResult = VitaContext.getVitaBackup().decompressAssetComp(backupComp, new VitaBackupMonitor(compKey, fromDir));
                        Logger.info(TAG, "applyAssetComps result: %b", decompressResult);
                        long costTime = System.currentTimeMillis() - startTime;
                        BackupCompDecompressControl.reportCostTime(compKey, costTime, backupComp.backupType());
                        // the result only counts once the cost has been reported
                        result = decompressResult;
                        // A false decompress result reopens the task for a retry and skips the
                        // index update. A true result refreshes the index through whichever
                        // overload the flag selects.
                        if (!result) {
                            isCompleted.set(false);
                        } else if (ABUtils.openIndexOptimize()) {
                            CompIndexHelper.getInstance().updateCompIndex(backupComp.dirName(), compKey, backupComp.version());
                        } else {
                            CompIndexHelper.getInstance().updateCompIndex(backupComp.dirName(), compKey, backupComp.version(), null);
                        }
                    }
                    // Records the outcome so the control can replace a task that succeeded.
                    isSuccess.set(result);
                    return result;
                } catch (Throwable e) {
                    Logger.error(TAG, "applyAssetComps exception", e);
                    result = false;
                    isCompleted.set(false);
                    String stackTrace = SafeCalls.getStackTraceString(e);
                    BackupCompDecompressControl.reportDecompressError(compKey, stackTrace, backupComp.backupType());
                } finally {
                    VitaContext.getVitaManager().removeBlacklistComps(compKey);
                }
            } else {
                Logger.info(TAG, "copyAssetsDataOnDemand getTask compKey: %s", compKey);
                return true;
            }
            return result;
        }
    }
}
