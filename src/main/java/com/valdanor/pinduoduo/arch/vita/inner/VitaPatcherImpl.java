/*
 * Takes download results, queues a patch task for each on the file-operation executor, and applies
 * the downloaded package to the stored component. onProcessResult hands a result to execute, which
 * queues runPatch. runPatch calls patchComponent, which runs the pre-checks and any move-back of
 * old files before doPatch picks the archive format and calls the component patcher. Every outcome
 * is sent to the registered listeners through notifyResult as a ProcessResult with a numeric code.
 * Listeners must be added through isHandled before a result arrives. failedPatchKeys holds state
 * across calls so that a repeated storage failure is reported once.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.report2.PatchReport.MoveCompBackEvent;
import com.valdanor.pinduoduo.arch.vita.report2.PatchReport.PatchEvent;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.inner.result.ProcessResult;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.patch.PatchProcess;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ComponentReporter;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.StringMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.vita.patch.callback.PatchCallback;
import com.valdanor.pinduoduo.vita.patch.exception.PatchException;
import com.valdanor.pinduoduo.vita.patch.exception.ZipReadException;
import com.valdanor.pinduoduo.vita.patch.exception.ZipVerifyException;
import com.valdanor.pinduoduo.vita.patch.inner.PatchApplier;
import com.valdanor.pinduoduo.vita.patch.inner.VitaCipher;
import xmg.mobilebase.brotli.BrotliSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Acts as the DownloadResultHandler for finished downloads. A single instance keeps its listener
 * list and failure keys for every component it handles, so state from one component's failure is
 * seen by later attempts on the same component and version.
 */
class VitaPatcherImpl implements DownloadResultHandler {

    /**
     * Filled only by isHandled and never emptied in the code here. notifyResult walks a copy, so a
     * listener added while results are being delivered gets the next result, not the current one.
     */
    private final List<ResultListener> listeners = new ArrayList<>();

    /**
     * Holds keys built by buildFailureKey for patch failures whose message counts as a storage
     * error. A key is added after the first report, so shouldRetryPatch returns false for the same
     * component, version and message later on.
     */
    private final Set<String> failedPatchKeys = new HashSet<>();
    /**
     * Read once when the instance is built. If Brotli is not loaded, a URL ending in ".br" matches
     * none of the format branches in doPatch and the patch stops with code 21.
     */
    private final boolean brotliSupported;
    /**
     * Taken from VitaContext when the instance is built. doPatch still reads
     * VitaContext.getFileManager() again when it cleans trash.
     */
    private final ComponentManager2 compManager;

    public VitaPatcherImpl() {
        compManager = VitaContext.getFileManager();
        brotliSupported = BrotliSupport.isLoaded();
    }

    /**
     * A result with no download info is answered at once on the caller's thread with code 7, and
     * nothing is queued. Otherwise only the scheduling happens here, and the patch itself runs
     * later inside runPatch.
     */
    private void execute(final ProcessResult result) {
        final CompDownloadInfo downloadInfo = result.downloadInfo;
        if (downloadInfo == null) {
            notifyResult(ProcessResult.createBasic(7, "component info is null"));
            return;
        }

        Logger.d("Vita.VitaPatcherImpl", "execute:run1 compId:%s, downloadImmediately:%b, downloadPriority:%d, startTime: %d, backgroundDownload: %b",
                downloadInfo.remoteInfo.componentId, downloadInfo.downloadImmediately, downloadInfo.downloadPriority, result.resultTime, downloadInfo.remoteInfo.backgroundDownload);

        // Foreground downloads are queued as immediate. In a local build, a component whose id
        // contains "titan" is never immediate. For example, a non-background id "a.titan.b" gets
        // false in a local build and true in a release build.
        boolean temp;
        if (AppBuildConfig.isLocalBuild) {
            temp = !downloadInfo.remoteInfo.backgroundDownload && !downloadInfo.remoteInfo.componentId.contains("titan");
        } else {
            temp = !downloadInfo.remoteInfo.backgroundDownload;
        }
        final boolean isImmediately = temp;
        // The task is queued with the download priority, the immediate flag, the remote sort
        // sequence and the component id. execute returns before runPatch runs.
        FsOperationExecutor.getInstance().addTask(() -> {
            runPatch(downloadInfo, result);
        }, downloadInfo.downloadPriority, isImmediately, downloadInfo.remoteInfo.sortSeq, downloadInfo.remoteInfo.componentId);
    }

    /**
     * Returns true when the component ends at the target version, either because it was patched or
     * because another process already updated it. Returns false on any abort. Each early return
     * sends one result code first: 7 (no info), 12 (no remote info), 9 (already updated), 8 (patch
     * file missing), 13, 14, 15, 16, 18 or 19 (diff prerequisites), 10 (local version changed) or
     * 17 (blacklist).
     */
    private boolean patchComponent(ProcessResult result) {
        CompDownloadInfo compDownloadInfo = result.downloadInfo;
        if (compDownloadInfo == null) {
            notifyResult(ProcessResult.createBasic(7, "compDownloadInfo is null."));
            return false;
        }
        if (compDownloadInfo.remoteInfo == null) {
            notifyResult(ProcessResult.createInfoOnly(12, "compDownloadInfo remote is null", result.downloadInfo));
            return false;
        }
        // Code 0 "patch start." goes out before any check, so listeners see a start even when a
        // later check aborts.
        notifyResult(ProcessResult.createInfoState(0, "patch start.", result.downloadInfo));
        // 增量升级前先判断组件是否已被其他进程更新到目标版本
        LocalComponentInfo localComponent = compManager.getLocalComponent(compDownloadInfo.remoteInfo.componentId);
        // The stored version is compared with the remote target version. If they match, the
        // download record named by the snapshot is removed and the method reports code 9 and
        // returns true without touching files.
        if (localComponent != null && TextUtils.equals(localComponent.getCompVersion(), result.downloadInfo.remoteInfo.version)) {
            Logger.i("Vita.VitaPatcherImpl", "moveCompBack fail but update by other process");
            IrisDownloadService.getInstance().removeInfoById(result.snapshot.name);
            notifyResult(ProcessResult.createInfoOnly(9, "Component has been updated", result.downloadInfo));
            return true;
        }
        Logger.i("Vita.VitaPatcherImpl", "download succeed and sign is verified: %s", compDownloadInfo.remoteInfo.componentId);

        // The downloaded file at snapshot.path must be present before any diff work. If it is
        // missing, the method reports error 14 upstream and code 8 to listeners.
        if (!VitaInnerUtils.isFileValid(result.snapshot.path)) {
            Logger.e("Vita.VitaPatcherImpl", "[Stop Patch] PatchFile not found for %s", compDownloadInfo.remoteInfo.componentId);
            VitaInnerUtils.reportDownloadError(14, "patchFile not found for new", compDownloadInfo, result.snapshot.checksum);
            notifyResult(ProcessResult.createInfoOnly(8, "PatchFile not found", result.downloadInfo));
            return false;
        }

        //如果为增量补丁，则校验本地manifest.xml是否存在和增量目录是否发生变化
        if (VitaInnerUtils.isDiffPatch(compDownloadInfo, result.snapshot.checksum)) {
            // 1. check: old local info and manifest file exist
            if (NewDirCompUtils.isNewDirComp(compDownloadInfo.remoteInfo.componentId)) {
                // For new-dir components, dirName is rewritten to "<componentId>/<version>". For
                // example, "a.b" at version "3" becomes "a.b/3" with a '/' separator. doPatch and
                // reportPatchFailure later read this changed value.
                compDownloadInfo.remoteInfo.dirName = compDownloadInfo.remoteInfo.componentId + File.separator + compDownloadInfo.remoteInfo.version;
                // The old manifest is looked up under the dirName of the stored module info, not
                // under the new dirName just built, because the diff applies against the files
                // that are already installed.
                LocalComponentInfo moduleInfo = VitaContext.getModuleProvider().getFileStore().getComponent(compDownloadInfo.remoteInfo.componentId);
                // If no stored info exists, code 13 is reported through copyOf, which carries over
                // the result's data. No files are removed on this path.
                if (moduleInfo == null) {
                    Logger.w("Vita.VitaPatcherImpl", "old local info is null, retry download, compId:%s", compDownloadInfo.remoteInfo.componentId);
                    notifyResult(ProcessResult.copyOf(13, "old local info is null", result));
                    return false;
                }
                String utilsDirName = moduleInfo.dirName;
                File manifestFile = compManager.getManifestFile(utilsDirName, compDownloadInfo.remoteInfo.componentId);
                // A diff cannot apply without the old manifest. The component's files are removed,
                // error 21 is reported upstream, and listeners get code 14.
                if (!NullSafeOps.safeFileExists(manifestFile)) {
                    Logger.i("Vita.VitaPatcherImpl", "[Stop Patch] old comp manifest not found, directly retry! %s", compDownloadInfo.remoteInfo.componentId);
                    VitaInnerUtils.reportDownloadError(21, "manifest not found", compDownloadInfo, result.snapshot.checksum);
                    compManager.removeCompFiles(compDownloadInfo.remoteInfo.componentId);
                    notifyResult(ProcessResult.copyOf(14, "manifest not found", result));
                    return false;
                }
            } else {
                // 1. check: componentDir not modify
                String sourcePath = compManager.getLocalComponentAbsPath(compDownloadInfo.remoteInfo.componentId, compDownloadInfo.remoteInfo.dirName);
                String localPath = compManager.getComponentDirPath(compDownloadInfo.remoteInfo.componentId);
                // An empty absolute path for the recorded dirName stops the patch with code 15.
                // The files are kept.
                if (TextUtils.isEmpty(sourcePath)) {
                    Logger.e("Vita.VitaPatcherImpl", "[Stop Patch] sourcePath shouldn't be null. dirName: %s; componentKey: %s", compDownloadInfo.remoteInfo.dirName, compDownloadInfo.remoteInfo.componentId);
                    notifyResult(ProcessResult.copyOf(15, "sourcePath shouldn't be null", result));
                    return false;
                }
                // If the path derived from the recorded dirName differs from the current component
                // directory, the installed files are not the ones the diff was built for. A
                // DIR_MODIFY event is reported and listeners get code 16.
                if (!Objects.equals(sourcePath, localPath)) {
                    Logger.w("Vita.VitaPatcherImpl", "comp %s dir change, retry download source: %s localPath: %s", compDownloadInfo.remoteInfo.componentId, sourcePath, localPath);
                    ComponentReporter.reportUpdateStatus(PatchEvent.DIR_MODIFY, compDownloadInfo);
                    notifyResult(ProcessResult.copyOf(16, "the source path and local path are not equal. ", result));
                    return false;
                }

                // 2. check: manifest file exists
                File manifestFile = compManager.getManifestFile(compDownloadInfo.remoteInfo.dirName, compDownloadInfo.remoteInfo.componentId);
                // Same handling as the new-dir branch: the files are removed, error 21 is reported
                // and listeners get code 14.
                if (!NullSafeOps.safeFileExists(manifestFile)) {
                    Logger.i("Vita.VitaPatcherImpl", "[Stop Patch] Manifest not found, directly retry! %s", compDownloadInfo.remoteInfo.componentId);
                    VitaInnerUtils.reportDownloadError(21, "manifest not found", compDownloadInfo, result.snapshot.checksum);
                    compManager.removeCompFiles(compDownloadInfo.remoteInfo.componentId);
                    notifyResult(ProcessResult.copyOf(14, "manifest not found", result));
                    return false;
                }
            }
            // 3. prepare file separate patching when needed
            if (VitaContext.getSeparatePatchManager().isFileSeparatePatchCompId(compDownloadInfo.remoteInfo.componentId)) {
                // Preparation runs only when stored info exists, separate patching is not already
                // marked, and the info has no absolute files dir. Its duration in milliseconds is
                // reported on both success and failure.
                LocalComponentInfo compInfo = compManager.getLocalComponent(compDownloadInfo.remoteInfo.componentId);
                if (compInfo != null && !compInfo.isFileSeparatePatching) {
                    if (TextUtils.isEmpty(compInfo.getAbsFilesDir())) {
                        long fileSeparatePrepareStartTime = System.currentTimeMillis();
                        Pair<Boolean, String> pair = compManager.prepareSeparatePatch(compDownloadInfo.remoteInfo.componentId, compInfo);
                        long fileSeparatePrepareEndTime = System.currentTimeMillis();
                        long fileSeparatePrepareTime = fileSeparatePrepareEndTime - fileSeparatePrepareStartTime;
                        // If preparation fails, the component's files are removed and listeners
                        // get code 18. If it succeeds, the flow continues to the move-back step.
                        if (!UnboxGuard.safeBooleanValue(pair.first)) {
                            Logger.e("Vita.VitaPatcherImpl", "[Stop Patch] fileSeparatePatchPrepare failed! %s", compDownloadInfo.remoteInfo.componentId);
                            ComponentReporter.reportFilePatch(PatchEvent.FILE_SEPA_PREPARE_FAILURE, compDownloadInfo.remoteInfo.componentId, "", pair.second, fileSeparatePrepareTime);
                            compManager.removeCompFiles(compDownloadInfo.remoteInfo.componentId);
                            notifyResult(ProcessResult.copyOf(18, "separate file prepare failed.", result));
                            return false;
                        } else {
                            ComponentReporter.reportFilePatch(PatchEvent.FILE_SEPA_PREPARE_SUCCESS, compDownloadInfo.remoteInfo.componentId, "", pair.second, fileSeparatePrepareTime);
                            Logger.i("Vita.VitaPatcherImpl", "fileSeparatePatchPrepare success, compId is %s", compDownloadInfo.remoteInfo.componentId);
                        }
                    }
                }
            }

            // The stored info is read again after the preparation step, which may have changed it.
            // Move-back runs only for a component that has a non-empty absolute files dir.
            LocalComponentInfo compInfo = compManager.getLocalComponent(compDownloadInfo.remoteInfo.componentId);
            if (compInfo != null && !TextUtils.isEmpty(compInfo.getAbsFilesDir())) {
                // The flag defaults to false. Within this block, localVersion is the version
                // recorded when the download began, targetVersion is the remote version, and
                // remoteVersion is the version read from the store just now.
                boolean fixDiffMultiProcessMoveBackBug = AbTest.isTrue("vita_fix_so_diff_multi_process_move_back_6980", false);
                String localVersion = compDownloadInfo.localVersion;
                String targetVersion = compDownloadInfo.remoteInfo.version;
                String remoteVersion = compInfo.getCompVersion();
                // With the flag off, move-back always runs. With it on, move-back runs only while
                // the stored version still equals the recorded one. For example, recorded "1" and
                // stored "1" leads to move-back. Stored "2" with target "2" goes to moveCompBack,
                // which reports code 9. Stored "2" with target "3" goes there too and reports code
                // 10.
                if (!fixDiffMultiProcessMoveBackBug || TextUtils.equals(remoteVersion, localVersion)) {
                    //如果本地版本和当前发起下载时记录到的本地版本号保持一致，则进行文件备份迁移逻辑
                    long moveCompBackStartTime = System.currentTimeMillis();
                    // The move is done by the component manager that the file source returns for
                    // this id. It is timed so the result can be reported with MoveCompBackEvent.
                    Pair<Boolean, String> pair = VitaContext.getModuleProvider().getFileSource().getComponentManager(compDownloadInfo.remoteInfo.componentId).moveCompBack(compDownloadInfo.remoteInfo.componentId, compInfo);
                    long moveCompBackEndTime = System.currentTimeMillis();
                    long moveCompBackTime = moveCompBackEndTime - moveCompBackStartTime;
                    if (!UnboxGuard.safeBooleanValue(pair.first)) {
                        Logger.e("Vita.VitaPatcherImpl", "[Stop Patch] moveCompBack failed! %s ,reason: %s", compDownloadInfo.remoteInfo.componentId, pair.second);
                        ComponentReporter.reportMovePatch(MoveCompBackEvent.MOVE_COMP_BACK_FAILURE, compDownloadInfo.remoteInfo.componentId, "", pair.second, moveCompBackTime);
                        // Only the exact reason "local comp version change" triggers a fresh read
                        // of the store. If another process has reached the target version, the
                        // method acts as the early check does: it removes the download record,
                        // reports code 9 and returns true.
                        if (TextUtils.equals("local comp version change", pair.second)) {
                            LocalComponentInfo localComponent2 = compManager.getLocalComponent(compDownloadInfo.remoteInfo.componentId);
                            if (localComponent2 != null && TextUtils.equals(localComponent2.getCompVersion(), targetVersion)) {
                                Logger.i("Vita.VitaPatcherImpl", "moveCompBack fail but update by other process");
                                IrisDownloadService.getInstance().removeInfoById(result.snapshot.name);
                                notifyResult(ProcessResult.createInfoOnly(9, "Component has been updated", result.downloadInfo));
                                return true;
                            }
                        }
                        // Any other move-back failure runs the cleanup that the config switch
                        // allows, then reports code 19.
                        removeCompInfoOnMoveBackFail(compDownloadInfo, fixDiffMultiProcessMoveBackBug, localVersion, pair);
                        notifyResult(ProcessResult.copyOf(19, "move component failed.", result));
                        return false;
                    } else {
                        ComponentReporter.reportMovePatch(MoveCompBackEvent.MOVE_COMP_BACK_SUCCESS, compDownloadInfo.remoteInfo.componentId, "", pair.second, moveCompBackTime);
                        Logger.i("Vita.VitaPatcherImpl", "moveCompBack success, compId is %s", compDownloadInfo.remoteInfo.componentId);
                    }
                } else {
                    //如果本地版本和当前发起下载时记录到的本地版本号不一致，则直接更新
                    return moveCompBack(result.snapshot.name, compDownloadInfo, localVersion, targetVersion, remoteVersion);
                }

            }
        }

        //存在于黑名单中的业务，禁止进行P包更新
        if (VitaContext.getVitaManager().getAllCompIds().contains(compDownloadInfo.remoteInfo.componentId)) {
            // This check runs after any move-back, so a blacklisted diff component may already
            // have had its files moved back when it stops here with code 17.
            Logger.i("Vita.VitaPatcherImpl", "[Stop Patch] Blacklist component: %s won't do Patch", compDownloadInfo.remoteInfo.componentId);
            notifyResult(ProcessResult.createInfoOnly(17, "is hit black list", result.downloadInfo));
            return false;
        }

        // The patch type is derived from the download URL held in downloadingMeta.first, which is
        // the same value doPatch uses to choose the archive format.
        Logger.i("Vita.VitaPatcherImpl", "[Start patch] %s; [Patch type] %s; [Security Level] %s",
                compDownloadInfo.remoteInfo.componentId, VitaInnerUtils.getPatchType(compDownloadInfo, compDownloadInfo.downloadingMeta.first), compDownloadInfo.remoteInfo.securityLevel);

        // The file-ready notice is sent only when the manager is VitaManagerImpl. Any other
        // implementation gets no notice before doPatch.
        if (VitaContext.getVitaManager() instanceof VitaManagerImpl) {
            VitaManagerImpl vitaManagerImpl = (VitaManagerImpl) VitaContext.getVitaManager();
            vitaManagerImpl.notifyCompFileReady(compDownloadInfo.remoteInfo.componentId, compDownloadInfo.localVersion, compDownloadInfo.remoteInfo.version);
        }

        return doPatch(result);
    }

    /**
     * Returns true only after a patcher success and the success reporting. On a false patcher
     * result this method sends no result itself; code 20 comes only from onPatchFailed. A null
     * download info or component id goes to the error reporter, and listeners get nothing.
     */
    private boolean doPatch(ProcessResult result) {
        final CompDownloadInfo compDownloadInfo = result.downloadInfo;
        if (compDownloadInfo == null || result.compId == null) {
            VitaContext.getErrorReporter().onUnexpected("comp id is null");
            return false;
        }
        // The zip-diff support flag is set from the AB check on every attempt, before the
        // START_PATCH report, so that report and any later failure report carry the current value.
        compDownloadInfo.isSupportZipDiff = ABUtils.isSupportZipDiff();
        ComponentReporter.reportUpdateStatus(PatchEvent.START_PATCH, compDownloadInfo);
        if (VitaCipher.isCipherEnabled(compDownloadInfo.remoteInfo.securityLevel)) {
            ComponentReporter.reportUpdateStatus(PatchEvent.START_DECRYPT, compDownloadInfo);
        }

        // The listener keeps its own timestamps. patchTime is the time from onPatchStart to
        // onPatchApplied, and patchUpgradeTime is the time from onPatchApplied to onPatchSuccess.
        // For example, timestamps of 1000, 1400 and 1550 ms give 400 and 150.
        PatchProcess.Listener listener = new PatchProcess.Listener() {

            long patchStartTime;
            long patchSuccessTime;

            @Override
            public void onPatchStart(PatchApplier applier) {
                // The applier callback stores the decrypt and decompress times in the download
                // info, where later status reports can read them.
                applier.setListener(new PatchCallback() {
                    @Override
                    public void onPatchStarted(final long decryptTime) {
                        compDownloadInfo.decryptTime = decryptTime;
                    }

                    @Override
                    public void onPatchFinished(final long decompressTime) {
                        compDownloadInfo.decompressTime = decompressTime;
                    }
                });
                patchStartTime = System.currentTimeMillis();
                ComponentReporter.reportUpdateStatus(PatchEvent.PATCH_TO_EXTRA_DIR_START, compDownloadInfo);
            }

            @Override
            public void onPatchApplied() {
                patchSuccessTime = System.currentTimeMillis();
                compDownloadInfo.patchTime = (patchSuccessTime - patchStartTime);
                Logger.i("Vita.VitaPatcherImpl", "compId is %s, patch time is %s", compDownloadInfo.remoteInfo.componentId, compDownloadInfo.patchTime);
                ComponentReporter.reportUpdateStatus(PatchEvent.PATCH_TO_EXTRA_DIR_SUCCESS, compDownloadInfo);
            }

            @Override
            public void onPatchSuccess() {
                long patchSucTime = System.currentTimeMillis();
                compDownloadInfo.patchUpgradeTime = (patchSucTime - patchSuccessTime);
                Logger.i("Vita.VitaPatcherImpl", "compId is %s, patch upgrade time is %s", compDownloadInfo.remoteInfo.componentId, compDownloadInfo.patchUpgradeTime);
                ComponentReporter.reportUpdateStatus(PatchEvent.PATCH_UPGRADE_SUCCESS, compDownloadInfo);
                // The dirname here is built as "<componentId>/<version>", the same value doPatch
                // set on remoteInfo before upgrading into the pool.
                if (NewDirCompUtils.isNewDirComp(compDownloadInfo.remoteInfo.componentId)) {
                    String dirname = compDownloadInfo.remoteInfo.componentId + File.separator + compDownloadInfo.remoteInfo.version;
                    Logger.i("Vita.VitaPatcherImpl", "patch success, clean redundancy files in new dir according to manifest file, dir is %s", dirname);
                    compManager.saveManifestFiles(compDownloadInfo.remoteInfo.componentId, dirname);
                }
            }

            @Override
            public void onPatchFailed(Exception ex) {
                // A failure is reported upstream only when shouldRetryPatch allows it. A
                // storage-error failure then records its key so the same component, version and
                // message is not reported again. A disk-full message also starts the cleaner. Code
                // 20 with the exception message is sent in every case.
                if (compDownloadInfo != null && compDownloadInfo.remoteInfo != null && shouldRetryPatch(ex, compDownloadInfo.remoteInfo.componentId, compDownloadInfo.remoteInfo.version)) {
                    reportPatchFailure(ex, compDownloadInfo, result.snapshot.checksum, false);
                    if (VitaInnerUtils.isStorageError(NullSafeOps.safeExceptionMessage(ex))) {
                        failedPatchKeys.add(buildFailureKey(ex, compDownloadInfo.remoteInfo.componentId, compDownloadInfo.remoteInfo.version));
                    }
                    if (VitaInnerUtils.isDiskFullError(NullSafeOps.safeExceptionMessage(ex))) {
                        Logger.i("Vita.VitaPatcherImpl", "on patch fail because of low storage, invoke clean");
                        VitaContext.getModuleProvider().getCleaner().start(null);
                    }
                }
                notifyResult(ProcessResult.copyOf(20,
                        "error occurs in component patch manager. \n" + NullSafeOps.safeExceptionMessage(ex), result));
            }

        };


        // set archive format by download url
        if (brotliSupported && compDownloadInfo.downloadingMeta.first != null
                && compDownloadInfo.downloadingMeta.first.endsWith(".br")) {
            // br format
            compDownloadInfo.remoteInfo.extraInfo = "br";
        } else if (compDownloadInfo.downloadingMeta.first != null
                && compDownloadInfo.downloadingMeta.first.endsWith(".7z")) {
            // 7z format
            compDownloadInfo.remoteInfo.extraInfo = "7z";
        } else if (compDownloadInfo.downloadingMeta.first != null
                && compDownloadInfo.downloadingMeta.first.endsWith(".zip")) {
            // zip format
            compDownloadInfo.remoteInfo.extraInfo = "zip";
        } else {
            // The URL suffix is checked in the order ".br", ".7z", ".zip". ".br" counts only when
            // Brotli is loaded. A null URL, another suffix, or ".br" without Brotli reports error
            // 10 upstream and code 21 to listeners.
            String err = SafeCalls.formatSafely("wrong component format: neither br, 7z nor zip. Url is: %s",
                    compDownloadInfo.downloadingMeta.first);
            Logger.e("Vita.VitaPatcherImpl", err);
            VitaInnerUtils.reportDownloadError(10, err, compDownloadInfo, result.snapshot.checksum);
            notifyResult(ProcessResult.copyOf(21, "wrong component format.", result));
            return false;
        }

        boolean result2;
        // New-dir components are upgraded into the upgrading pool, with the diff flag checked
        // again here. Other components are patched in place. dirName is set again here so it holds
        // "<id>/<version>" even when patchComponent skipped the diff branch.
        if (NewDirCompUtils.isNewDirComp(compDownloadInfo.remoteInfo.componentId)) {
            boolean isDiffPatch = VitaInnerUtils.isDiffPatch(compDownloadInfo, result.snapshot.checksum);
            compDownloadInfo.remoteInfo.dirName = compDownloadInfo.remoteInfo.componentId + File.separator + compDownloadInfo.remoteInfo.version;
            result2 = VitaContext.getLoadTracker().getComponentPatcher(compDownloadInfo.remoteInfo.componentId).upgradeToUpgradingPool(result.snapshot.path, isDiffPatch, compDownloadInfo.remoteInfo, listener);
        } else {
            result2 = VitaContext.getLoadTracker().getComponentPatcher(compDownloadInfo.remoteInfo.componentId).patchComponent(result.snapshot.path, compDownloadInfo.remoteInfo, listener);
        }
        Logger.i("Vita.VitaPatcherImpl", "[Patch result] %s, compId is %s ", result2, compDownloadInfo.remoteInfo.componentId);

        // The download record and trash cleanup run whether the patcher returned true or false, so
        // a failed package is not kept for another attempt here.
        IrisDownloadService.getInstance().removeInfoById(result.snapshot.name);

        VitaContext.getFileManager().cleanTrashAsync();

        // On success, the decrypt success report (for cipher levels), the patch success report,
        // the index rebuild, the resource-visit update and postCompUpdated all run before
        // listeners get code 0.
        if (result2) {
            if (VitaCipher.isCipherEnabled(compDownloadInfo.remoteInfo.securityLevel)) {
                ComponentReporter.reportUpdateStatus(PatchEvent.DECRYPT_SUCCESS, compDownloadInfo);
            }
            ComponentReporter.reportUpdateStatus(PatchEvent.PATCH_SUCCESS, compDownloadInfo);

            // The index is rebuilt from the info stored after the patch, so it uses the new
            // dirName and version. It is skipped when the store has no info for the id.
            LocalComponentInfo localComponent = VitaContext.getModuleProvider().getFileStore().getComponent(compDownloadInfo.remoteInfo.componentId);
            if (localComponent != null) {
                CompIndexHelper.getInstance().upgradeCreateIndex(localComponent.dirName, localComponent.uniqueName, localComponent.version);
            }
            CompResourceVisitHelper.getInstance().updateCompId(compDownloadInfo.remoteInfo.componentId);

            String compId = compDownloadInfo.remoteInfo.componentId;
            if (VitaContext.getVitaManager() instanceof VitaManagerImpl) {
                VitaManagerImpl vitaManagerImpl = (VitaManagerImpl) VitaContext.getVitaManager();
                vitaManagerImpl.postCompUpdated(compId);
            }
            notifyResult(ProcessResult.createInfoOnly(0, "patch success.", compDownloadInfo));
            return true;
        } else {
            Logger.i("Vita.VitaPatcherImpl", "patch not success, compId is %s", compDownloadInfo.remoteInfo.componentId);
            return false;
        }
    }

    /**
     * Removes the stored info of the component when it still has the given version.
     */
    private static void removeLocalVersion(String compId, String version) {
        VitaContext.getModuleProvider().getFileStore().findComponent(compId, version);
    }

    /**
     * taskId is the snapshot name used as the download record id. remoteVersion is the version
     * read from the store, and localVersion is the version recorded when the download began.
     */
    private boolean moveCompBack(String taskId, CompDownloadInfo compDownloadInfo, String localVersion, String targetVersion, String remoteVersion) {
        Logger.i("Vita.VitaPatcherImpl", "[Stop Patch] before moveCompBack local version not match. comp:%s; realLocalVersion: %s; targetVersion: %s; remoteVersion: %s",
                compDownloadInfo.remoteInfo.componentId, remoteVersion, localVersion, targetVersion);
        // If another process has already installed the target version, the download task is
        // removed and the result counts as success. Otherwise the stored info of the version seen
        // when the download began is removed, and the patch is abandoned with code 10.
        if (TextUtils.equals(remoteVersion, targetVersion)) {
            IrisDownloadService.getInstance().removeInfoById(taskId);
            notifyResult(ProcessResult.createInfoOnly(9, "Component has been updated", compDownloadInfo));
            return true;
        } else {
            removeLocalVersion(compDownloadInfo.remoteInfo.componentId, localVersion);
            notifyResult(ProcessResult.createInfoOnly(10, "Local version has changed.", compDownloadInfo));
            return false;
        }
    }

    private void removeCompInfoOnMoveBackFail(CompDownloadInfo compDownloadInfo, boolean fixDiffMultiProcessMoveBackBug,
                                              String localVersion, Pair<Boolean, String> pair) {
        // The switch default is "0", which means remove. With "2" and the reason "try lock fail
        // when move comp back", the info is kept. Any value other than "0" or "2", such as "1",
        // always keeps it.
        boolean removeCompInfo = true;
        String removeCompInfoSwitch = VitaContext.getConfigCenter().getString("vita_remove_comp_info_when_move_back_fail_7030", "0");
        if (TextUtils.equals("0", removeCompInfoSwitch)) {
            //默认开关，需要移除compInfo数据
        } else if (TextUtils.equals("2", removeCompInfoSwitch)) {
            //开关2，当move失败原因不为 try lock fail when move comp back时移除compInfo
            removeCompInfo = !TextUtils.equals("try lock fail when move comp back", pair.second);
            if (!removeCompInfo) {
                Logger.i("Vita.VitaPatcherImpl", "moveCompBack fail skip  removeCompInfo by try lock fail");
            }
        } else {
            //非0和2的开关，不移除compInfo数据
            removeCompInfo = false;
            Logger.i("Vita.VitaPatcherImpl", "moveCompBack fail skip removeCompInfo");
        }

        // With the AB flag on, only the stored info of that version is removed (the files stay).
        // With it off, the component's files and info are removed.
        if (removeCompInfo) {
            if (fixDiffMultiProcessMoveBackBug) {
                removeLocalVersion(compDownloadInfo.remoteInfo.componentId, localVersion);
            } else {
                compManager.removeCompFiles(compDownloadInfo.remoteInfo.componentId);
            }
        }
    }

    /**
     * PATCH_FAILURE, and DECRYPT_FAILURE for a PatchException, are sent only for errors that are
     * not storage errors. The detailed report with code 7 is sent for every failure, and a
     * PatchException also sends code 23 with the cipher fields. The only caller passes the
     * snapshot checksum as packageName and false as lockMissing.
     */
    private void reportPatchFailure(Exception ex, CompDownloadInfo compDownloadInfo, String packageName, boolean lockMissing) {
        if (!VitaInnerUtils.isStorageError(NullSafeOps.safeExceptionMessage(ex))) {
            if (ex instanceof PatchException) {
                ComponentReporter.reportUpdateStatus(PatchEvent.DECRYPT_FAILURE, compDownloadInfo);
            }
            ComponentReporter.reportUpdateStatus(PatchEvent.PATCH_FAILURE, compDownloadInfo);
        }
        // report extra info
        long curFileSize = -1L;
        String fileName = "";
        StringMapBuilder builder = StringMapBuilder.create();
        if (ex instanceof ZipReadException) {
            ZipReadException readException = (ZipReadException) ex;
            fileName = readException.entryName;
            curFileSize = readException.offset;
        } else if (ex instanceof ZipVerifyException) {
            ZipVerifyException zipVerifyException = (ZipVerifyException) ex;
            fileName = zipVerifyException.fileName;
            curFileSize = zipVerifyException.fileSize;
            builder.put("zip_patch_resultCode", "" + zipVerifyException.errorCode);
            builder.put("is_zip_patch_available", "" + zipVerifyException.isRetryable);
            Logger.e("Vita.VitaPatcherImpl", "[Patch Fail] apk diff info code: %d; isSupportZipPatch: %b; isZipPatchAvailable: %b",
                    zipVerifyException.errorCode, zipVerifyException.isFatal, zipVerifyException.isRetryable);
        }

        Logger.e("Vita.VitaPatcherImpl", "[Patch Fail] compName: %s; error: %s; curPatchingFile: %s; curFileSize: %d",
                compDownloadInfo.remoteInfo.componentId, NullSafeOps.safeExceptionMessage(ex), fileName, curFileSize);
        // The free data space is turned into a human-readable size with the application context
        // before it is added to the report.
        long availableSize = VitaUtils.getAvailableDataSize();
        String availableSizeStr = Formatter.formatFileSize(PddActivityThread.currentApplication().getApplicationContext(), availableSize);
        boolean manifestExists = false;
        File manifest = null;
        // The manifest counts as present only when dirName is set and the file exists with a
        // non-zero length. Otherwise the report says false.
        if (compDownloadInfo.remoteInfo.dirName != null) {
            manifest = compManager.getManifestFile(compDownloadInfo.remoteInfo.dirName, compDownloadInfo.remoteInfo.componentId);
            manifestExists = (manifest != null && NullSafeOps.safeFileExists(manifest) && manifest.length() > 0);
        }
        if (!TextUtils.isEmpty(compDownloadInfo.zipDiffFiles)) {
            builder.put("zip_diff_files", compDownloadInfo.zipDiffFiles);
        }
        Map<String, String> params = builder.put("available_space", availableSizeStr).put("patching_file_name", fileName)
                .put("patching_old_file_size", String.valueOf(curFileSize)).put("lock_file_existed", String.valueOf(lockMissing))
                .put("manifest_exists", String.valueOf(manifestExists)).put("secure_level", String.valueOf(compDownloadInfo.remoteInfo.securityLevel))
                .put("secure_key", String.valueOf(compDownloadInfo.remoteInfo.securityKey))
                .put("secure_version", String.valueOf(VitaContext.getCipher().getCipherVersion()))
                .put("is_support_zip_patch", String.valueOf(compDownloadInfo.isSupportZipDiff))
                .put("is_zip_diff_package", String.valueOf(compDownloadInfo.isZipDiffPackage)).getParams();

        VitaInnerUtils.reportDownloadErrorWithExtras(7, NullSafeOps.safeExceptionMessage(ex), compDownloadInfo, packageName, params);
        if (ex instanceof PatchException) {
            Map<String, String> cipherErrorParams = StringMapBuilder.create()
                    .put("secureLevel", String.valueOf(compDownloadInfo.remoteInfo.securityLevel))
                    .put("secureKey", String.valueOf(compDownloadInfo.remoteInfo.securityKey))
                    .put("secureVersion", String.valueOf(VitaContext.getCipher().getCipherVersion())).getParams();
            VitaInnerUtils.reportDownloadErrorWithExtras(23, NullSafeOps.safeExceptionMessage(ex), compDownloadInfo, packageName, cipherErrorParams);
        }
    }

    // storage errors are only reported once per component version and message
    private boolean shouldRetryPatch(Exception ex, String compId, String version) {
        // Only storage errors are ever blocked. Every other exception returns true, so it is
        // reported each time it happens.
        if (VitaInnerUtils.isStorageError(NullSafeOps.safeExceptionMessage(ex))) {
            String key = buildFailureKey(ex, compId, version);
            return !failedPatchKeys.contains(key);
        }
        return true;
    }

    /**
     * The parts are joined with no separator. For example, id "c", version "12" and message "m"
     * give "c12m", the same key as id "c1", version "2" and message "m".
     */
    private String buildFailureKey(Exception ex, String compId, String version) {
        return compId + version + NullSafeOps.safeExceptionMessage(ex);
    }

    @Override
    public void onProcessResult(ProcessResult result) {
        execute(result);
    }

    private void notifyResult(ProcessResult result) {
        // A copy of the list is walked so a listener can register during onResult without
        // disturbing the loop, and null entries are skipped. Listeners are called on the thread
        // that produced the result, which is the executor thread for everything except the code-7
        // answer in execute.
        Iterator iterator = NullSafeOps.safeListIterator(new ArrayList<>(listeners));
        while (iterator.hasNext()) {
            ResultListener listener = (ResultListener) iterator.next();
            if(listener == null) {
                continue;
            }

            listener.onResult(result);
        }
    }

    @Override
    public boolean isHandled(ResultListener listener) {
        return listeners.add(listener);
    }

    /**
     * Runs on the executor thread. deleteComponent is called with the id before patching starts.
     * reset runs in finally even if patchComponent throws; the exception is not caught here and
     * reaches the executor. patchResult is only logged.
     */
    private void runPatch(CompDownloadInfo compDownloadInfo, ProcessResult result) {
        Logger.i("Vita.VitaPatcherImpl", "execute:run2 compId:%s, downloadImmediately:%b, downloadPriority:%d, startTime: %d, currentTime:%d, costTime:%d, backgroundDownload: %b",
                compDownloadInfo.remoteInfo.componentId, compDownloadInfo.downloadImmediately,
                compDownloadInfo.downloadPriority, result.resultTime, System.currentTimeMillis(), System.currentTimeMillis() - result.resultTime, compDownloadInfo.remoteInfo.backgroundDownload);

        VitaInnerUtils.deleteComponent(compDownloadInfo.remoteInfo.componentId);

        boolean patchResult = false;
        try {
            patchResult = patchComponent(result);

            Logger.i("Vita.VitaPatcherImpl", "End process downloaded file: %s in Thread: %d, result is %s.",
                    compDownloadInfo.remoteInfo.componentId, Thread.currentThread().getId(), patchResult);
        } finally {
            VitaInnerUtils.reset();
        }
    }
}
