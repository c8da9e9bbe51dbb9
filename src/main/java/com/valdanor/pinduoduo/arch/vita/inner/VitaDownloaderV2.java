/*
 * Downloads updated component packages through IrisDownloadService, checks each downloaded file's
 * signature, and applies it as a full or diff patch to the locally stored component.
 * downloadComponents records the pending ids per directory in preferences and starts one request
 * per component. Each completed request comes back through downloadCallback into
 * onDownloadResponse. From there the code either moves to the next URL from acquireNextDownloadUrl
 * or queues runPatchTask on FsOperationExecutor. runPatchTask checks versions and the signature,
 * prepareAndPatch readies the local directory, and applyPatch runs the patcher and reports.
 * Results go out through notifyComponentResult, which clears the shared componentLock registry and
 * informs VitaManagerImpl, while download and patch listeners receive stage events along the way.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.Gson;
import com.valdanor.basiccomponent.irisinterface.downloader.CallerInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadEngine;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.inner.DownloadDiffHelper.DiffType;
import com.valdanor.pinduoduo.arch.vita.listener.DownloadListener2;
import com.valdanor.pinduoduo.arch.vita.listener.PatchListener;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.patch.ComponentCallback;
import com.valdanor.pinduoduo.arch.vita.patch.PatchProcess;
import com.valdanor.pinduoduo.arch.vita.report2.PatchReport;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ComponentReporter;
import com.valdanor.pinduoduo.arch.vita.utils.GsonSafeParser;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.HostUtil;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.StringMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.vita.patch.callback.PatchCallback;
import com.valdanor.pinduoduo.vita.patch.exception.PatchException;
import com.valdanor.pinduoduo.vita.patch.exception.ZipReadException;
import com.valdanor.pinduoduo.vita.patch.exception.ZipVerifyException;
import com.valdanor.pinduoduo.vita.patch.inner.PatchApplier;
import com.valdanor.pinduoduo.vita.patch.inner.VitaCipher;
import com.valdanor.pinduoduo.vita.patch.util.Md5Utils;
import xmg.mobilebase.brotli.BrotliSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton implementing ComponentCallback. The callback methods at the end feed component lists
 * and listeners in, and the instance carries each component from download request through
 * signature check to patch.
 */
public class VitaDownloaderV2 implements ComponentCallback {

  private static final String TAG = "Vita.VitaDownloaderV2";

  /**
   * Written once under the class lock in getInstance; volatile so the unsynchronized first null
   * check there sees a fully constructed instance.
   */
  private static volatile VitaDownloaderV2 instance;

  /**
   * Parses CompDownloadInfo back out of a finished response's app data and out of a stored task's
   * app data in checkDownloadQueue.
   */
  private final Gson gson = new Gson();
  /**
   * Captured from IrisDownloadService.getInstance() at construction; checkDownloadQueue uses it to
   * drop or resume a stored task.
   */
  private final IrisDownloadService downloader;
  /**
   * Static, so one registry serves the class; exposed through getPatchProcess. runPatchTask adds
   * the component id before verifying and patching and clears it in its finally block, and
   * notifyComponentResult clears it too.
   */
  private static final DownloadingRegistry componentLock = new DownloadingRegistry();
  /**
   * File manager from VitaContext; answers local version, directory path and manifest queries, and
   * supplies the key-value store below.
   */
  private final ComponentManager2 componentStore;
  /**
   * Holds two kinds of entries: per-directory sets of downloading ids under
   * "vita_downloading_components_" plus the dir name, and the Iris task id of a component's latest
   * request under "vita-comp-" plus the component id.
   */
  private final ExtendedPreferences prefs;
  /**
   * Keys of retryable download failures already reported. Only ever added to, and read and
   * written while holding its own lock.
   */
  private final Set<String> failedRetryKeys = new HashSet<>();
  /**
   * Keys from buildPatchFailKey for fatal patch failures (low storage or permission) already
   * reported; shouldReportPatchFailure consults it so a repeated identical failure for the same
   * component version is reported once. Entries are only added.
   */
  private final Set<String> blockedPatchKeys = new HashSet<>();

  /**
   * Receive onDownloadStart, onDownloadFinish and onDownloadFailure; filled through
   * onComponentLoaded and iterated over a copy in the notify methods.
   */
  private final List<DownloadListener2> downloadListeners =
      new ArrayList<>();
  /**
   * Receive onDownloadSuccess after the signature passes, onPatchSuccess and onPatchFailure;
   * filled through onComponentError.
   */
  private final List<PatchListener> patchListeners =
      new ArrayList<>();
  /**
   * Read once at construction. When false, br URLs are passed over when acquireNextDownloadUrl
   * picks a first URL, and applyPatch rejects a .br URL as an unknown format.
   */
  private final boolean brotliSupported;

  /**
   * Given to new callers in startDownload and to tasks resumed in checkDownloadQueue. Progress is
   * ignored; only completion is handled.
   */
  private final DownloadCallback<DownloadResponse> downloadCallback =
      new DownloadCallback<DownloadResponse>() {
        @Override
        public void onProgress(final long downloadSize, final long speed) {

        }

        @Override
        public void onCompleted(DownloadResponse response) {
          onDownloadResponse(response);
        }
      };

  /**
   * Private, so getInstance is the only way to obtain an instance.
   */
  private VitaDownloaderV2() {
    downloader = IrisDownloadService.getInstance();
    componentStore = VitaContext.getFileManager();
    prefs = componentStore.getKvStore();
    brotliSupported = BrotliSupport.isLoaded();
  }

  /**
   * Entry point for each finished request. Rebuilds the CompDownloadInfo from the response's app
   * data and copies in size and timing fields, then splits three ways: status 16 goes to the retry
   * path, any other status except 8 ends the component with DOWNLOAD_CALLBACK_ERROR, and status 8
   * notifies listeners and queues runPatchTask.
   */
  private void onDownloadResponse(
      DownloadResponse response) {
    Logger.i(TAG, "onReceive: %s", response);
    if (response == null) {
      Logger.e(TAG, "DownloadResponse is empty");
      return;
    }

    CompDownloadInfo compDownloadInfo = GsonSafeParser.fromJsonSafely(gson,
            response.getAppData(),
            CompDownloadInfo.class);

    // Without parseable app data no component can be credited with the result, so the stored task
    // record is dropped and no listener or manager is notified.
    if (compDownloadInfo == null) {
      IrisDownloadService.getInstance().removeInfoById(response.getId());
      Logger.e(TAG, "compDownloadInfo is null. %s", response.getUrl());
      return;
    }
    // For components with urlsResolved set, the expected signature comes from a response header
    // instead of from the URL pair chosen when the request was built.
    if (compDownloadInfo.remoteInfo.urlsResolved) {
      Map<String, String> map = response.getHeaders();
      Logger.i(TAG, "onReceive V3 comp %s", compDownloadInfo.remoteInfo.componentId);
      if (map != null) {
        // Keeps the downloaded URL as first and takes the header value as the new signature;
        // runPatchTask later verifies the file against this second element.
        compDownloadInfo.downloadingMeta = new Pair<>(
                compDownloadInfo.downloadingMeta.first,
                (String) NullSafeOps.safeMapGet(map, "x-pos-meta-digest"));
      } else {
        Logger.w(TAG, "v3 comp %s has no header : x-pos-meta-digest", compDownloadInfo.remoteInfo.componentId);
      }
      // downloadingMeta.second may stay empty when the header map is null, since the pair keeps its old
      // signature only in that branch.
      if (TextUtils.isEmpty(compDownloadInfo.downloadingMeta.second) && response.getStatus() == 8) {
        // A status 8 response with no signature reports tag code 42 for its component; processing
        // still continues, and sign verification in runPatchTask decides the outcome.
        VitaContext.getModuleDelegate().reportTagCode(compDownloadInfo.remoteInfo.componentId, 42);
      }
    }
    // Bytes to kilobytes as a float, e.g. a total size of 3072 gives 3.0.
    compDownloadInfo.downloadSize = response.getTotalSize() / 1024f;
    // Negative costs from the downloader are clamped so the recorded times are zero or more.
    compDownloadInfo.downloadTime = Math.max(0, response.getTotalCost());
    compDownloadInfo.downloadUrl = response.getUrl();
    compDownloadInfo.reWritedHost = VitaUtils.getUrlHost(response.getInnerRealUseUrl());
    compDownloadInfo.downloadNetTime = Math.max(0, response.getDownloadCost());
    compDownloadInfo.downloadIsJumpSuspend = response.isEverBeenInterrupted();
    compDownloadInfo.downloadIsBgSuspend = response.isEverBeenPaused();

    if (response.getStatus() != 8) {
      Logger.e(TAG,
               "Download NOT Success. compId: %s. responseCode: %d; ErrorCode: %d; ErrorMsg: %s",
          compDownloadInfo.remoteInfo.componentId,
          response.getResponseCode(),
          response.getErrorCode(),
          response.getErrorMsg());
      // Status 16 is the only non-8 status that moves on to another URL; every other non-8 status
      // reaches the else branch below and ends the component without a retry.
      if (response.getStatus() == 16) {
        // The check and the add run under one lock, so two concurrent failures with the same key
        // cannot both report event 11. Non-retryable errors report event 11 each time; retryable
        // ones report once per key.
        synchronized (failedRetryKeys) {
          if (shouldRetryDownload(response, compDownloadInfo.remoteInfo.componentId,
              compDownloadInfo.remoteInfo.version)) {
            reportFailure(11,
                "downloadErrorReason: " + response.getErrorCode() + "-" + response.getResponseCode(), compDownloadInfo,
                response);
            failedRetryKeys.add(buildFailKey(response.getErrorCode(),
                response.getResponseCode(), compDownloadInfo.remoteInfo.componentId, compDownloadInfo.remoteInfo.version));
          }
        }
        // Runs for retryable and non-retryable errors alike; the reporting gate above has no
        // effect on whether a retry happens.
        handleDownloadFailed(response, compDownloadInfo);
      } else {
        // No retry on this path; the status number is carried in the result message.
        String errMsg = "download error. " + response.getStatus();
        notifyComponentResult(compDownloadInfo, false, new FetchReporter.FetchResult(
            FetchReporter.FetchResultType.DOWNLOAD_CALLBACK_ERROR, errMsg));
        Logger.i(TAG, "Download error. status: %d; uniqueName: %s",
                response.getStatus(), compDownloadInfo.remoteInfo.componentId);
      }
    } else {
      // Download listeners hear onDownloadFinish before the file is checked or patched; a
      // signature failure is handled later in runPatchTask.
      notifyVersionListeners(compDownloadInfo.remoteInfo);
      reportPatchType(compDownloadInfo);
      // 下载成功后，交给任务线程继续处理
      scheduleDownload(response, compDownloadInfo);
    }
  }

  /**
   * Acts only when ABUtils.isCompManualUpdate() is true: classifies the downloaded URL and
   * forwards it to the module's download listener. For example a Z7_DIFF URL gives isDiffUrl true
   * and format "7z"; any type that is neither a br nor a 7z type, UNKNOWN included, is reported as
   * "zip". isDegrade is true once retryDownload has moved to a fallback URL.
   */
  private void reportPatchType(CompDownloadInfo info) {
    if (ABUtils.isCompManualUpdate()) {
      DiffType patchType = DownloadDiffHelper.resolveDiffType(info, info.downloadingMeta.first);
      boolean isDegrade = info.isDegrade;
      boolean isDiffUrl =
          patchType == DiffType.BR_DIFF || patchType == DiffType.Z7_DIFF || patchType == DiffType.ZIP_DIFF;
      String patchTypeStr;
      if (patchType == DiffType.BR_DIFF || patchType == DiffType.BR_FULL) {
        patchTypeStr = "br";
      } else if (patchType == DiffType.Z7_DIFF || patchType == DiffType.Z7_FULL) {
        patchTypeStr = "7z";
      } else {
        patchTypeStr = "zip";
      }
      VitaContext.getModuleProvider().getDownloadListener()
          .onDownloadResult(info, isDegrade, isDiffUrl, patchTypeStr);
    }
  }

  /**
   * Its result decides only whether event 11 is reported, not whether a retry happens.
   * Non-retryable errors return true every time; a retryable error returns true until its key is
   * in failedRetryKeys. Callers hold the failedRetryKeys lock.
   */
  private boolean shouldRetryDownload(DownloadResponse response, String compId, String compVer) {
    if (isRetryableError(response)) {
      return !failedRetryKeys.contains(
          buildFailKey(response.getErrorCode(), response.getResponseCode(), compId, compVer));
    }
    return true;
  }

  /**
   * Plain concatenation of id, version, error code, a dash and response code: id "a", version
   * "1.2", error -5 and response 0 give "a1.2-5-0".
   */
  private String buildFailKey(int errorCode, int responseCode, String compId, String compVer) {
    return compId + compVer + errorCode + "-" + responseCode;
  }

  /**
   * HTTP codes 400 through 487 and 500 through 599, or downloader error codes -100 through -1,
   * count as retryable. E.g. 404 or -3 is retryable; 488, 302 or -101 is not.
   */
  private boolean isRetryableError(DownloadResponse response) {
    int httpCode = response.getResponseCode();
    int errorCode = response.getErrorCode();
    return (400 <= httpCode && httpCode < 488) || (500 <= httpCode && httpCode < 600)
        || (-100 <= errorCode && errorCode < 0);
  }

  /**
   * Needs a non-empty path naming an existing file of at least one byte; a zero-length file counts
   * as missing.
   */
  private boolean isPatchFileValid(String patchFile) {
    if (TextUtils.isEmpty(patchFile)) {
      return false;
    }
    File patchFileObj = new File(patchFile);
    return NullSafeOps.safeFileExists(patchFileObj) && patchFileObj.length() > 0;
  }

  /**
   * Hands a completed download to FsOperationExecutor. Priority 8 keeps its downloadImmediately
   * and downloadPriority values unless the ab_vita_set_immediatedownload_6030 flag is on; other
   * priorities are refreshed from the module's download listener before queueing.
   */
  private void scheduleDownload(final DownloadResponse response,
      final CompDownloadInfo compDownloadInfo) {
    boolean isBlackListAbTest = AbTest.instance()
        .isFlowControl("ab_vita_set_immediatedownload_6030", false);
    if (compDownloadInfo.downloadPriority != 8 || isBlackListAbTest) {
      compDownloadInfo.downloadImmediately = VitaContext.getModuleProvider().getDownloadListener()
          .isHighPriority(compDownloadInfo.remoteInfo.componentId);
      compDownloadInfo.downloadPriority = VitaContext.getModuleProvider().getDownloadListener()
          .getTaskPriority(compDownloadInfo.remoteInfo.componentId);
    }
    final long startTime = System.currentTimeMillis();
    Logger.d(TAG,
        "execute:run1 compId:%s, downloadImmediately:%b, downloadPriority:%d, startTime: %d, backgroundDownload: %b",
        compDownloadInfo.remoteInfo.componentId, compDownloadInfo.downloadImmediately,
        compDownloadInfo.downloadPriority, startTime, compDownloadInfo.remoteInfo.backgroundDownload);
    boolean async;
    // async is the inverse of backgroundDownload, so background components are queued with async
    // false; local builds also treat ids containing "titan" as background. startDownload applies
    // the same rule to setForceDownload.
    if (AppBuildConfig.isLocalBuild) {
      async = !compDownloadInfo.remoteInfo.backgroundDownload && !compDownloadInfo.remoteInfo.componentId.contains("titan");
    } else {
      async = !compDownloadInfo.remoteInfo.backgroundDownload;
    }
    // The queued work is runPatchTask; startTime lets it log how long the work waited in the
    // executor queue.
    FsOperationExecutor.getInstance().addTask(() -> runPatchTask(compDownloadInfo, startTime, response),
            compDownloadInfo.downloadPriority, async,
        compDownloadInfo.remoteInfo.sortSeq,
        compDownloadInfo.remoteInfo.componentId);
  }

  /**
   * Returns false for an empty path or a missing file instead of throwing. A FileNotFoundException
   * from opening the stream still propagates, and runPatchTask treats it as a failed check whose
   * message gets reported. The stream is closed whether verification returns or throws.
   */
  private boolean verifySign(String filePath, String sign) throws FileNotFoundException {
    if (TextUtils.isEmpty(filePath)) {
      return false;
    }
    File file = new File(filePath);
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

  /**
   * Tries the next URL first. For non-retryable errors it then also reports DOWNLOAD_FAILURE, and
   * tells download listeners with fail type 1 when acquireNextDownloadUrl finds nothing past the
   * current downloadingMeta.
   */
  private void handleDownloadFailed(DownloadResponse response, CompDownloadInfo compDownloadInfo) {
    Logger.i(TAG, "[download failed] %s", compDownloadInfo.remoteInfo.componentId);
    retryDownload(response, compDownloadInfo, "download failed");
    if (!isRetryableError(response)) {
      // Evaluated after retryDownload, whose startDownload may already have replaced
      // downloadingMeta with the retried URL, so an empty result means the chain holds nothing
      // past that URL.
      if (TextUtils.isEmpty(acquireNextDownloadUrl(compDownloadInfo).first)) {
        notifyDownloadFailed(compDownloadInfo.remoteInfo, 1);
      }
      ComponentReporter.reportUpdateStatus(
          PatchReport.PatchEvent.DOWNLOAD_FAILURE, compDownloadInfo);
    }
  }

  /**
   * Drops the failed task's record, then moves to the next URL in the fallback chain. With a URL
   * left, it marks the info degraded and starts a new request; with none left, it ends the
   * component as ALL_RETRY_FAIL with errorMsg appended to the message.
   */
  private void retryDownload(DownloadResponse response,
      CompDownloadInfo compDownloadInfo, String errorMsg) {
    Logger.i(TAG, "Retry download");
    IrisDownloadService.getInstance().removeInfoById(response.getId());
    String nextDownloadUrl = acquireNextDownloadUrl(compDownloadInfo).first;
    if (!TextUtils.isEmpty(nextDownloadUrl)) {
      Logger.i(TAG, "[Retry download] for %s",
          compDownloadInfo.remoteInfo.componentId);
      // Makes reportPatchType flag this and later downloads of the component as fallback
      // downloads.
      compDownloadInfo.isDegrade = true;
      startDownload(compDownloadInfo);
      getPatchType(compDownloadInfo, nextDownloadUrl);
    } else {
      notifyComponentResult(compDownloadInfo, false,
          new FetchReporter.FetchResult(FetchReporter.FetchResultType.ALL_RETRY_FAIL,
              "No more url to retry: " + errorMsg));
      Logger.e(TAG, "No more url to retry download: %s",
          compDownloadInfo.remoteInfo.componentId);
    }
  }

  /**
   * Runs after the signature passed. Diff packages are applied to the existing files, so this
   * confirms the old component, its directory and its manifest, prepares separate-file state, and
   * may move the component back before calling applyPatch. Returns true when the patch applied or
   * another process already installed the target version.
   */
  private boolean prepareAndPatch(DownloadResponse response,
      CompDownloadInfo compDownloadInfo) {
    if (compDownloadInfo == null) {
      notifyComponentResult(new CompDownloadInfo(null, ""), false,
          new FetchReporter.FetchResult(FetchReporter.FetchResultType.EXCEPTION_PROTECTION,
              "compDownloadInfo is null"));
      return false;
    }
    if (compDownloadInfo.remoteInfo == null) {
      notifyComponentResult(compDownloadInfo, false,
          new FetchReporter.FetchResult(FetchReporter.FetchResultType.EXCEPTION_PROTECTION,
              "compDownloadInfo remote is null"));
      return false;
    }
    // Patch listeners hear onDownloadSuccess here, once the signature has passed and before any
    // patch step.
    notifyVerifyPassed(compDownloadInfo.remoteInfo);
    Logger.i(TAG, "download succeed and sign is verified: %s",
            compDownloadInfo.remoteInfo.componentId);
    // Checked again although runPatchTask checked it before verification; a failure at this point
    // reports event 14 instead of 46.
    String patchFile = response.getFileSavePath();
    if (!isPatchFileValid(patchFile)) {
      Logger.e(TAG, "[Stop Patch] PatchFile not found for %s",
          compDownloadInfo.remoteInfo.componentId);
      reportFailure(14, "patchFile not found", compDownloadInfo, response);
      String errMsg = "PatchFile not found";
      notifyComponentResult(compDownloadInfo, false, new FetchReporter.FetchResult(
          FetchReporter.FetchResultType.PATCH_FAIL, errMsg));
      return false;
    }
    // Each branch below first confirms that the old component and its manifest are where the
    // patcher expects them. Missing pieces trigger a retry, and from any diff type
    // acquireNextDownloadUrl moves to a full package.
    if (isDiffPatch(compDownloadInfo, response)) {
      // New-layout components are stored per version: id "foo" at version "1.2.0" gets dirName
      // "foo" plus the separator plus "1.2.0", the same value applyPatch assigns again.
      if (NewDirCompUtils.isNewDirComp(compDownloadInfo.remoteInfo.componentId)) {
        compDownloadInfo.remoteInfo.dirName =
            compDownloadInfo.remoteInfo.componentId + File.separator + compDownloadInfo.remoteInfo.version;
        LocalComponentInfo oldComp = VitaContext.getModuleProvider().getFileStore().getComponent(compDownloadInfo.remoteInfo.componentId);
        // With no old local component, the diff has nothing to be applied to.
        if (oldComp == null) {
          Logger.w(TAG, "old local info is null, retry download, compId:%s",
                  compDownloadInfo.remoteInfo.componentId);
          retryDownload(response, compDownloadInfo, "old local info is null");
          return false;
        }
        String oldDirName = oldComp.dirName;
        // The old manifest is looked up in the old component's directory, not in the new version's
        // dirName assigned just above.
        File oldManifestFile = componentStore.getManifestFile(oldDirName, compDownloadInfo.remoteInfo.componentId);
        if (!NullSafeOps.safeFileExists(oldManifestFile)) {
          Logger.i(TAG, "[Stop Patch] old comp manifest not found, directly retry! %s",
                  compDownloadInfo.remoteInfo.componentId);
          reportFailure(21, "manifest not found", compDownloadInfo, response);
          componentStore.getComponentInfo(compDownloadInfo.remoteInfo.componentId);
          retryDownload(response, compDownloadInfo, "manifest not found");
          return false;
        }
      } else {
        // 只有差量更新才发生，下载完成后的一系列操作
        String sourcePath = componentStore.getLocalComponentAbsPath(compDownloadInfo.remoteInfo.componentId, compDownloadInfo.remoteInfo.dirName);
        // Older layout: the path derived from the recorded dirName must equal the component's
        // current directory. A mismatch means the diff's source directory is not the live one, so
        // DIR_MODIFY is reported and the next URL is tried.
        String localCompPath = componentStore.getComponentDirPath(compDownloadInfo.remoteInfo.componentId);
        if (TextUtils.isEmpty(sourcePath)) {
          Logger.e(TAG,
                  "[Stop Patch] sourcePath shouldn't be null. dirName: %s; componentKey: %s",
                  compDownloadInfo.remoteInfo.dirName,
                  compDownloadInfo.remoteInfo.componentId);
          notifyComponentResult(compDownloadInfo, false,
              new FetchReporter.FetchResult(FetchReporter.FetchResultType.EXCEPTION_PROTECTION,
                      "sourcePath shouldn't be null"));
          return false;
        }
        // 当路径不相等的时候
        if (!NullSafeOps.safeStringEquals(sourcePath, localCompPath)) {
          Logger.w(TAG, "comp %s dir change, retry download source: %s localPath: %s",
                  compDownloadInfo.remoteInfo.componentId, sourcePath, localCompPath);
          ComponentReporter.reportUpdateStatus(
              PatchReport.PatchEvent.DIR_MODIFY, compDownloadInfo);
          retryDownload(response, compDownloadInfo, "comp dir change");
          return false;
        }
        // The manifest in the recorded dirName must exist for the diff; when it is absent, event
        // 21 is reported and the next URL is tried.
        File manifestFile = componentStore.getManifestFile(compDownloadInfo.remoteInfo.dirName,
            compDownloadInfo.remoteInfo.componentId);
        if (!NullSafeOps.safeFileExists(manifestFile)) {
          Logger.i(TAG, "[Stop Patch] Manifest not found, directly retry! %s",
                  compDownloadInfo.remoteInfo.componentId);
          reportFailure(21, "manifest not found", compDownloadInfo, response);
          componentStore.getComponentInfo(compDownloadInfo.remoteInfo.componentId);
          retryDownload(response, compDownloadInfo, "manifest not found");
          return false;
        }
      }
      // file 差分更新前的准备
      if (VitaContext.getSeparatePatchManager().isFileSeparatePatchCompId(compDownloadInfo.remoteInfo.componentId)) {
        // Preparation runs only for a local component that is not already separate-patching and
        // has no absolute files dir yet. A failed preparation reports FILE_SEPA_PREPARE_FAILURE
        // with its reason and duration and retries; success reports the matching success event.
        LocalComponentInfo info = componentStore.getLocalComponent(compDownloadInfo.remoteInfo.componentId);
        if (info != null && !info.isFileSeparatePatching && TextUtils.isEmpty(info.getAbsFilesDir())) {
          long startTime = System.currentTimeMillis();
          android.util.Pair<Boolean, String> prepareFilePatchRet = componentStore
              .prepareSeparatePatch(compDownloadInfo.remoteInfo.componentId, info);
          long costTime = System.currentTimeMillis() - startTime;
          if (!UnboxGuard.booleanValue(prepareFilePatchRet.first)) {
            Logger.e(TAG, "[Stop Patch] fileSeparatePatchPrepare failed! %s",
                    compDownloadInfo.remoteInfo.componentId);
            ComponentReporter.reportFilePatch(PatchReport.PatchEvent.FILE_SEPA_PREPARE_FAILURE,
                    compDownloadInfo.remoteInfo.componentId, "", prepareFilePatchRet.second, costTime);
            componentStore.getComponentInfo(compDownloadInfo.remoteInfo.componentId);
            retryDownload(response, compDownloadInfo, "fileSeparatePatchPrepare failed");
            return false;
          } else {
            ComponentReporter.reportFilePatch(PatchReport.PatchEvent.FILE_SEPA_PREPARE_SUCCESS,
                    compDownloadInfo.remoteInfo.componentId, "", prepareFilePatchRet.second, costTime);
            Logger.i(TAG, "fileSeparatePatchPrepare success, compId is %s",
                    compDownloadInfo.remoteInfo.componentId);
          }
        }
      }
      // move comp back 前的准备
      LocalComponentInfo info = componentStore.getLocalComponent(compDownloadInfo.remoteInfo.componentId);
      // A non-empty absolute files dir means the files live elsewhere and must be moved back
      // before the diff; the move goes through the component manager for this id.
      if (info != null && !TextUtils.isEmpty(info.getAbsFilesDir())) {
        String originLocalVersion = compDownloadInfo.localVersion;
        String remoteVersion = compDownloadInfo.remoteInfo.version;
        long prepareMoveCompBackTime = System.currentTimeMillis();
        LocalComponentInfo finalInfo = info;
        android.util.Pair<Boolean, String> prepareMoveCompBackRet = VitaContext.getModuleProvider().getFileSource()
            .getComponentManager(compDownloadInfo.remoteInfo.componentId)
            .moveCompBack(compDownloadInfo.remoteInfo.componentId, finalInfo);
        long costTime = System.currentTimeMillis() - prepareMoveCompBackTime;
        if (!UnboxGuard.booleanValue(prepareMoveCompBackRet.first)) {
          Logger.e(TAG, "[Stop Patch] moveCompBack failed! %s ,reason: %s",
              compDownloadInfo.remoteInfo.componentId,
              prepareMoveCompBackRet.second);
          ComponentReporter.reportMovePatch(PatchReport.MoveCompBackEvent.MOVE_COMP_BACK_FAILURE,
              compDownloadInfo.remoteInfo.componentId, "", prepareMoveCompBackRet.second, costTime);
          // A failure whose reason is exactly "local comp version change" counts as success when a
          // fresh lookup shows the local version already equals the target. info is reassigned
          // inside the condition for that check.
          if (TextUtils.equals("local comp version change", prepareMoveCompBackRet.second)
              && (info = componentStore.getLocalComponent(compDownloadInfo.remoteInfo.componentId)) != null
              && TextUtils.equals(info.getCompVersion(), remoteVersion)) {
            Logger.i(TAG, "moveCompBack fail but update by other process");
            IrisDownloadService.getInstance().removeInfoById(response.getId());
            notifyComponentResult(compDownloadInfo, true, new FetchReporter.FetchResult(
                FetchReporter.FetchResultType.SUCCESS, "Component has been updated"));
            return true;
          }
          // 清除componentInfo，
          removeCompInfoOnMoveBackFail(compDownloadInfo, originLocalVersion, prepareMoveCompBackRet);
          retryDownload(response, compDownloadInfo, "moveCompBack failed");
          return false;
        } else {
          ComponentReporter.reportMovePatch(PatchReport.MoveCompBackEvent.MOVE_COMP_BACK_SUCCESS,
                  compDownloadInfo.remoteInfo.componentId, "",  prepareMoveCompBackRet.second, costTime);
          Logger.i(TAG, "moveCompBack success, compId is %s",
                  compDownloadInfo.remoteInfo.componentId);
        }
      }
    }

    // Component ids in the manager's getAllCompIds set stop here with a BLACK_LIST result. The
    // check comes after all diff preparation, including any moveCompBack.
    if (VitaContext.getVitaManager().getAllCompIds().contains(compDownloadInfo.remoteInfo.componentId)) {
      Logger.i(TAG, "[Stop Patch] Blacklist component: %s won't do Patch", compDownloadInfo.remoteInfo.componentId);
      notifyComponentResult(compDownloadInfo, false, new FetchReporter.FetchResult(
          FetchReporter.FetchResultType.BLACK_LIST, "is hit balck list"));
      return false;
    }

    Logger.i(TAG, "[Start patch] %s; [Patch type] %s; [Security Level] %s",
        compDownloadInfo.remoteInfo.componentId,
        getPatchType(compDownloadInfo, compDownloadInfo.downloadingMeta.first),
        compDownloadInfo.remoteInfo.securityLevel);
    // Tells the manager the file is ready, with old and new versions, before patching starts; done
    // only when the manager is a VitaManagerImpl.
    if (VitaContext.getVitaManager() instanceof VitaManagerImpl) {
      ((VitaManagerImpl) VitaContext.getVitaManager()).notifyCompFileReady(compDownloadInfo.remoteInfo.componentId,
          compDownloadInfo.localVersion, compDownloadInfo.remoteInfo.version);
    }
    return applyPatch(response, compDownloadInfo);
  }

  /**
   * Config vita_remove_comp_info_when_move_back_fail_7030 picks the mode. "0", the default, always
   * proceeds; "2" proceeds unless the move failed with "try lock fail when move comp back"; any
   * other value skips. Proceeding calls the file store's findComponent with the local version
   * recorded before the attempt.
   */
  private void removeCompInfoOnMoveBackFail(CompDownloadInfo compDownloadInfo, String originLocalVersion,
      android.util.Pair<Boolean, String> prepareMoveCompBackRet) {
    // 清除componentInfo，
    boolean removeCompInfo;
    String removeCompInfoMode = VitaContext.getConfigCenter().getString("vita_remove_comp_info_when_move_back_fail_7030", "0");
    if (TextUtils.equals("0", removeCompInfoMode)) {
      removeCompInfo = true;
    } else if (TextUtils.equals("2", removeCompInfoMode)) {
      removeCompInfo = !TextUtils.equals("try lock fail when move comp back", prepareMoveCompBackRet.second);
      if (!removeCompInfo) {
        Logger.i(TAG, "moveCompBack fail skip  removeCompInfo by try lock fail");
      }
    } else {
      Logger.i(TAG, "moveCompBack fail skip removeCompInfo");
      removeCompInfo = false;
    }
    if (removeCompInfo) {
      VitaContext.getModuleProvider().getFileStore()
          .findComponent(compDownloadInfo.remoteInfo.componentId, originLocalVersion);
    }
  }

  /**
   * Picks the package format from the URL suffix, hands the file to the component patcher and, on
   * success, reports, updates the index and notifies. This method neither notifies nor retries on
   * a false patch result; those happen in the listener's onPatchFailed when the patcher calls it.
   */
  private boolean applyPatch(final DownloadResponse response,
      final CompDownloadInfo compDownloadInfo) {
    String compId = compDownloadInfo.remoteInfo.componentId;
    if (compId == null) {
      VitaContext.getErrorReporter().onUnexpected("comp id is null");
      return false;
    }
    // Stored on the info so failure reports carry is_support_zip_patch.
    compDownloadInfo.isSupportZipDiff = ABUtils.isSupportZipDiff();
    ComponentReporter.reportUpdateStatus(PatchReport.PatchEvent.START_PATCH, compDownloadInfo);
    // The decrypt events bracket the patch only for security levels where VitaCipher reports
    // encryption enabled.
    if (VitaCipher.isCipherEnabled(compDownloadInfo.remoteInfo.securityLevel)) {
      ComponentReporter.reportUpdateStatus(PatchReport.PatchEvent.START_DECRYPT, compDownloadInfo);
    }

    // Timing state lives in the listener: start is set at onPatchStart and end at onPatchApplied.
    // E.g. start 1000, applied 1600 and success 1750 give patchTime 600 and patchUpgradeTime 150.
    // This assumes onPatchApplied runs before onPatchSuccess.
    PatchProcess.Listener patchListener =
        new PatchProcess.Listener() {
          long start;
          long end;

          @Override
          public void onPatchStart(PatchApplier patchApplier) {
            // The applier writes decrypt and decompress durations into the same info that later
            // reports carry.
            patchApplier.setListener(new PatchCallback() {
              @Override
              public void onPatchStarted(long decryptTime) {
                compDownloadInfo.decryptTime = decryptTime;
              }

              @Override
              public void onPatchFinished(long decompressTime) {
                compDownloadInfo.decompressTime = decompressTime;
              }
            });
            start = System.currentTimeMillis();
            ComponentReporter.reportUpdateStatus(
                PatchReport.PatchEvent.PATCH_TO_EXTRA_DIR_START, compDownloadInfo);
          }

          @Override
          public void onPatchApplied() {
            end = System.currentTimeMillis();
            compDownloadInfo.patchTime = end - start;
            Logger.i(TAG, "compId is %s, patch time is %s",
                compDownloadInfo.remoteInfo.componentId,
                compDownloadInfo.patchTime);
            ComponentReporter.reportUpdateStatus(
                PatchReport.PatchEvent.PATCH_TO_EXTRA_DIR_SUCCESS,
                compDownloadInfo);
          }

          @Override
          public void onPatchSuccess() {
            long nowTime = System.currentTimeMillis();
            compDownloadInfo.patchUpgradeTime = nowTime - end;
            Logger.i(TAG, "compId is %s, patch upgrade time is %s",
                compDownloadInfo.remoteInfo.componentId,
                compDownloadInfo.patchUpgradeTime);
            ComponentReporter.reportUpdateStatus(
                PatchReport.PatchEvent.PATCH_UPGRADE_SUCCESS,
                compDownloadInfo);
            // For new-layout components, manifest files are saved for the version directory after
            // the upgrade, using the same id-plus-version name assigned before patching.
            if (NewDirCompUtils.isNewDirComp(compDownloadInfo.remoteInfo.componentId)) {
              String newDirName = compDownloadInfo.remoteInfo.componentId + File.separator + compDownloadInfo.remoteInfo.version;
              Logger.i(TAG, "patch success, clean redundancy files in new dir according to manifest file, dir is %s", newDirName);
              componentStore.saveManifestFiles(compDownloadInfo.remoteInfo.componentId, newDirName);
            }
          }

          @Override
          public void onPatchFailed(Exception e) {
            // Reporting is skipped when a fatal error with the same message was already reported
            // for this component version; the retry at the end runs regardless.
            if (compDownloadInfo != null && compDownloadInfo.remoteInfo != null) {
              if (shouldReportPatchFailure(e, compDownloadInfo.remoteInfo.componentId,
                  compDownloadInfo.remoteInfo.version)) {
                VitaDownloaderV2.this.onPatchFailed(e, compDownloadInfo, response);
                // Only fatal errors are remembered, so a non-fatal failure is reported on each
                // occurrence.
                if (isFatalPatchError(e)) {
                  blockedPatchKeys.add(buildPatchFailKey(e, compDownloadInfo.remoteInfo.componentId,
                      compDownloadInfo.remoteInfo.version));
                }
                // Low storage also starts the module's cleaner before the retry below.
                if (isLowStorageError(e)) {
                  Logger.i(TAG, "on patch fail because of low storage, invoke clean");
                  //onPatchFail 时清理磁盘
                  VitaContext.getModuleProvider().getCleaner().start(null);
                }
              }
            }
            retryDownload(response, compDownloadInfo, NullSafeOps.safeExceptionMessage(e));
          }
        };

    // The package format comes from the URL suffix. .br counts only with Brotli support. An
    // unrecognized suffix reports event 10, starts a retry and skips the patch call below.
    if (brotliSupported && compDownloadInfo.downloadingMeta.first != null && compDownloadInfo.downloadingMeta.first.endsWith(".br")) {
      // The chosen format is stored in remoteInfo.extraInfo, and remoteInfo is the object handed
      // to the patcher below.
      compDownloadInfo.remoteInfo.extraInfo = "br";
    } else if (compDownloadInfo.downloadingMeta.first != null && compDownloadInfo.downloadingMeta.first.endsWith(".7z")) {
      compDownloadInfo.remoteInfo.extraInfo = "7z";
    } else if (compDownloadInfo.downloadingMeta.first != null && compDownloadInfo.downloadingMeta.first.endsWith(".zip")) {
      compDownloadInfo.remoteInfo.extraInfo = "zip";
    } else {
      String errorMsg = SafeCalls.formatSafely("wrong component format: neither br, 7z nor zip. Url is: %s", compDownloadInfo.downloadingMeta.first);
      Logger.e(TAG, errorMsg);
      reportFailure(10, errorMsg, compDownloadInfo,
          response);
      retryDownload(response, compDownloadInfo, "wrong component format: neither br, 7z nor zip");
      return false;
    }

    boolean patchApplied;
    // New-layout components go to upgradeToUpgradingPool, with a diff flag computed from the
    // response URL and the id-plus-version dirName. Others use patchComponent, which is given no
    // diff flag here.
    if (NewDirCompUtils.isNewDirComp(compDownloadInfo.remoteInfo.componentId)) {
      boolean diffPatch = isDiffPatch(compDownloadInfo, response);
      compDownloadInfo.remoteInfo.dirName = compDownloadInfo.remoteInfo.componentId + File.separator + compDownloadInfo.remoteInfo.version;
      patchApplied = VitaContext.getLoadTracker().getComponentPatcher(compDownloadInfo.remoteInfo.componentId)
          .upgradeToUpgradingPool(response.getFileSavePath(), diffPatch, compDownloadInfo.remoteInfo, patchListener);
    } else {
      patchApplied = VitaContext.getLoadTracker().getComponentPatcher(compDownloadInfo.remoteInfo.componentId)
          .patchComponent(response.getFileSavePath(), compDownloadInfo.remoteInfo, patchListener);
    }

    Logger.i(TAG, "[Patch result] %s, compId is %s ", patchApplied, compDownloadInfo.remoteInfo.componentId);
    // 删除DB数据，Patch完成后
    IrisDownloadService.getInstance().removeInfoById(response.getId());
    // The Iris record is removed and trash cleanup scheduled before the result is checked, so
    // neither outcome leaves the old task for checkDownloadQueue to find.
    VitaContext.getFileManager().cleanTrashAsync();

    // This branch neither notifies nor retries; failure handling sits in the listener's
    // onPatchFailed.
    if (!patchApplied) {
      Logger.i(TAG, "patch not success, compId is %s", compDownloadInfo.remoteInfo.componentId);
      return false;
    }
    if (VitaCipher.isCipherEnabled(compDownloadInfo.remoteInfo.securityLevel)) {
      ComponentReporter.reportUpdateStatus(PatchReport.PatchEvent.DECRYPT_SUCCESS,
          compDownloadInfo);
    }
    ComponentReporter.reportUpdateStatus(
        PatchReport.PatchEvent.PATCH_SUCCESS, compDownloadInfo);
    notifyPatchSuccess(compDownloadInfo.remoteInfo);

    // Index creation uses the dir name, unique name and version from the file store's entry; it is
    // skipped when no entry is found.
    LocalComponentInfo localComp = VitaContext.getModuleProvider()
        .getFileStore()
        .getComponent(compDownloadInfo.remoteInfo.componentId);
    if (localComp != null) {
      CompIndexHelper.getInstance()
          .upgradeCreateIndex(localComp.dirName, localComp.uniqueName, localComp.version);
    }
    CompResourceVisitHelper.getInstance().updateCompId(compDownloadInfo.remoteInfo.componentId);
    String compUniqueName = compDownloadInfo.remoteInfo.componentId;
    if (VitaContext.getVitaManager() instanceof VitaManagerImpl) {
      ((VitaManagerImpl) VitaContext.getVitaManager()).postCompUpdated(compUniqueName);
    }
    // The success notification goes last, after index and visit-helper updates and
    // postCompUpdated.
    notifyComponentResult(compDownloadInfo, true,
        new FetchReporter.FetchResult(FetchReporter.FetchResultType.SUCCESS, null));
    return true;
  }

  /**
   * Removes this component from its directory's downloading set. When that write commits and no
   * ids remain for the directory, the directory is cleaned synchronously.
   */
  private void clearDownloadingRecord(CompDownloadInfo retInfo, String dirName) {
    if (removeDownloadingComponent(dirName, retInfo.remoteInfo.componentId)) {
      /** 全部下载完成，删除文件夹 */
      if (noDownloadingComponents(dirName)) {
        componentStore.cleanComponentDirSync(dirName);
      }
    }
  }

  /**
   * Classifies by response.getUrl(), the URL actually downloaded. Any of the three diff labels
   * counts as a diff; anything else, UNKNOWN included, is a full package.
   */
  private boolean isDiffPatch(CompDownloadInfo compDownloadInfo, DownloadResponse response) {
    String patchType = getPatchType(compDownloadInfo, response.getUrl());
    return NullSafeOps.safeStringEquals(DiffType.BR_DIFF.label, patchType)
          || NullSafeOps.safeStringEquals(DiffType.Z7_DIFF.label, patchType)
          || NullSafeOps.safeStringEquals(DiffType.ZIP_DIFF.label, patchType);
  }

  /**
   * Reports a patch failure. Non-fatal errors also emit DECRYPT_FAILURE for a PatchException, then
   * PATCH_FAILURE, then onPatchFailure type 0 when no further URL remains. Fatal ones skip those
   * but still send event 7 and, for a PatchException, event 23.
   */
  private void onPatchFailed(Exception e, CompDownloadInfo compDownloadInfo,
      DownloadResponse response) {
    boolean fatalPatchError = isFatalPatchError(e);
    if (!fatalPatchError) {
      if (e instanceof PatchException) {
        ComponentReporter.reportUpdateStatus(PatchReport.PatchEvent.DECRYPT_FAILURE,
                compDownloadInfo);
      }
      ComponentReporter.reportUpdateStatus(PatchReport.PatchEvent.PATCH_FAILURE,
              compDownloadInfo);
      if (TextUtils.isEmpty(acquireNextDownloadUrl(compDownloadInfo).first)) {
        notifyPatchFailed(compDownloadInfo.remoteInfo, 0);
      }
    }

    // -1 and an empty name stay as the values when the exception is neither zip type.
    long curPatchingFileSize = -1;
    String curPatchingFileName = "";
    StringMapBuilder extraMapBuilder = StringMapBuilder.create();
    // 补丁文件读取失败
    if (e instanceof ZipReadException) {
      // For a read failure, the entry name and offset fill the file name and size fields.
      ZipReadException readException = (ZipReadException) e;
      curPatchingFileName = readException.entryName;
      curPatchingFileSize = readException.offset;
    } else if (e instanceof ZipVerifyException) {
      // Verify failures also put the zip diff result code and retry flag into the extras before
      // the common keys are added.
      ZipVerifyException verifyException = (ZipVerifyException) e;
      curPatchingFileName = verifyException.fileName;
      curPatchingFileSize = verifyException.fileSize;
      extraMapBuilder.put("zip_patch_resultCode", verifyException.errorCode + "");
      extraMapBuilder.put("is_zip_patch_available", verifyException.isRetryable + "");
      Logger.e(TAG, "[Patch Fail] apk diff info code: %d; isSupportZipPatch: %b; isZipPatchAvailable: %b",
              verifyException.errorCode, verifyException.isFatal, verifyException.isRetryable);
    }

    Logger.e(TAG, "[Patch Fail] compName: %s; error: %s; curPatchingFile: %s; curFileSize: %d",
        compDownloadInfo.remoteInfo.componentId,
        NullSafeOps.safeExceptionMessage(e),
        curPatchingFileName, curPatchingFileSize);

    // Free data space, formatted by Formatter.formatFileSize, goes into available_space.
    long availableDataSize = VitaUtils.getAvailableDataSize();
    Context context = PddActivityThread.currentApplication();
    String availableDataSizeStr = Formatter
        .formatFileSize(context.getApplicationContext(), availableDataSize);

    // Checked in remoteInfo.dirName, which for new-layout components is already the
    // id-plus-version directory assigned earlier in this flow.
    File compManifestFile = componentStore.getManifestFile(compDownloadInfo.remoteInfo.dirName,
        compDownloadInfo.remoteInfo.componentId);

    // zip_diff_files is sent only when the info recorded some; an empty value leaves the key out.
    if (!TextUtils.isEmpty(compDownloadInfo.zipDiffFiles)) {
      extraMapBuilder.put("zip_diff_files", compDownloadInfo.zipDiffFiles);
    }

    // 获取参数，组装并上报
    Map<String, String> params = extraMapBuilder
        .put("available_space", availableDataSizeStr)
        .put("patching_file_name", curPatchingFileName)
        .put("patching_old_file_size", String.valueOf(curPatchingFileSize))
        .put("lock_file_existed", String.valueOf(false))
        .put("manifest_exists", String.valueOf(NullSafeOps.safeFileExists(compManifestFile)
            && compManifestFile.length() > 0))
        .put("secure_level", String.valueOf(compDownloadInfo.remoteInfo.securityLevel))
        .put("secure_key", String.valueOf(compDownloadInfo.remoteInfo.securityKey))
        .put("secure_version", String.valueOf(VitaContext.getCipher().getCipherVersion()))
        .put("is_support_zip_patch", String.valueOf(compDownloadInfo.isSupportZipDiff))
        .put("is_zip_diff_package", String.valueOf(compDownloadInfo.isZipDiffPackage)).getParams();
    // Event 7 carries the combined extras; reportEvent overlays them on its standard parameters.
    reportEvent(7, NullSafeOps.safeExceptionMessage(e),
        compDownloadInfo, response, params);
    // Cipher failures get a second report, event 23, with only the security parameters.
    if (e instanceof PatchException) {
      Map<String, String> cryptoParams = StringMapBuilder.create()
          .put("secureLevel", String.valueOf(compDownloadInfo.remoteInfo.securityLevel))
          .put("secureKey", String.valueOf(compDownloadInfo.remoteInfo.securityKey))
          .put("secureVersion", String.valueOf(VitaContext.getCipher().getCipherVersion()))
          .getParams();
      reportEvent(23, NullSafeOps.safeExceptionMessage(e),
          compDownloadInfo, response, cryptoParams);
    }
  }

  /**
   * Non-fatal errors report every time; a fatal one reports until its key from buildPatchFailKey
   * is in blockedPatchKeys.
   */
  private boolean shouldReportPatchFailure(Exception e, String compId, String compVer) {
    if (isFatalPatchError(e)) {
      return !blockedPatchKeys.contains(buildPatchFailKey(e, compId, compVer));
    }
    return true;
  }

  /**
   * Key is id plus version plus exception message, e.g. "a", "1.2" and "Permission denied" give
   * "a1.2Permission denied".
   */
  private String buildPatchFailKey(Exception e, String compId, String compVer) {
    return compId + compVer + NullSafeOps.safeExceptionMessage(e);
  }

  /**
   * Fatal means the message matches the low-storage or permission patterns. Such failures are
   * reported once per key and do not take the non-fatal listener path in onPatchFailed.
   */
  private boolean isFatalPatchError(Exception e) {
    return isLowStorageError(e) || isPermissionError(e);
  }

  /**
   * Substring match on the exception message; an empty message is not treated as low storage.
   */
  private boolean isLowStorageError(Exception e) {
    String exceptionMsg = NullSafeOps.safeExceptionMessage(e);
    if (TextUtils.isEmpty(exceptionMsg)) {
      return false;
    }
    return exceptionMsg.contains("No space left on device")
        || exceptionMsg.contains("Disk space overflow")
        || exceptionMsg.contains("write failed: ENOSPC (No space left on device)")
        || exceptionMsg.contains("open failed: ENOSPC (No space left on device)");
  }

  /**
   * Matches read-only file system or permission-denied text; an empty message gives false.
   */
  private boolean isPermissionError(Exception e) {
    String exceptionMsg = NullSafeOps.safeExceptionMessage(e);
    if (TextUtils.isEmpty(exceptionMsg)) {
      return false;
    }
    return exceptionMsg.contains("Read-only file system") || exceptionMsg.contains("Permission denied");
  }

  /**
   * Public form that reports an event with only the standard parameters.
   */
  public void reportFailure(int event, String reason, CompDownloadInfo compDownloadInfo,
      DownloadResponse response) {
    reportEvent(event, reason, compDownloadInfo, response, null);
  }

  /**
   * Builds the standard parameters, overlays extra on top so an extra key with the same name
   * replaces the standard value, and sends through the module reporter. response must be non-null
   * because its URL is read.
   */
  private void reportEvent(int event, String reason, CompDownloadInfo compDownloadInfo,
      DownloadResponse response, Map<String, String> extra) {
    // realLocalVersion is read at report time, so it can differ from localVersion, which was
    // recorded when the request was built.
    Map<String, String> params = StringMapBuilder.create()
        .put("compName", CompIdUtils.getCompId(compDownloadInfo.remoteInfo.componentId))
        .put("localVersion", compDownloadInfo.localVersion)
        .put("newVersion", compDownloadInfo.remoteInfo.version)
        .put("downloadUrl", response.getUrl())
        .put("patchType", getPatchType(compDownloadInfo, response.getUrl()))
        .put("realLocalVersion",
            componentStore.getComponentVersion(compDownloadInfo.remoteInfo.componentId))
        .put("irisDownloader", "true")
        .getParams();
    if (extra != null && NullSafeOps.safeMapSize(extra) > 0) {
      params.putAll(extra);
    }
    VitaContext.getModuleProvider().getReporter().report(
        compDownloadInfo.remoteInfo.componentId, event, reason, params);
  }

  /**
   * 下载所有需要更新的组件。
   */
  private void downloadComponents(List<CompDownloadInfo> compInfos) {
    // markDownloadingComponents may remove entries from compInfos, so the loop below sees only
    // components whose directory record was committed.
    int count = NullSafeOps.safeListSize(compInfos);
    if (count > 0) {
      markDownloadingComponents(compInfos);
      for (Iterator<CompDownloadInfo> it = NullSafeOps.safeListIterator(compInfos);
          it.hasNext(); ) {
        CompDownloadInfo compDownloadInfo = it.next();
        if (compDownloadInfo == null) {
          continue;
        }
        // A blocked id and version ends with EXCEPTION_PROTECTION "version block" and no request.
        if (compDownloadInfo.remoteInfo != null
            && VitaContext.getVitaManager()
            .isCompBlocked(compDownloadInfo.remoteInfo.componentId, compDownloadInfo.remoteInfo.version)) {
          notifyComponentResult(compDownloadInfo, false, new FetchReporter.FetchResult(
              FetchReporter.FetchResultType.EXCEPTION_PROTECTION, "version block"));
        } else {
          notifyDownloadStart(compDownloadInfo.remoteInfo);
          // startDownload also returns true when an existing task is still running or was resumed.
          // It returns false when a stored task has a newer version, the URL is empty, or the
          // request throws; those cases end here as DOWNLOAD_HANDLE_ERROR.
          if (!startDownload(compDownloadInfo)) {
            notifyComponentResult(compDownloadInfo, false,
                new FetchReporter.FetchResult(FetchReporter.FetchResultType.DOWNLOAD_HANDLE_ERROR,
                    "download failed"));
          }
        }
      }
    }
  }

  /**
   * 按目录把正在下载的组件记录到本地存储，记录失败的组件从列表中移除。
   */
  private void markDownloadingComponents(List<CompDownloadInfo> compInfos) {
    // Groups ids by dirName, e.g. A and B in "d" and C in "e" give d to {A, B} and e to {C}. Each
    // group overwrites the stored set for its directory rather than merging with it.
    Map<String, Set<String>> map = new HashMap<>();
    for (Iterator<CompDownloadInfo> it = NullSafeOps.safeListIterator(compInfos); it.hasNext(); ) {
      CompDownloadInfo componentInfo = it.next();
      String dirName = componentInfo.remoteInfo.dirName;
      String componentKey = componentInfo.remoteInfo.componentId;
      Set<String> componentKeys;
      if (map.containsKey(dirName)) {
        componentKeys = (Set<String>) NullSafeOps.safeMapGet(map, dirName);
      } else {
        componentKeys = new HashSet<>();
      }
      componentKeys.add(componentKey);
      NullSafeOps.safeMapPut(map, componentInfo.remoteInfo.dirName, componentKeys);
    }
    for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
      boolean succeed = prefs.edit()
          .putStringSet("vita_downloading_components_" + entry.getKey(),
              entry.getValue())
          .commit();
      // When a directory's write does not commit, every component of that group is dropped from
      // compInfos, so none of them is downloaded.
      if (!succeed) {
        Set<String> lockedComponentKeys = entry.getValue();
        if (lockedComponentKeys == null) {
          continue;
        }
        for (Iterator<CompDownloadInfo> it = NullSafeOps.safeListIterator(compInfos);
            it.hasNext(); ) {
          CompDownloadInfo componentInfo = it.next();
          if (componentInfo != null && lockedComponentKeys.contains(componentInfo.remoteInfo.componentId)) {
            it.remove();
          }
        }
      }
    }
  }

  /**
   * 某个组件更新完成后，将已加锁的组件列表对应的组件删除。
   */
  private synchronized boolean removeDownloadingComponent(String dirName, String key) {
    // Works on a copy of the stored set, removes the key and writes the copy back. synchronized so
    // two completions for one directory in this instance cannot overwrite each other's removal.
    Set<String> components =
        new HashSet<>(
            prefs.getStringSet("vita_downloading_components_" + dirName, new HashSet<>()));
    components.remove(key);
    // Returns whether the write committed; clearDownloadingRecord cleans the directory only after
    // a committed removal.
    return prefs.edit()
        .putStringSet("vita_downloading_components_" + dirName, components)
        .commit();
  }

  /**
   * 是否所有需要更新的组件下载完成。
   */
  private boolean noDownloadingComponents(String dirName) {
    // A directory with no stored set counts as having none pending.
    Set<String> components =
        prefs.getStringSet("vita_downloading_components_" + dirName, new HashSet<>());
    return components.isEmpty();
  }

  /**
   * 清空正在处理的组件记录，并通知更新的组件信息，下载成功/失败等。
   */
  private void notifyComponentResult(CompDownloadInfo compDownloadInfo,
      boolean success,
      FetchReporter.FetchResult result) {
    // Clears the whole shared registry, not only this component's entry, before any notification.
    componentLock.clear();
    // A null info or remoteInfo skips the manager notification.
    if (compDownloadInfo != null) {
      RemoteComponentInfo remoteComp = compDownloadInfo.remoteInfo;
      if (remoteComp != null) {
        notifyManagerResult(success, result, remoteComp.componentId);
      }
    }
  }

  /**
   * Forwards the result for the given ids to VitaManagerImpl.notifyUpdateFinish when the ids array
   * is non-null.
   */
  private void notifyManagerResult(boolean success, FetchReporter.FetchResult result,
      String... componentIds) {
    if (componentIds != null) {
      ((VitaManagerImpl) VitaContext.getVitaManager()).notifyUpdateFinish(success, result, componentIds);
    }
  }

  /**
   * 使用Download下载组件。
   */
  private boolean startDownload(CompDownloadInfo compDownloadInfo) {
    // Key under which the task id is stored in prefs and read back by checkDownloadQueue, e.g.
    // "vita-comp-foo".
    String callerKey = "vita-comp-" + compDownloadInfo.remoteInfo.componentId;
    // The next URL in the fallback chain, chosen from the current downloadingMeta; on a first
    // request that is the diff or full package picked by the UNKNOWN case.
    Pair<String, String> downloadUrlInfo = acquireNextDownloadUrl(compDownloadInfo);
    Pair<Boolean, Boolean> downloadedPair =
        checkDownloadQueue(callerKey, compDownloadInfo.remoteInfo.componentId,
            downloadUrlInfo.first, compDownloadInfo.remoteInfo.version, compDownloadInfo.downloadPriority);
    // A first value of false means an existing task decides the outcome and second is returned as
    // is; true goes on to build a new request.
    if (downloadedPair.first != null && !UnboxGuard.booleanValue(downloadedPair.first)) {
      return downloadedPair.second != null && UnboxGuard.booleanValue(downloadedPair.second);
    }
    DownloadRequest.RequestBuilder builder = new DownloadRequest.RequestBuilder();
    if (!TextUtils.isEmpty(downloadUrlInfo.first)) {
      // Under vita_enable_replace_host_7250, priorities other than 8 get a rewritten host;
      // priority 8 keeps the original URL.
      if (AbTest.isTrue("vita_enable_replace_host_7250", false)) {
        if (compDownloadInfo.downloadPriority != 8) {
          // 重写host
          String url = HostUtil.replaceHost(downloadUrlInfo.first);
          builder.setUrl(url);
        } else {
          builder.setUrl(downloadUrlInfo.first);
        }
        // 命中实验且链接满足条件时设置 taskId
        boolean enableSetTaskId = AbTest.isTrue("vita_enable_set_task_id_7270", false);
        // The task id is the lowercase MD5 of the original, not rewritten, URL, so the same source
        // URL maps to the same id.
        if (enableSetTaskId && HostUtil.containsHost(downloadUrlInfo.first)) {
          String taskId = Md5Utils.md5OfLowerCase(downloadUrlInfo.first);
          builder.setTaskId(taskId);
          Logger.i(TAG,
              "set taskId: %s, compId: %s, downloadPriority: %s",
              taskId,
              compDownloadInfo.remoteInfo.componentId,
              compDownloadInfo.downloadPriority);
        }
      } else {
        builder.setUrl(downloadUrlInfo.first);
      }
    } else {
      Logger.i(TAG, "download url is empty");
      return false;
    }
    // Set only once the URL is known to be non-empty; later steps read first as the downloaded URL
    // and second as the expected signature.
    compDownloadInfo.downloadingMeta = downloadUrlInfo;
    // Network type follows the priority through mapDownloadPriority; priority 8 also lets the
    // downloader retry.
    builder.setNetworkType(mapDownloadPriority(compDownloadInfo.downloadPriority));
    if (compDownloadInfo.downloadPriority == 8) {
      builder.setAllowRetry(true);
    }
    // startTime is set before the info is serialized into the request category, so the JSON
    // includes it.
    compDownloadInfo.startTime = System.currentTimeMillis();
    builder.setCategory(GsonUtil2.toJson(compDownloadInfo))
        .setTag("vita_download_channel")
        .setVerbose(false);
    builder.setEngine(DownloadEngine.CDN);

    boolean asyncDownload;
    if (AppBuildConfig.isLocalBuild) {
      asyncDownload = compDownloadInfo.remoteInfo.backgroundDownload
              || compDownloadInfo.remoteInfo.componentId.contains("titan");
    } else {
      asyncDownload = compDownloadInfo.remoteInfo.backgroundDownload;
    }
    // Background components, and in local builds ids containing "titan", are sent with force
    // download, the inverse of the async flag used in scheduleDownload.
    builder.setForceDownload(asyncDownload);
    Logger.i(TAG,
        "[Start download component] compUniqueName: %s; RemoteVersion: %s;  LocalVersion: %s; urlType: %s; securityLevel: %d; background: %b",
        compDownloadInfo.remoteInfo.componentId, compDownloadInfo.remoteInfo.version,
        compDownloadInfo.localVersion,
        getPatchType(compDownloadInfo, downloadUrlInfo.first),
        compDownloadInfo.remoteInfo.securityLevel, compDownloadInfo.remoteInfo.backgroundDownload);
    try {
      DownloadCaller<DownloadResponse> caller = IrisDownloadService.getInstance().newCaller(builder.build());
      if (caller != null) {
        caller.startWithCallback(downloadCallback);
        // The task id is saved under callerKey only when the caller exposes a task; without it,
        // the next checkDownloadQueue finds no stored task and starts fresh.
        CallerInfo task = caller.getTask();
        if (task != null) {
          prefs.putString(callerKey, task.getId());
        }
      }
      ComponentReporter
          .reportUpdateStatus(PatchReport.PatchEvent.START_DOWNLOAD, compDownloadInfo);
    } catch (Exception e) {
      // Any exception while building or starting the request reports tag 12 with its message and
      // makes this method return false.
      VitaContext.getModuleProvider().getReporter().reportTagMessage(compDownloadInfo.remoteInfo.componentId, 12,
          NullSafeOps.safeExceptionMessage(e));
      Logger.e(TAG, "Ready to download: %s", NullSafeOps.safeExceptionMessage(e));
      return false;
    }
    return true;
  }

  /**
   * 4 and 8 pass through; any other value, such as 0 or 6, becomes 2.
   */
  private int mapDownloadPriority(int priority) {
    switch (priority) {
      case 4:
        return 4;
      case 8:
        return 8;
      default:
        return 2;
    }
  }

  /**
   * Static lookup of the diff type's label; a null type gives the UNKNOWN label.
   */
  private static String getPatchType(CompDownloadInfo info, String url) {
    DiffType patchType = DownloadDiffHelper.resolveDiffType(info, url);
    if (patchType != null) {
      return patchType.label;
    }
    return DiffType.UNKNOWN.label;
  }

  /**
   * 检查这个请求是否需要下载。
   */
  private Pair<Boolean, Boolean> checkDownloadQueue(String callerKey,
      String compId,
      String currentUrl, String discoveredVer, int downloadPriority) {
    // Returns (proceed, result): (true, false) lets startDownload build a new request, and (false,
    // x) makes startDownload return x. A stored task for callerKey is compared with the new
    // request by URL, then local version, then target version, then status.
    CallerInfo downloadTask = getDbDownloadTask(callerKey);
    if (downloadTask != null && !TextUtils.isEmpty(downloadTask.getAppData())) {
      CompDownloadInfo downloadInfo =
          GsonSafeParser.fromJsonSafely(gson,
                  downloadTask.getAppData(),
                  CompDownloadInfo.class);
      // Stored data that cannot be parsed: drop the task and start over.
      if (downloadInfo == null) {
        downloader.removeInfoById(downloadTask.getId());
        return Pair.create(true, false);
      }
      // With the URL check enabled, a stored task for a different URL is discarded.
      boolean isTmdDownloadUrl =
              ABUtils.isCompDownloadUrlCheck() && !TextUtils.equals(downloadTask.getUrl(), currentUrl);
      if (isTmdDownloadUrl) {
        Logger.i(TAG, "url changed, it needs to download new url, compName=%s", compId);
        downloader.removeInfoById(downloadTask.getId());
        return Pair.create(true, false);
      }

      String realLocalVer = componentStore.getComponentVersion(compId);
      boolean compFromQueue = VitaContext.getModuleProvider().getDownloadListener().getDownloadingComponents().containsKey(compId);
      String originLocalVersion = downloadInfo.localVersion;
      // With ab_vita_ignore_so_version_check_6410 on, which is its default, a local version change
      // is ignored for components in the download listener's current downloading map; with it off,
      // any change discards the task.
      if (VitaContext.getConfigCenter().getBoolean("ab_vita_ignore_so_version_check_6410", true)) {
        if (!compFromQueue && !TextUtils.equals(realLocalVer, originLocalVersion)) {
          Logger.i(TAG,
              "localVersion has changed, download a new one. originLocalVersion: %s; curLocalVer: %s",
              originLocalVersion, realLocalVer);
          downloader.removeInfoById(downloadTask.getId());
          return Pair.create(true, false);
        }
      } else {
        if (!TextUtils.equals(realLocalVer, originLocalVersion)) {
          Logger.i(TAG,
              "localVersion has changed, download a new one. originLocalVersion: %s; curLocalVer: %s",
              originLocalVersion, realLocalVer);
          downloader.removeInfoById(downloadTask.getId());
          return Pair.create(true, false);
        }
      }

      String downloadingVer = downloadInfo.remoteInfo.version;
      Logger.i(TAG,
               "[checkDownloadQueue] compKey: %s existed DB version: %s; targetVersion: %s; download Status: %d",
               downloadInfo.remoteInfo.componentId,
               downloadingVer,
               discoveredVer,
               downloadTask.getStatus());

      // 更新Iris的优先级
      IrisDownloadService.getInstance().updateIrisPriority(downloadTask.getId(),
                                    mapDownloadPriority(downloadPriority));

      // Going by the logs, a newer target drops the old task and proceeds, while a newer stored
      // task refuses with (false, false).
      if (VersionUtils.isRightLarger(downloadingVer, discoveredVer)) {
        Logger.i(TAG,
                 "[checkDownloadQueue] targetVersion > downloadingVersion => "
                 + "Allow download");
        downloader.removeInfoById(downloadTask.getId());
      } else if (VersionUtils.isRightLarger(discoveredVer, downloadingVer)) {
        Logger.i(TAG,
                 "[checkDownloadQueue] downloadingVersion > targetVersion => "
                 + "Disallow download");
        return Pair.create(false, false);
      } else {
        // Same version: status 1 or 2 leaves the task running and returns true; 4 or 8 resumes it
        // with downloadCallback; 16 drops it and starts again; any other status starts again
        // without removing the record.
        int status = downloadTask.getStatus();
        if (status == 2 || status == 1) {
          Logger.i(TAG, "[checkDownloadQueue] downloadingVersion is downloading => Disallow download");
          return Pair.create(false, true);
        } else if (status == 4 || status == 8) {
          Logger.i(TAG, "[checkDownloadQueue] downloadingVersion is pausing / successFul, continue to download logic => Allow download");
          // 继续之前的下载任务
          downloader.resume(downloadTask.getId(), downloadCallback);
          return Pair.create(false, true);
        } else if (status == 16) {
          Logger.i(TAG, "[checkDownloadQueue] downloadingVersion failed to download  => Allow download");
          downloader.removeInfoById(downloadTask.getId());
        }
      }
      return Pair.create(true, false);
    }
    return Pair.create(true, false);
  }

  /**
   * Returns null when prefs holds no task id for the key.
   */
  private CallerInfo getDbDownloadTask(String key) {
    String taskId = prefs.getString(key, "");
    if (!TextUtils.isEmpty(taskId)) {
      return IrisDownloadService.getInstance().getIrisCallerInfo(taskId);
    }
    return null;
  }

  /**
   * 获取当前应该下载的链接,数据结构，Pair<URL, 签名>
   */
  private Pair<String, String> acquireNextDownloadUrl(CompDownloadInfo compInfo) {
    // Builds the fallback chain from what was last downloaded. With diffFlag set and Brotli
    // loaded: br diff, then full br, then zip. Without Brotli: 7z diff, then full 7z, then zip. A
    // type this switch does not list keeps the empty pair, which callers treat as no more URLs.
    RemoteComponentInfo remoteComponentInfo = compInfo.remoteInfo;
    Pair<String, String> urlPair = Pair.create("", "");
    DiffType diffType = DownloadDiffHelper.resolveDiffType(compInfo, compInfo.downloadingMeta.first);
    switch (diffType) {
      case UNKNOWN:
        // Diff URLs are tried only when diffFlag is set: br only with Brotli loaded, then 7z, then
        // zip.
        if (remoteComponentInfo.diffFlag) {
          urlPair = remoteComponentInfo.getBrotliDiffPair();
          boolean noDiffUrl = !brotliSupported || isUrlEmpty(urlPair);
          if (noDiffUrl) {
            urlPair = remoteComponentInfo.getSevenzDiffPair();
            if (isUrlEmpty(urlPair)) {
              // 使用zip diff patch更新流程
              urlPair = remoteComponentInfo.getZipDiffPair();
            }
          }
        }
        // When no diff URL was found, full packages follow in the same br, 7z, zip order.
        boolean noFullUrl = isUrlEmpty(urlPair);
        if (noFullUrl) {
          urlPair = remoteComponentInfo.getBrotliPair();
          boolean noBrUrl = !brotliSupported || isUrlEmpty(urlPair);
          if (noBrUrl) {
            urlPair = remoteComponentInfo.getSevenzPair();
            if (isUrlEmpty(urlPair)) {
              // 使用zip全量更新流程
              urlPair = remoteComponentInfo.getZipPair();
            }
          }
        }
        break;
      // After a br diff, the full br package comes next, or zip when there is none.
      case BR_DIFF:
        urlPair = remoteComponentInfo.getBrotliPair();
        if (isUrlEmpty(urlPair)) {
          // 使用zip全量更新流程
          urlPair = remoteComponentInfo.getZipPair();
        }
        break;
      // Full br and full 7z both go straight to zip, and a zip diff goes to the full zip.
      case BR_FULL:
        urlPair = remoteComponentInfo.getZipPair();
        break;
      case Z7_DIFF:
        urlPair = remoteComponentInfo.getSevenzPair();
        if (isUrlEmpty(urlPair)) {
          // 重试使用zip全量更新
          urlPair = remoteComponentInfo.getZipPair();
        }
        break;
      case Z7_FULL:
        urlPair = remoteComponentInfo.getZipPair();
        break;
      case ZIP_DIFF:
        urlPair = remoteComponentInfo.getZipPair();
        break;
    }
    Logger.d(TAG, "[acquireNextDownloadUrl] compId:%s, type:%s, ret:%s",
            compInfo.remoteInfo.componentId, diffType, urlPair);
    return urlPair;
  }

  /**
   * A null pair and an empty URL both count as empty; the signature element is not looked at.
   */
  private boolean isUrlEmpty(Pair<String, String> urlPair) {
    return urlPair == null || TextUtils.isEmpty(urlPair.first);
  }

  /**
   * Skips a null component; iterates a copy so listeners added during a callback do not disturb
   * the loop.
   */
  private void notifyDownloadStart(final RemoteComponentInfo compInfo) {
    if (compInfo == null) {
      return;
    }
    Iterator<DownloadListener2> it = NullSafeOps.safeListIterator(new ArrayList<>(downloadListeners));
    while (it.hasNext()) {
      it.next().onDownloadStart(compInfo);
    }
  }

  /**
   * Called for a status 8 response, before the signature is checked.
   */
  private void notifyVersionListeners(final RemoteComponentInfo compInfo) {
    Iterator<DownloadListener2> it = NullSafeOps.safeListIterator(new ArrayList<>(downloadListeners));
    while (it.hasNext()) {
      it.next().onDownloadFinish(compInfo);
    }
  }

  /**
   * Fail type 1 comes from handleDownloadFailed when no URL remains.
   */
  private void notifyDownloadFailed(final RemoteComponentInfo compInfo,
      final int failType) {
    Iterator<DownloadListener2> it = NullSafeOps.safeListIterator(new ArrayList<>(downloadListeners));
    while (it.hasNext()) {
      it.next().onDownloadFailure(compInfo, failType);
    }
  }

  /**
   * Called from prepareAndPatch once the signature has passed.
   */
  private void notifyVerifyPassed(final RemoteComponentInfo compInfo) {
    Iterator<PatchListener> it = NullSafeOps.safeListIterator(new ArrayList<>(patchListeners));
    while (it.hasNext()) {
      it.next().onDownloadSuccess(compInfo);
    }
  }

  /**
   * Called after PATCH_SUCCESS is reported and before the index update.
   */
  private void notifyPatchSuccess(final RemoteComponentInfo compInfo) {
    Iterator<PatchListener> it = NullSafeOps.safeListIterator(new ArrayList<>(patchListeners));
    while (it.hasNext()) {
      it.next().onPatchSuccess(compInfo);
    }
  }

  /**
   * Fail type 0 comes from the non-fatal branch of onPatchFailed.
   */
  private void notifyPatchFailed(final RemoteComponentInfo compInfo,
      final int failType) {
    Iterator<PatchListener> it = NullSafeOps.safeListIterator(new ArrayList<>(patchListeners));
    while (it.hasNext()) {
      it.next().onPatchFailure(compInfo, failType);
    }
  }

  /**
   * Worker step after a download. In order: the file must exist (else event 46), the component
   * must not already be at the target version, and a diff must still match the local version it
   * was built for (else event 20 and retry). Only then is the signature verified and
   * prepareAndPatch run with the id in componentLock.
   */
  private void runPatchTask(final CompDownloadInfo compDownloadInfo,
          final long startTime, final DownloadResponse response) {
    Logger.i(TAG,
             "execute:run2 compId:%s, downloadImmediately:%b, downloadPriority:%d, startTime: %d, currentTime:%d, costTime:%d, backgroundDownload: %b",
             compDownloadInfo.remoteInfo.componentId,
             compDownloadInfo.downloadImmediately,
             compDownloadInfo.downloadPriority,
             startTime,
             System.currentTimeMillis(),
             System.currentTimeMillis() - startTime,
             compDownloadInfo.remoteInfo.backgroundDownload);
    if (!isPatchFileValid(response.getFileSavePath())) {
      Logger.i(TAG, "PatchFile is not found for %s",
               compDownloadInfo.remoteInfo.componentId);
      reportFailure(46,
              "Patch file not found before verifying the sign.",
              compDownloadInfo, response);
      String errMsg = "PatchFile is not found";
      notifyComponentResult(compDownloadInfo, false, new FetchReporter.FetchResult(
          FetchReporter.FetchResultType.PATCH_FAIL, errMsg));
      return;
    }
    String realLocalVer = componentStore.getComponentVersion(compDownloadInfo.remoteInfo.componentId);
    String discoveredVer = compDownloadInfo.remoteInfo.version;
    // Already at the target, e.g. local and remote both "2.0": the task record is removed and the
    // result reported as success without patching.
    if (TextUtils.equals(realLocalVer, discoveredVer)) {
      Logger.i(TAG,
              "Component has been updated, skip this update. comp:%s; localVersion: %s; targetVersion: %s",
              compDownloadInfo.remoteInfo.componentId, realLocalVer, discoveredVer);
      IrisDownloadService.getInstance().removeInfoById(response.getId());
      notifyComponentResult(compDownloadInfo, true,
              new FetchReporter.FetchResult(FetchReporter.FetchResultType.SUCCESS, "Component has been updated"));
      return;
    }

    String originLocalVer = compDownloadInfo.localVersion;
    if (isDiffPatch(compDownloadInfo, response)) {
      // A diff was built against originLocalVer. If the local version moved, e.g. from 1.0 to 1.1
      // while a 1.0 to 2.0 diff downloaded, the diff is not applied and the next URL is tried.
      if (!TextUtils.equals(realLocalVer, originLocalVer)) {
        Logger.i(TAG,
                "Local version has changed, don't do patch. comp:%s; realLocalVersion: %s; targetVersion: %s",
                compDownloadInfo.remoteInfo.componentId, realLocalVer, originLocalVer);
        reportFailure(20, "local version has changed", compDownloadInfo, response);
        retryDownload(response, compDownloadInfo, "local version has changed");
        return;
      }
    }

    // 标记开始运行
    componentLock.addComponent(compDownloadInfo.remoteInfo.componentId);
    // The registry entry added above is cleared in finally on every exit from this block,
    // exceptions included.
    try {
      System.currentTimeMillis();
      boolean verifyResult = false;
      IOException exception = null;
      try {
        verifyResult = verifySign(response.getFileSavePath(),
            compDownloadInfo.downloadingMeta.second);
      } catch (IOException e) {
        exception = e;
      }
      if (verifyResult) {
        ComponentReporter.reportUpdateStatus(
            PatchReport.PatchEvent.DOWNLOAD_SUCCESS, compDownloadInfo);
        // dirName is captured before prepareAndPatch, which reassigns remoteInfo.dirName for
        // new-layout components, so the downloading record is cleared under the directory it was
        // written with.
        String dirName = compDownloadInfo.remoteInfo.dirName;
        boolean patchSuccess = prepareAndPatch(response, compDownloadInfo);
        if (patchSuccess) {
          // 清理对应的缓存信息
          clearDownloadingRecord(compDownloadInfo, dirName);
        }
        Logger.i(TAG, "End process downloaded file: %s in Thread: %d",
                 compDownloadInfo.remoteInfo.componentId,
                 Thread.currentThread().getId());
      } else {
        Logger.i(TAG, "Sign verify Fails for %s, sign is %s",
                compDownloadInfo.remoteInfo.componentId,
                compDownloadInfo.downloadingMeta.second);
        String sign = compDownloadInfo.downloadingMeta.second;
        // The reported reason is the exception's message when opening the file threw, otherwise
        // the expected signature itself.
        reportFailure(6, exception != null ? exception.getMessage() : sign,
                 compDownloadInfo, response);
        // A failed signature takes the same retry path as a failed download.
        handleDownloadFailed(response, compDownloadInfo);
      }
    } finally {
      componentLock.clear();
    }
  }

  /**
   * Double-checked locking on the class object; relies on instance being volatile.
   */
  public static VitaDownloaderV2 getInstance() {
    if (instance == null) {
      synchronized (VitaDownloaderV2.class) {
        if (instance == null) {
          instance = new VitaDownloaderV2();
        }
      }
    }
    return instance;
  }

  /**
   * Component lists arriving through the callback start downloads directly.
   */
  @Override
  public void updateDownloadInfos(List<CompDownloadInfo> compInfos) {
    downloadComponents(compInfos);
  }

  /**
   * Appends to downloadListeners with no duplicate check, so a listener added twice receives each
   * event twice.
   */
  @Override
  public void onComponentLoaded(DownloadListener2 listener) {
    downloadListeners.add(listener);
  }

  /**
   * Appends to patchListeners with no duplicate check.
   */
  @Override
  public void onComponentError(PatchListener listener) {
    patchListeners.add(listener);
  }

  /**
   * Exposes the static registry that runPatchTask fills and that runPatchTask and
   * notifyComponentResult clear.
   */
  @Override
  public DownloadingRegistry getPatchProcess() {
    return componentLock;
  }

}
