/*
 * Drives component package downloads through the Iris download service and reports outcomes as
 * ProcessResult values to registered ResultListeners. startDownload looks up any earlier task
 * stored under a per-component preference key. It then lets that task continue, reuses its
 * recorded result, or replaces it, before building and starting a new Iris request that carries
 * the serialized CompDownloadInfo. One shared callback routes each finished task to
 * onDownloadResponse. That method rebuilds the info from the response, checks the status, file,
 * local version and signature, and then either records the success or calls retryDownload with the
 * next URL. The maps downloadInfos and records and the set failedKeys are shared by the starting
 * path and the callback path.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.Gson;
import com.valdanor.basiccomponent.irisinterface.downloader.CallerInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadEngine;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.report2.PatchReport;
import com.valdanor.pinduoduo.arch.vita.inner.result.DownloadValidator;
import com.valdanor.pinduoduo.arch.vita.inner.result.ProcessResult;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ComponentReporter;
import com.valdanor.pinduoduo.arch.vita.utils.GsonSafeParser;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.HostUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.vita.patch.util.Md5Utils;

import xmg.mobilebase.brotli.BrotliSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the PatchExecutor entry points: handleDownloadInfo starts a download, handlePatchInfo
 * retries by task id, and handleRemoteInfo registers a listener; every other method is an internal
 * step of those flows.
 */
class VitaDownloaderImpl implements PatchExecutor {
    private static final String LOG_TAG = "Vita.VitaDownloaderImpl";

    private final Gson gson = JSONFormatUtils.getGson();
    private final IrisDownloadService irisDownloader = IrisDownloadService.getInstance();
    /**
     * Maps an Iris task id to the CompDownloadInfo that started it; an entry is added once the
     * caller yields a task and removed when that task's response arrives, whatever its status.
     */
    private final Map<String, CompDownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    /**
     * A plain ArrayList; notifyListeners iterates a copy, so a listener added during notification
     * does not disturb the loop already running.
     */
    private final List<ResultListener> listeners = new ArrayList<>();
    /**
     * Holds buildFailureKey strings for failures already reported; it is read and written only
     * inside synchronized (failedKeys), so the check and the add stay together.
     */
    private final Set<String> failedKeys = new HashSet<>();
    /**
     * Keyed by component id, this holds the info and response of the last fully verified download,
     * so a later request that finds the finished task can reuse the result.
     */
    private final Map<String, DownloadValidator> records = new ConcurrentHashMap<>();
    /**
     * One callback instance serves every task, including tasks resumed in getQueueState, so each
     * completion funnels into onDownloadResponse; progress updates are ignored.
     */
    private final DownloadCallback<DownloadResponse> downloadCallback = new DownloadCallback<DownloadResponse>() {
        public void onResponse(DownloadResponse response) {
            onDownloadResponse(response);
        }

        @Override
        public void onCompleted(DownloadResponse data) {
            this.onResponse(data);
        }

        @Override
        public void onProgress(long received, long total) {
        }
    };
    private final ComponentManager2 vitaManager = VitaContext.getFileManager();
    private final ExtendedPreferences prefs = vitaManager.getKvStore();
    /**
     * Passed to acquireNextDownloadUrl on every URL choice, so the choice can depend on whether
     * the Brotli library loaded.
     */
    private final boolean brotliEnabled = BrotliSupport.isLoaded();

    public VitaDownloaderImpl() {
    }

    /**
     * Reads the Iris task id stored under the component's preference key and asks the service for
     * its CallerInfo; an empty or absent id yields null, which callers treat as no earlier task.
     */
    private CallerInfo getDownloadEntry(String key) {
        String id = prefs.getString(key, "");
        if (!TextUtils.isEmpty(id)) {
            return IrisDownloadService.getInstance().getIrisCallerInfo(id);
        }
        return null;
    }

    private void notifyListeners(ProcessResult result) {
        // Copy first so a listener registered while this loop runs cannot change the list being
        // iterated.
        List<ResultListener> list = new ArrayList<>(listeners);
        Iterator<ResultListener> iterator = NullSafeOps.safeListIterator(list);
        while (iterator.hasNext()) {
            ResultListener listener = (ResultListener) iterator.next();
            if (listener == null) {
                continue;
            }
            listener.onResult(result);
        }

        // Codes 1 and 11 come from createDownloadState after a failed transfer or a failed sign
        // check; the failure event is reported only when the snapshot's codes are not retryable.
        if (result.errorCode == 1
                || result.errorCode == 11) {
            if (!VitaInnerUtils.isRetryableError(result.snapshot.resultCode, result.snapshot.typeCode)) {
                ComponentReporter.reportUpdateStatus(PatchReport.PatchEvent.DOWNLOAD_FAILURE, result.downloadInfo);
            }
        }
    }

    private DownloadValidator getRecord(String key) {
        // A null or empty key returns null without touching the map.
        return TextUtils.isEmpty(key) ? null : (DownloadValidator) NullSafeOps.safeMapGet(records, key);
    }

    private void putRecord(String key, CompDownloadInfo info, DownloadResponse response) {
        // Incomplete input is ignored, so a stored record always has both the info and the
        // response.
        if (info == null || response == null || TextUtils.isEmpty(key)) {
            return;
        }
        NullSafeOps.safeMapPut(records, key, new DownloadValidator(info, response));
    }

    /**
     * Copies the transfer metrics and the URL/sign pair of a recorded download onto the current
     * request. It returns true only when the copied downloadingMeta has a non-empty URL; if either
     * argument is null, nothing is copied and the result is false.
     */
    private boolean restoreFromRecord(CompDownloadInfo cur, CompDownloadInfo f) {
        if (cur != null && f != null) {
            cur.downloadingMeta = f.downloadingMeta;
            cur.startTime = f.startTime;
            cur.downloadSize = f.downloadSize;
            cur.downloadTime = f.downloadTime;
            cur.downloadUrl = f.downloadUrl;
            cur.reWritedHost = f.reWritedHost;
            cur.downloadNetTime = f.downloadNetTime;
            cur.downloadIsJumpSuspend = f.downloadIsJumpSuspend;
            cur.downloadIsBgSuspend = f.downloadIsBgSuspend;
            return cur.downloadingMeta != null && !TextUtils.isEmpty(cur.downloadingMeta.first);
        } else {
            return false;
        }
    }

    /**
     * Runs the start sequence: announce, pick a URL, reconcile with any earlier task for the
     * component, then build and launch an Iris request; each early return notifies listeners with
     * its own code.
     */
    private void startDownload(CompDownloadInfo compDownloadInfo) {
        notifyListeners(ProcessResult.createInfoState(0, "download start.", compDownloadInfo));

        // The same key is written after launch and read by getDownloadEntry, so each component has
        // at most one remembered task id.
        final String prefKey = "vita-comp-" + compDownloadInfo.remoteInfo.componentId;

        // 获取下载地址
        Pair<String, String> patchUrlInfo = VitaInnerUtils.acquireNextDownloadUrl(brotliEnabled, compDownloadInfo);

        // 查询下载队列
        CallerInfo downloadEntry = getDownloadEntry(prefKey);
        // shouldSkipDownload returns false only when the earlier task targets a higher version
        // than this request, so a false result stops here with code 3 and leaves that task
        // running.
        if (!shouldSkipDownload(downloadEntry, compDownloadInfo.remoteInfo.componentId, patchUrlInfo.first, compDownloadInfo.remoteInfo.version, compDownloadInfo.downloadPriority)) {
            notifyListeners(ProcessResult.createInfoOnly(3, "pre download check, downloading version is bigger.", compDownloadInfo));
            return;
        }
        // The pre-check may have removed the old task, so the entry is looked up again.
        downloadEntry = getDownloadEntry(prefKey);

        // Serializes the queue-state check and the record restore across threads that call
        // startDownload at the same time.
        synchronized (records) {
            // 查询下载队列是否可以下载
            int queueState = getQueueState(compDownloadInfo.remoteInfo.componentId, downloadEntry, patchUrlInfo.first);
            // 当前任务任务不可下载
            if (queueState == 2 || queueState == 3) {
                // State 2 means the earlier task is still logged as downloading, and state 3 means
                // it was paused and has just been resumed; either way its result reaches
                // onDownloadResponse through the shared callback, so no second task starts.
                notifyListeners(ProcessResult.createInfoOnly(4, "target is in downloading queue", compDownloadInfo));
                return;
            }
            // State 4 means Iris reports the earlier task finished and the stored record validates
            // against its id and this URL, so the recorded result is copied and reported as final
            // success; if the copy has no URL, the code falls through and downloads again.
            if (queueState == 4) {
                DownloadValidator record = getRecord(compDownloadInfo.remoteInfo.componentId);
                if (record != null) {
                    if (restoreFromRecord(compDownloadInfo, record.compInfo)) {
                        notifyListeners(ProcessResult.createFinal(0, "download success from other thread", compDownloadInfo, record.downloader));
                        return;
                    }
                }
            }
        }

        // 清除历史下载任务
        if (downloadEntry != null && !TextUtils.isEmpty(downloadEntry.getId())) {
            // Drops the remembered task before a new one is created, so the preference key can
            // then point at the new task id.
            irisDownloader.removeInfoById(downloadEntry.getId());
        }

        // 构建下载请求
        DownloadRequest.RequestBuilder irisRequestBuilder = new DownloadRequest.RequestBuilder();
        String downloadUrl = patchUrlInfo.first;

        // 设置下载地址
        if (TextUtils.isEmpty(downloadUrl)) {
            // An empty URL from acquireNextDownloadUrl ends the attempt with code 5 before any
            // request is built.
            Logger.i(LOG_TAG, "download url is empty");
            notifyListeners(ProcessResult.createInfoOnly(5, "download fail:url is empty.", compDownloadInfo));
            return;
        }

        // With this flag on, the host is rewritten through HostUtil, except for priority 8
        // requests, which keep the URL as given.
        if (AbTest.isTrue("vita_enable_replace_host_7250", false)) {
            if (compDownloadInfo.downloadPriority != 8) {
                downloadUrl = HostUtil.replaceHost(downloadUrl);
                irisRequestBuilder.setUrl(downloadUrl);
            } else {
                // 优先级为8时，不替换host
                irisRequestBuilder.setUrl(downloadUrl);
            }
            if (AbTest.isTrue("vita_enable_set_task_id_7270", false)) {
                // 对cdn域名，设置taskId
                if (HostUtil.containsHost(patchUrlInfo.first)) {
                    // The task id is the lowercase MD5 of the original, unrewritten URL, so
                    // requests for the same URL get the same id whether or not the host was
                    // replaced.
                    String taskId = Md5Utils.md5OfLowerCase(patchUrlInfo.first);
                    if (!TextUtils.isEmpty(taskId)) {
                        irisRequestBuilder.setTaskId(taskId);
                        Logger.i(LOG_TAG, "set taskId: %s, compId: %s, downloadPriority: %s", taskId, compDownloadInfo.remoteInfo.componentId, compDownloadInfo.downloadPriority);
                    }
                }
            }
        } else {
            irisRequestBuilder.setUrl(downloadUrl);
        }

        // Set before the info is serialized into the request category below, so the snapshot
        // carries the chosen URL and sign pair.
        compDownloadInfo.downloadingMeta = patchUrlInfo;

        // 设置网络类型
        int netType = mapPriorityToFlags(compDownloadInfo.downloadPriority);
        // Priorities 4 and 8 pass through as network flags; any other priority becomes 2.
        irisRequestBuilder.setNetworkType(netType);

        // 设置允许可重试
        if (compDownloadInfo.downloadPriority == 8) {
            // Only priority 8 requests ask Iris for automatic retry; other failures go through
            // retryDownload.
            irisRequestBuilder.setAllowRetry(true);
        }

        // Set before serialization so the snapshot carries the start time.
        compDownloadInfo.startTime = System.currentTimeMillis();

        // 设置组件信息
        irisRequestBuilder.setCategory(GsonUtil2.toJson(compDownloadInfo))
                .setTag("vita_download_channel")
                .setVerbose(false);

        // 设置下载引擎和下载模式
        irisRequestBuilder.setEngine(DownloadEngine.CDN);
        // Forcing follows the remote backgroundDownload flag; local builds also force any
        // component whose id contains titan.
        boolean forceDownload = AppBuildConfig.isLocalBuild
                ? compDownloadInfo.remoteInfo.backgroundDownload || compDownloadInfo.remoteInfo.componentId.contains("titan")
                : compDownloadInfo.remoteInfo.backgroundDownload;
        irisRequestBuilder.setForceDownload(forceDownload);

        Logger.i(LOG_TAG, "[Start download component] compUniqueName: %s; RemoteVersion: %s;  LocalVersion: %s; urlType: %s; securityLevel: %d; background: %b",
                compDownloadInfo.remoteInfo.componentId,
                compDownloadInfo.remoteInfo.version,
                compDownloadInfo.localVersion,
                VitaInnerUtils.getPatchType(compDownloadInfo, patchUrlInfo.first),
                compDownloadInfo.remoteInfo.securityLevel,
                compDownloadInfo.remoteInfo.backgroundDownload);

        try {
            DownloadCaller<DownloadResponse> caller = IrisDownloadService.getInstance().newCaller(irisRequestBuilder.build());
            if (caller != null) {
                caller.startWithCallback(downloadCallback);

                CallerInfo task = caller.getTask();
                if (task != null) {
                    // The task id is saved twice: in preferences, for the queue check of the next
                    // startDownload, and in downloadInfos, for the response handler.
                    prefs.putString(prefKey, task.getId());
                    downloadInfos.put(task.getId(), compDownloadInfo);

                    Logger.d(LOG_TAG, "info Id is %s, compId is %s", task.getId(), compDownloadInfo.remoteInfo.componentId);
                }
            }
            // Reported whenever the hand-over throws no exception, even when newCaller returned
            // null.
            ComponentReporter.reportUpdateStatus(PatchReport.PatchEvent.START_DOWNLOAD, compDownloadInfo);
        } catch (Exception e) {
            // Any exception while building or starting the request is reported with tag 12 and
            // ends the attempt for listeners with code 99.
            VitaContext.getModuleProvider().getReporter().reportTagMessage(compDownloadInfo.remoteInfo.componentId, 12, NullSafeOps.safeExceptionMessage(e));
            Logger.e(LOG_TAG, "Ready to download: %s", NullSafeOps.safeExceptionMessage(e));
            notifyListeners(ProcessResult.createInfoOnly(99, NullSafeOps.safeExceptionMessage(e), compDownloadInfo));
        }
    }


    /**
     * Drops the task with the given id, then reruns startDownload marked as degraded if
     * acquireNextDownloadUrl yields a non-empty URL; otherwise listeners get code 25. Callers send
     * their own failure code after this returns, so the restart's start notice reaches listeners
     * first.
     */
    private void retryDownload(String id, CompDownloadInfo compDownloadInfo) {
        Logger.i(LOG_TAG, "Retry download");
        IrisDownloadService.getInstance().removeInfoById(id);
        Pair<String, String> result = VitaInnerUtils.acquireNextDownloadUrl(brotliEnabled, compDownloadInfo);

        if (!TextUtils.isEmpty(result.first)) {
            Logger.i(LOG_TAG, "[Retry download] for %s", compDownloadInfo.remoteInfo.componentId);
            compDownloadInfo.isDegrade = true;
            startDownload(compDownloadInfo);
        } else {
            notifyListeners(ProcessResult.createInfoOnly(25, "No more url to retry", compDownloadInfo));
            Logger.e(LOG_TAG, "No more url to retry download: %s", compDownloadInfo.remoteInfo.componentId);
        }
    }

    /**
     * Handles each completion from the shared callback: it rebuilds the CompDownloadInfo from the
     * response's app data, fills in transfer metrics, sorts out non-success statuses, and passes
     * successes to handleDownloadedFile.
     */
    private void onDownloadResponse(final DownloadResponse response) {
        Logger.i(LOG_TAG, "onReceive: %s", response);

        if (response == null) {
            Logger.e(LOG_TAG, "DownloadResponse is empty");
            notifyListeners(ProcessResult.createBasic(6, "DownloadResponse is empty"));
            return;
        }

        Logger.i(LOG_TAG, "onReceive: id is %s, errorCode is %s, responseCode is %s", response.getId(), response.getErrorCode(), response.getResponseCode());

        CompDownloadInfo compDownloadInfo = GsonSafeParser.fromJsonSafely(gson, response.getAppData(), CompDownloadInfo.class);
        // The tracking entry is removed on every response; it is used only as the info reported
        // when the app data cannot be parsed.
        CompDownloadInfo updateItem = downloadInfos.remove(response.getId());
        if (compDownloadInfo == null) {
            // Without parsed info the task cannot be followed up, so it is dropped and listeners
            // get final code 7 with the tracked info, which may be null.
            IrisDownloadService.getInstance().removeInfoById(response.getId());
            notifyListeners(ProcessResult.createFinal(7, "compDownloadInfo is null.", updateItem, response));
            Logger.e(LOG_TAG, "compDownloadInfo is null. %s", response.getUrl());
            return;
        }

        Logger.i(LOG_TAG, "onReceive: compId is %s", compDownloadInfo.remoteInfo.componentId);

        // 设置v3 sign
        if (compDownloadInfo.remoteInfo.isV3Comp) {
            Map headers = response.getHeaders();
            Logger.i(LOG_TAG, "onReceive V3 comp %s", compDownloadInfo.remoteInfo.componentId);
            if (headers != null) {
                // For v3 components, the sign half of downloadingMeta is replaced by the
                // x-pos-meta-digest response header and the URL half is kept.
                compDownloadInfo.downloadingMeta = new Pair<>(
                        compDownloadInfo.downloadingMeta.first,
                        (String) NullSafeOps.safeMapGet(headers, "x-pos-meta-digest")
                );
            } else {
                Logger.w(LOG_TAG, "v3 comp %s has no header : x-pos-meta-digest", compDownloadInfo.remoteInfo.componentId);
            }
            // A successful v3 download without a digest is reported with tag 42, and handling
            // continues so the sign check decides later.
            if (TextUtils.isEmpty(compDownloadInfo.downloadingMeta.second) && response.getStatus() == 8) {
                VitaContext.getModuleDelegate().reportTagCode(compDownloadInfo.remoteInfo.componentId, 42);
            }
        }
        // Size is converted to kilobytes as a float; for example, 3072 bytes gives 3.0.
        compDownloadInfo.downloadSize = (float) response.getTotalSize() / 1024;
        // Negative costs from the service are clamped to 0.
        compDownloadInfo.downloadTime = Math.max(0L, response.getTotalCost());
        compDownloadInfo.downloadUrl = response.getUrl();
        compDownloadInfo.reWritedHost = VitaUtils.getUrlHost(response.getInnerRealUseUrl());
        compDownloadInfo.downloadNetTime = Math.max(0L, response.getDownloadCost());
        compDownloadInfo.downloadIsJumpSuspend = response.isEverBeenInterrupted();
        compDownloadInfo.downloadIsBgSuspend = response.isEverBeenPaused();

        // Status 8 is the only success. Status 16 is reported, retried and announced with code 1;
        // any other status ends with final code 2 and no retry.
        if (response.getStatus() != 8) {
            Logger.e(LOG_TAG, "Download NOT Success. compId: %s. responseCode: %d; ErrorCode: %d; ErrorMsg: %s", compDownloadInfo.remoteInfo.componentId, response.getResponseCode(), response.getErrorCode(), response.getErrorMsg());
            if (response.getStatus() == 16) {
                synchronized (failedKeys) {
                    // A failure is reported when it is not retryable or when its key is new; the
                    // key is then remembered, so the same retryable failure of the same component
                    // version is reported once.
                    if (shouldReportFailure(response, compDownloadInfo.remoteInfo.componentId, compDownloadInfo.remoteInfo.version)) {
                        VitaInnerUtils.reportDownloadError(11, "downloadErrorReason: " + response.getErrorCode() + "-" + response.getResponseCode(), compDownloadInfo, response.getUrl());
                        failedKeys.add(buildFailureKey(response.getErrorCode(), response.getResponseCode(), compDownloadInfo.remoteInfo.componentId, compDownloadInfo.remoteInfo.version));
                    }
                }
                Logger.i(LOG_TAG, "[download failed] %s", compDownloadInfo.remoteInfo.componentId);

                // 重试下载
                retryDownload(response.getId(), compDownloadInfo);

                notifyListeners(ProcessResult.createDownloadState(1, "Iris download fail.", compDownloadInfo, response));
            } else {
                notifyListeners(ProcessResult.createFinal(2, "Iris download status is not failed or successful.", compDownloadInfo, response));
                Logger.i(LOG_TAG, "Download error. status: %d; uniqueName: %s", response.getStatus(), compDownloadInfo.remoteInfo.componentId);
            }
            return;
        }

        // 通知补丁类型
        notifyPatchType(compDownloadInfo);

        // notifyPatchType has already told the download listener which package type arrived before
        // the file is examined.
        handleDownloadedFile(response, compDownloadInfo);
    }

    /**
     * Validates a successful download in this order: the file exists, the version is not already
     * installed, the diff base is unchanged, then the signature. Each failure sends its own code,
     * and only a fully verified file is recorded and reported with code 0.
     */
    private void handleDownloadedFile(DownloadResponse response, CompDownloadInfo compDownloadInfo) {
        // Priority and immediacy are refreshed from the download listener unless the task ran at
        // priority 8 with this experiment off.
        boolean exp = AbTest.instance().isFlowControl("ab_vita_set_immediatedownload_6030", false);
        // 当优先级不为8或者AB为true时，取最新的下载优先级
        if (compDownloadInfo.downloadPriority != 8 || exp) {
            compDownloadInfo.downloadImmediately = VitaContext.getModuleProvider().getDownloadListener().isHighPriority(compDownloadInfo.remoteInfo.componentId);
            compDownloadInfo.downloadPriority = VitaContext.getModuleProvider().getDownloadListener().getTaskPriority(compDownloadInfo.remoteInfo.componentId);
        }
        // 文件校验
        if (!VitaInnerUtils.isFileValid(response.getFileSavePath())) {
            // Code 8 is final; a missing file is not retried.
            Logger.i(LOG_TAG, "Download file is not found for %s", compDownloadInfo.remoteInfo.componentId);
            VitaInnerUtils.reportDownloadError(46, "Download file not found before verifying the sign.", compDownloadInfo, response.getUrl());
            notifyListeners(ProcessResult.createFinal(8, "file is invalid.", compDownloadInfo, response));
            return;
        }

        // 当前版本等于远程下发的版本，则跳过本次更新
        String currentVersion = vitaManager.getComponentVersion(compDownloadInfo.remoteInfo.componentId);
        String targetVersion = compDownloadInfo.remoteInfo.version;
        // Equal versions mean the component was installed in the meantime, for example local 1.2.0
        // and target 1.2.0, so the task is dropped and final code 9 is sent.
        if (TextUtils.equals(currentVersion, targetVersion)) {
            Logger.i(LOG_TAG, "Component has been updated, skip this update. comp:%s; localVersion: %s; targetVersion: %s", compDownloadInfo.remoteInfo.componentId, currentVersion, targetVersion);
            IrisDownloadService.getInstance().removeInfoById(response.getId());
            notifyListeners(ProcessResult.createFinal(9, "Component has been updated", compDownloadInfo, response));
            return;
        }

        // This is the local version recorded when the request was made; a diff package applies
        // only on top of that exact version.
        String originLocalVersion = compDownloadInfo.localVersion;
        // 如果是差分包，但本地已经发生变化，则重新下载
        if (VitaInnerUtils.isDiffPatch(compDownloadInfo, response.getUrl()) && !TextUtils.equals(currentVersion, originLocalVersion)) {
            // A diff built against an older base cannot be applied, for example recorded 1.1 with
            // 1.2 now installed, so error 20 is reported and a fresh download is tried.
            Logger.i(LOG_TAG, "Local version has changed, don't do patch. comp:%s; realLocalVersion: %s; targetVersion: %s", compDownloadInfo.remoteInfo.componentId, currentVersion, originLocalVersion);
            VitaInnerUtils.reportDownloadError(20, "local version has changed", compDownloadInfo, response.getUrl());

            // 重新下载
            retryDownload(response.getId(), compDownloadInfo);
            notifyListeners(ProcessResult.createDownloadState(10, "Local version has changed.", compDownloadInfo, response));
            return;
        }

        // An IOException while reading the file counts as a failed check, and its message replaces
        // the sign as the report reason.
        IOException exception = null;
        boolean vSign = false;
        try {
            vSign = verifySign(response.getFileSavePath(), compDownloadInfo.downloadingMeta.second);
        } catch (IOException e) {
            exception = e;
        }
        if (!vSign) {
            Logger.i(LOG_TAG, "Sign verify Fails for %s, sign is %s", compDownloadInfo.remoteInfo.componentId, compDownloadInfo.downloadingMeta.second);
            String reason = compDownloadInfo.downloadingMeta.second;
            if (exception != null) {
                reason = exception.getMessage();
            }
            VitaInnerUtils.reportDownloadError(6, reason, compDownloadInfo, response.getUrl());
            Logger.i(LOG_TAG, "[download failed] %s", compDownloadInfo.remoteInfo.componentId);

            // On a signature failure, the task is dropped and retried with the next URL, then code
            // 11 is announced, which notifyListeners may also report as a download failure.
            retryDownload(response.getId(), compDownloadInfo);
            notifyListeners(ProcessResult.createDownloadState(11, "verify file sign failed.", compDownloadInfo, response));
            return;
        }

        // 功能补丁上报
        ComponentReporter.reportUpdateStatus(PatchReport.PatchEvent.DOWNLOAD_SUCCESS, compDownloadInfo);

        // Stored under the component id so that a later startDownload finding this finished task
        // can reuse it through queue state 4.
        putRecord(compDownloadInfo.remoteInfo.componentId, compDownloadInfo, response);

        notifyListeners(ProcessResult.createFinal(0, "download success", compDownloadInfo, response));
    }

    /**
     * Returns false for an empty path or a missing file; otherwise it streams the file into
     * VitaUtils.verifySignature and closes the stream in every case.
     */
    private boolean verifySign(String savePath, String sign) throws FileNotFoundException {
        if (TextUtils.isEmpty(savePath)) {
            return false;
        }

        File file = new File(savePath);
        if (!NullSafeOps.safeFileExists(file)) {
            return false;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return VitaUtils.verifySignature(sign, fis);
        } finally {
            VitaUtils.closeQuietly(fis);
        }
    }

    private void notifyPatchType(CompDownloadInfo compDownloadInfo) {
        // Does nothing unless manual component update is enabled.
        if (!ABUtils.isCompManualUpdate()) {
            return;
        }

        Pair<String, String> urlInfo = compDownloadInfo.downloadingMeta;
        String url = urlInfo.first;
        DownloadDiffHelper.DiffType urlType = DownloadDiffHelper.resolveDiffType(compDownloadInfo, url);
        boolean isDegrade = compDownloadInfo.isDegrade;
        // Only the three DIFF types count as a diff patch.
        boolean isDiffPatch = urlType == DownloadDiffHelper.DiffType.BR_DIFF
                || urlType == DownloadDiffHelper.DiffType.Z7_DIFF
                || urlType == DownloadDiffHelper.DiffType.ZIP_DIFF;

        String urlSuffix;
        // The suffix follows the compression family: BR types give br, Z7 types give 7z, and every
        // other type gives zip.
        if (urlType == DownloadDiffHelper.DiffType.BR_DIFF || urlType == DownloadDiffHelper.DiffType.BR_FULL) {
            urlSuffix = "br";
        } else if (urlType == DownloadDiffHelper.DiffType.Z7_DIFF || urlType == DownloadDiffHelper.DiffType.Z7_FULL) {
            urlSuffix = "7z";
        } else {
            urlSuffix = "zip";
        }

        VitaContext.getModuleProvider().getDownloadListener().onDownloadResult(compDownloadInfo, isDegrade, isDiffPatch, urlSuffix);
    }

    // ==============================  downloadCheck  ===========================

    private boolean shouldReportFailure(DownloadResponse response, String compName, String remoteVersion) {
        // Non-retryable failures are always reported; retryable ones are reported only if their
        // buildFailureKey string is not yet in failedKeys. The caller holds the failedKeys lock.
        boolean isRetryableError = VitaInnerUtils.isRetryableError(response.getResponseCode(), response.getErrorCode());
        // 判断是否上报失败
        return !isRetryableError || !failedKeys.contains(buildFailureKey(response.getErrorCode(), response.getResponseCode(), compName, remoteVersion));
    }

    private String buildFailureKey(int errorCode, int responseCode, String compName, String remoteVersion) {
        // Name and version are joined without a separator; for example, name abc, version 1.2,
        // error 5 and response 404 give abc1.25-404.
        return compName + remoteVersion + errorCode + "-" + responseCode;
    }

    /**
     * For example, priority 6 falls to the default and yields 2.
     */
    private int mapPriorityToFlags(int priority) {
        // 优先级4和8原样使用，其余为2
        int netType;
        switch (priority) {
            case 4:
                netType = 4;
                break;
            case 8:
                netType = 8;
                break;
            default:
                netType = 2;
                break;
        }
        return netType;
    }

    /**
     * Reconciles an earlier Iris task with a new request and returns true to let startDownload
     * continue. The old task is removed first when its data is unreadable, its URL differs (when
     * that check is on), its local base changed, or it targets a lower version. The result is
     * false only when the old task targets a higher version; equal versions keep the task and
     * leave the decision to getQueueState.
     */
    private boolean shouldSkipDownload(CallerInfo downloadInfo, String compName, String url, String targetVersion, int downloadPriority) {
        if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.getAppData())) {
            // 获取下载任务信息
            CompDownloadInfo compDownloadInfoOld = GsonSafeParser.fromJsonSafely(gson, downloadInfo.getAppData(), CompDownloadInfo.class);
            if (compDownloadInfoOld == null) {
                irisDownloader.removeInfoById(downloadInfo.getId());
                return true;
            }

            // 下载地址变化时重新下载
            if (ABUtils.isCompDownloadUrlCheck()) {
                if (!TextUtils.equals(downloadInfo.getUrl(), url)) {
                    Logger.i(LOG_TAG, "url changed, it needs to download new url, compName=%s", compName);
                    irisDownloader.removeInfoById(downloadInfo.getId());
                    return true;
                }
            }

            String currentVersion = vitaManager.getComponentVersion(compName);

            // With the flag on, components found in the module's file entries skip the local
            // version comparison; with it off, every component is compared.
            boolean skipCheck = VitaContext.getModuleProvider().getFileEntries().findComponent(compName) != null;
            if (VitaContext.getConfigCenter().isFlowControl("ab_vita_ignore_so_version_check_6410", true)) {
                if (!skipCheck && !TextUtils.equals(currentVersion, compDownloadInfoOld.localVersion)) {
                    Logger.i(LOG_TAG, "localVersion has changed, download a new one. originLocalVersion: %s; curLocalVer: %s", compDownloadInfoOld.localVersion, currentVersion);
                    irisDownloader.removeInfoById(downloadInfo.getId());
                    return true;
                }
            } else {
                if (!TextUtils.equals(currentVersion, compDownloadInfoOld.localVersion)) {
                    Logger.i(LOG_TAG, "localVersion has changed, download a new one. originLocalVersion: %s; curLocalVer: %s", compDownloadInfoOld.localVersion, currentVersion);
                    irisDownloader.removeInfoById(downloadInfo.getId());
                    return true;
                }
            }

            String downloadingVersion = compDownloadInfoOld.remoteInfo.version;
            Logger.i(LOG_TAG, "[checkDownloadQueue] compKey: %s existed DB version: %s; targetVersion: %s; download Status: %d", compDownloadInfoOld.remoteInfo.componentId, downloadingVersion, targetVersion, downloadInfo.getStatus());

            // 更新下载配置
            int netType = mapPriorityToFlags(downloadPriority);
            // The existing task's network flags are updated to the new priority before the version
            // comparison, whether the task is then kept or removed.
            IrisDownloadService.getInstance().updateIrisPriority(downloadInfo.getId(), netType);

            if (VersionUtil.isVersionLower(downloadingVersion, targetVersion)) {
                Logger.i(LOG_TAG, "[checkDownloadQueue] targetVersion > downloadingVersion => Allow download");
                irisDownloader.removeInfoById(downloadInfo.getId());
            } else if (VersionUtil.isVersionLower(targetVersion, downloadingVersion)) {
                Logger.i(LOG_TAG, "[checkDownloadQueue] downloadingVersion > targetVersion => Disallow download");
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the earlier task's Iris status to a queue state: 1 means start a new download, 2 means
     * status 1 or 2 (logged as downloading), 3 means paused and now resumed, and 4 means finished
     * with a valid record for this URL. A null entry gives 1; status 16 removes the task and gives
     * 1, as does any other status.
     */
    private int getQueueState(String compName, CallerInfo oldEntry, String url) {
        if (oldEntry == null) {
            return 1;
        }
        // 查询下载状态
        int status = oldEntry.getStatus();
        if (status == 2
                || status == 1) {
            Logger.i(LOG_TAG, "[checkDownloadQueue] downloadingVersion is downloading => Disallow download");
            return 2;
        } else if (status == 4) {
            Logger.i(LOG_TAG, "[checkDownloadQueue] downloadingVersion is pausing, continue to download logic => Allow download");
            irisDownloader.resume(oldEntry.getId(), downloadCallback);
            return 3;
        } else if (status == 8) {
            DownloadValidator validator = getRecord(compName);
            boolean isValid = validator != null && validator.isValid(oldEntry.getId(), url);
            Logger.i(LOG_TAG, "[checkDownloadQueue] downloadingVersion is successful, can download by memory flag => %s", isValid);
            return isValid ? 4 : 1;
        } else if (status == 16) {
            Logger.i(LOG_TAG, "[checkDownloadQueue] downloadingVersion failed to download  => Allow download");
            // 移除旧的下载，重新下载
            irisDownloader.removeInfoById(oldEntry.getId());
        }
        // 当前没有下载或者下载失败，则可以下载
        return 1;
    }

    // =============================  external access request  ===============================

    @Override
    public void handleDownloadInfo(CompDownloadInfo compDownloadInfo) {
        // Starts the download flow; its outcomes reach listeners through notifyListeners.
        startDownload(compDownloadInfo);
    }

    @Override
    public void handlePatchInfo(String updatePatchId, CompDownloadInfo updateItem) {
        // Retries by dropping the given task and restarting with the next URL.
        retryDownload(updatePatchId, updateItem);
    }

    @Override
    public void handleRemoteInfo(ResultListener listener) {
        // Listeners are appended in registration order and are never removed here.
        listeners.add(listener);
    }

    /**
     * Removes the records entry whose key equals the given string; null or empty input is ignored.
     */
    public void removeRecord(String savePath) {
        if (!TextUtils.isEmpty(savePath)) {
            this.records.remove(savePath);
        }
    }
}
