/*
 * Coordinates the download and patch stages for component updates. updateDownloadInfos records
 * each batch as in progress in the key-value store, reports blocked versions, and passes the rest
 * to patchHandler. Results return through two callbacks wired in the constructor:
 * handleDownloadResult receives them from patchHandler and handlePatchResult from downloadHandler.
 * These callbacks notify registered listeners, then either pass a stage-3 result on to
 * downloadHandler, resubmit a retryable result to patchHandler, or report a final outcome to the
 * Vita manager. In-progress state is kept as one string set per component under keys prefixed
 * vita_downloading_components_, and the component directory is cleaned once a patch empties that
 * set.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.inner.result.ProcessResult;
import com.valdanor.pinduoduo.arch.vita.listener.DownloadListener2;
import com.valdanor.pinduoduo.arch.vita.listener.PatchListener;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.patch.ComponentCallback;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xmg.mobilebase.brotli.BrotliSupport;

public final class ComponentDownloadPatcherImpl implements ComponentCallback {

    /**
     * Listeners are appended by onComponentLoaded and onComponentError and never removed here. The
     * notify methods iterate over a copy, so a listener added during a callback does not disturb
     * the running loop.
     */
    private final List<DownloadListener2> downloadListeners = new ArrayList<>();
    private final List<PatchListener> patchListeners = new ArrayList<>();
    /**
     * The pairing is crossed: downloadHandler is a VitaPatcherImpl and reports into
     * handlePatchResult, while patchHandler is a VitaDownloaderImpl and reports into
     * handleDownloadResult.
     */
    private final DownloadResultHandler downloadHandler = new VitaPatcherImpl();
    private final PatchExecutor patchHandler = new VitaDownloaderImpl();
    /**
     * Taken from VitaContext at construction, so the context must already supply a file manager
     * when this object is built.
     */
    private final ComponentManager2 downloadManager = VitaContext.getFileManager();
    private final ExtendedPreferences prefs = downloadManager.getKvStore();
    /**
     * Read once at construction and passed to every acquireNextDownloadUrl call below.
     */
    private final boolean brotliSupported = BrotliSupport.isLoaded();
    /**
     * Patch-result error codes that call handlePatchInfo again instead of reporting. Only contains
     * is used, so the order of the codes has no effect.
     */
    private final List<Integer> patchRetryCodes;

    public ComponentDownloadPatcherImpl() {
        downloadHandler.isHandled(this::handlePatchResult);
        patchHandler.handleRemoteInfo(this::handleDownloadResult);
        patchRetryCodes = Arrays.asList(13, 14, 16, 18, 19, 10, 20, 21);
    }

    /**
     * True when the stored set is absent or empty; the empty default set covers the absent case.
     */
    private boolean hasNoDownloading(String componentId) {
        Set<String> downloadingSet = prefs.getStringSet("vita_downloading_components_" + componentId, new HashSet<>());
        return downloadingSet.isEmpty();
    }

    /**
     * processType 1 notifies and stops. Otherwise errorCode 0 notifies a cancel, and codes 1 or 11
     * notify an error only when the snapshot is not retryable and no next URL is left. After that,
     * processType 3 with errorCode 0 moves on to downloadHandler, and any other code is reported
     * as stage 1. For example, processType 3 with errorCode 0 first fires notifyDownloadCancel and
     * then calls downloadHandler.onProcessResult.
     */
    private void handleDownloadResult(ProcessResult processResult) {
        Logger.i("Vita.ComponentDownloadPatcherImpl",
                "handleDownloadProcessResult#result is %s", processResult);
        if (processResult.processType == 1) {
            notifyDownloadSuccess(processResult.downloadInfo);
            return;
        }
        switch (processResult.errorCode) {
            case 0:
                notifyDownloadCancel(processResult.downloadInfo);
                break;
            case 1:
            case 11:
                // Both conditions must hold: a non-retryable snapshot and an empty first element
                // from acquireNextDownloadUrl. Otherwise listeners hear nothing for this result.
                // For codes 1 and 11, snapshot must be non-null.
                if (!VitaInnerUtils.isRetryableError(processResult.snapshot.resultCode, processResult.snapshot.typeCode)) {
                    if (TextUtils.isEmpty((CharSequence) VitaInnerUtils.acquireNextDownloadUrl(brotliSupported, processResult.downloadInfo).first)) {
                        notifyDownloadError(processResult.downloadInfo, processResult.errorCode);
                    }
                }
                break;
        }

        // Reached for every processType other than 1, after the listener switch. Types other than
        // 3 end here without any report.
        if (processResult.processType == 3) {
            if (processResult.errorCode == 0) {
                downloadHandler.onProcessResult(processResult);
                return;
            }

            reportResult(processResult, 1);
        }
    }

    /**
     * Unlike the cancel and error notifications, this one also requires a non-null remoteInfo. It
     * calls onDownloadStart on each listener.
     */
    private void notifyDownloadSuccess(CompDownloadInfo downloadInfo) {
        if (downloadInfo == null || downloadInfo.remoteInfo == null) {
            return;
        }
        List<DownloadListener2> listenerList = new ArrayList<>(downloadListeners);
        Iterator<DownloadListener2> iterator = NullSafeOps.safeListIterator(listenerList);
        while (iterator.hasNext()) {
            iterator.next().onDownloadStart(downloadInfo.remoteInfo);
        }
    }

    /**
     * Only a null info is filtered out, so listeners may receive a null remoteInfo.
     */
    private void notifyDownloadCancel(CompDownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }
        List<DownloadListener2> listenerList = new ArrayList<>(downloadListeners);
        Iterator<DownloadListener2> iterator = NullSafeOps.safeListIterator(listenerList);
        while (iterator.hasNext()) {
            iterator.next().onDownloadFinish(downloadInfo.remoteInfo);
        }
    }

    /**
     * Uses the same guard as notifyDownloadCancel; errorCode is the result's 1 or 11.
     */
    private void notifyDownloadError(CompDownloadInfo downloadInfo, int errorCode) {
        if (downloadInfo == null) {
            return;
        }
        List<DownloadListener2> listenerList = new ArrayList<>(downloadListeners);
        Iterator<DownloadListener2> iterator = NullSafeOps.safeListIterator(listenerList);
        while (iterator.hasNext()) {
            iterator.next().onDownloadFailure(downloadInfo.remoteInfo, errorCode);
        }
    }

    /**
     * processType 1 notifies success and returns before any record removal or report. Otherwise
     * the VitaDownloaderImpl record for compId is removed and listeners are told according to
     * errorCode. The result is then resubmitted to patchHandler if its code is in patchRetryCodes,
     * or else reported as stage 2. Example: errorCode 20 with no storage error and no next URL
     * fires notifyPatchRetry with 0, then is resubmitted because 20 is a retry code.
     */
    private void handlePatchResult(ProcessResult processResult) {
        Logger.i("Vita.ComponentDownloadPatcherImpl",
                "handlePatchProcessResult#result is %s", processResult);
        if (processResult.processType == 1) {
            notifyPatchSuccess(processResult.downloadInfo);
            return;
        }
        if (patchHandler instanceof VitaDownloaderImpl) {
            ((VitaDownloaderImpl) patchHandler).removeRecord(processResult.compId);
        }
        switch (processResult.errorCode) {
            // Code 0 notifies listeners and then falls into the code 9 branch, so both codes clear
            // the in-progress entry.
            case 0:
                notifyPatchFailure(processResult.downloadInfo);
                // fall through
            case 9:
                clearDownloading(processResult.downloadInfo);
                break;
            case 20:
                if (!VitaInnerUtils.isStorageError(processResult.extraInfo)) {
                    if (TextUtils.isEmpty((CharSequence) VitaInnerUtils.acquireNextDownloadUrl(brotliSupported, processResult.downloadInfo).first)) {
                        notifyPatchRetry(processResult.downloadInfo, 0);
                    }
                }
                break;
        }

        // Retry codes skip reportResult, so the Vita manager hears nothing for this attempt.
        // snapshot must be non-null here for its name.
        if (shouldRetryPatch(processResult)) {
            patchHandler.handlePatchInfo(processResult.snapshot.name, processResult.downloadInfo);
            return;
        }

        reportResult(processResult, 2);
    }

    private boolean shouldRetryPatch(ProcessResult processResult) {
        return patchRetryCodes.contains(processResult.errorCode);
    }

    private void notifyPatchSuccess(CompDownloadInfo downloadInfo) {
        if (downloadInfo == null || downloadInfo.remoteInfo == null) {
            return;
        }
        List<PatchListener> listenerList = new ArrayList<>(patchListeners);
        Iterator<PatchListener> iterator = NullSafeOps.safeListIterator(listenerList);
        while (iterator.hasNext()) {
            iterator.next().onPatchSuccess(downloadInfo.remoteInfo);
        }
    }

    /**
     * Invoked for patch errorCode 0; it calls onDownloadSuccess on every patch listener.
     */
    private void notifyPatchFailure(CompDownloadInfo downloadInfo) {
        if (downloadInfo == null || downloadInfo.remoteInfo == null) {
            return;
        }
        List<PatchListener> listenerList = new ArrayList<>(patchListeners);
        Iterator<PatchListener> iterator = NullSafeOps.safeListIterator(listenerList);
        while (iterator.hasNext()) {
            iterator.next().onDownloadSuccess(downloadInfo.remoteInfo);
        }
    }

    /**
     * Forwards the given errorCode, which its only caller passes as 0.
     */
    private void notifyPatchRetry(CompDownloadInfo downloadInfo, int errorCode) {
        if (downloadInfo == null || downloadInfo.remoteInfo == null) {
            return;
        }
        List<PatchListener> listenerList = new ArrayList<>(patchListeners);
        Iterator<PatchListener> iterator = NullSafeOps.safeListIterator(listenerList);
        while (iterator.hasNext()) {
            iterator.next().onPatchFailure(downloadInfo.remoteInfo, errorCode);
        }
    }

    /**
     * errorStage matters only for code 7: stage 1 leaves it unmapped and unreported, while stage 2
     * reports it as EXCEPTION_PROTECTION. Codes 0 and 9 are the only ones reported as success.
     * Unlisted codes return without any report.
     */
    private void reportResult(ProcessResult processResult, int errorStage) {

        String compId = processResult.compId;
        FetchReporter.FetchResultType fetchResultType = null;
        boolean success = false;
        switch (processResult.errorCode) {
            case 7:
                if (errorStage != 1) {
                    fetchResultType = FetchReporter.FetchResultType.EXCEPTION_PROTECTION;
                }
                break;
            case 12:
            case 15:
            case 22:
            case 23:
            case 24:
                fetchResultType = FetchReporter.FetchResultType.EXCEPTION_PROTECTION;
                break;
            case 25:
                fetchResultType = FetchReporter.FetchResultType.ALL_RETRY_FAIL;
                break;
            case 0:
            case 9:
                fetchResultType = FetchReporter.FetchResultType.SUCCESS;
                success = true;
                break;
            case 8:
                fetchResultType = FetchReporter.FetchResultType.PATCH_FAIL;
                break;
            case 3:
            case 5:
            case 99:
                fetchResultType = FetchReporter.FetchResultType.DOWNLOAD_HANDLE_ERROR;
                break;
            case 2:
                fetchResultType = FetchReporter.FetchResultType.DOWNLOAD_CALLBACK_ERROR;
                break;
            case 17:
                fetchResultType = FetchReporter.FetchResultType.BLACK_LIST;
                break;
            default:
                break;
        }

        // Unmapped codes return before VitaInnerUtils.reset, so a reset happens only together with
        // a report.
        if (fetchResultType == null) {
            return;
        }

        VitaInnerUtils.reset();
        reportToVita(success,
                new FetchReporter.FetchResult(fetchResultType, processResult.extraInfo),
                compId);
    }

    /**
     * The manager from VitaContext must be a VitaManagerImpl, or the cast throws a
     * ClassCastException.
     */
    private void reportToVita(boolean success, FetchReporter.FetchResult fetchResult, String... componentNames) {
        if (componentNames == null) return;
        ((VitaManagerImpl) VitaContext.getVitaManager()).notifyUpdateFinish(success, fetchResult, componentNames);
    }

    /**
     * Groups the batch by componentId and commits one set per component. Because the name added is
     * also the componentId, each stored set holds just that id. If a commit fails, every info
     * whose componentId is in that set is removed from downloadInfos through the iterator, so the
     * caller's later loop does not submit it. In the first loop every entry and its remoteInfo
     * must be non-null.
     */
    private void saveDownloadingComponents(List<CompDownloadInfo> downloadInfos) {
        Map<String, Set<String>> componentsMap = new HashMap<>();
        Iterator<CompDownloadInfo> infoIterator = NullSafeOps.safeListIterator(downloadInfos);
        while (infoIterator.hasNext()) {
            CompDownloadInfo downloadInfo = infoIterator.next();
            String compId = downloadInfo.remoteInfo.componentId;
            String compName = downloadInfo.remoteInfo.componentId;
            Set<String> componentsSet = (Set<String>) NullSafeOps.safeMapGet(componentsMap, compId);
            if (componentsSet == null) {
                componentsSet = new HashSet<>();
            }
            componentsSet.add(compName);
            NullSafeOps.safeMapPut(componentsMap, downloadInfo.remoteInfo.componentId, componentsSet);
        }

        for (Map.Entry<String, Set<String>> entry : componentsMap.entrySet()) {
            boolean committed = prefs.edit()
                    .putStringSet("vita_downloading_components_" + entry.getKey(), entry.getValue())
                    .commit();
            if (committed) {
                continue;
            }
            Set<String> nameSet = entry.getValue();
            if (nameSet == null) {
                continue;
            }
            for (Iterator<CompDownloadInfo> iterator = NullSafeOps.safeListIterator(downloadInfos); iterator.hasNext(); ) {
                CompDownloadInfo info = iterator.next();
                if (info == null) continue;
                if (nameSet.contains(info.remoteInfo.componentId)) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Cleaning the directory needs all three: a non-null componentId, a successful commit of the
     * reduced set, and an empty set when it is read again. remoteInfo must be non-null.
     */
    private void clearDownloading(CompDownloadInfo downloadInfo) {
        String componentId = downloadInfo.remoteInfo.componentId;
        if (componentId != null
                && removeDownloading(componentId, downloadInfo.remoteInfo.componentId)
                && hasNoDownloading(componentId)) {
            downloadManager.cleanComponentDirSync(componentId);
        }
    }

    /**
     * Synchronized so that two concurrent calls on this instance cannot both read the old set and
     * overwrite each other's removal. The stored set is copied before removal, so the set returned
     * by the store is never modified.
     */
    private synchronized boolean removeDownloading(String componentId, String compName) {
        Set<String> downloadingSet = new HashSet<>(prefs.getStringSet("vita_downloading_components_" + componentId, new HashSet<>()));
        downloadingSet.remove(compName);
        return prefs.edit()
                .putStringSet("vita_downloading_components_" + componentId, downloadingSet)
                .commit();
    }

    @Override
    public void updateDownloadInfos(List<CompDownloadInfo> downloadInfos) {
        if (downloadInfos.isEmpty()) {
            return;
        }
        saveDownloadingComponents(downloadInfos);
        Iterator<CompDownloadInfo> iterator = NullSafeOps.safeListIterator(downloadInfos);
        while (iterator.hasNext()) {
            CompDownloadInfo downloadInfo = iterator.next();
            if (downloadInfo == null || downloadInfo.remoteInfo == null) {
                continue;
            }

            String compName = downloadInfo.remoteInfo.componentId;
            // A blocked version is skipped and reported as a version block.
            boolean blockedComp = VitaContext.getVitaManager().isCompBlocked(compName, downloadInfo.remoteInfo.version);
            if (blockedComp) {
                reportToVita(false, new FetchReporter.FetchResult(FetchReporter.FetchResultType.EXCEPTION_PROTECTION,
                        "version block"), compName);
                continue;
            }
            patchHandler.handleDownloadInfo(downloadInfo);
        }
    }

    @Override
    public void onComponentLoaded(DownloadListener2 listener) {
        // Adding the same listener twice makes it receive every event twice.
        downloadListeners.add(listener);
    }

    @Override
    public void onComponentError(PatchListener listener) {
        patchListeners.add(listener);
    }

    @Override
    public DownloadingRegistry getPatchProcess() {
        return VitaInnerUtils.getManager();
    }
}
