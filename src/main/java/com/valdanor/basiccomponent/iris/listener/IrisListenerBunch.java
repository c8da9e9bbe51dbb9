/*
 * Collects the OkDownload callbacks for one inner download task and passes them on to the
 * registered IrisDownloadListener instances. The response code, headers and expected MD5 (set up
 * in addListener and connectTrialEnd), the byte counters and the retry counter are kept per bunch
 * and shared by every listener. At taskEnd the end cause becomes a status code, and a network
 * failure may be re-enqueued after a delay. A completed file is MD5-checked and copied into each
 * listener's own directory. Each listener then gets its own DownloadResponse, and finished
 * listeners are dropped.
 */
package com.valdanor.basiccomponent.iris.listener;

import com.valdanor.basiccomponent.iris.dispatcher.DownloadDispatcher;
import com.valdanor.basiccomponent.iris.IrisDebug;
import com.valdanor.basiccomponent.iris.SpeedMonitor;
import com.valdanor.basiccomponent.iris.IrisSharedHandler;
import com.valdanor.basiccomponent.iris.IrisTaskFlags;

import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.Util;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.iris.DownloadManager;
import com.valdanor.basiccomponent.iris.IrisConfigManager;
import com.valdanor.basiccomponent.iris.IrisErrorCodes;
import com.valdanor.basiccomponent.iris.IrisLogger;
import com.valdanor.basiccomponent.iris.IrisUtils;
import com.valdanor.basiccomponent.iris.TimerHelper;
import com.valdanor.basiccomponent.iris.exception.IrisException;
import com.valdanor.basiccomponent.iris.exception.IrisFileIoException;
import com.valdanor.basiccomponent.iris.exception.IrisNetworkIoException;
import com.valdanor.basiccomponent.iris.exception.IrisStreamIoException;
import com.valdanor.basiccomponent.iris.storage.IrisInfo;
import com.valdanor.basiccomponent.iris.storage.IrisInfoStore;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.biztools.utils.IntentSender;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * One instance per innerId. The fields below describe the current download attempt and are read
 * again when taskEnd builds the response for every listener, so none of them is per listener.
 */
public class IrisListenerBunch implements ListenerBinder {
    /**
     * Copy-on-write, so taskEnd and fetchProgress can walk it by index while listeners are added
     * or removed. Only IrisDownloadListener objects that had a callback when added end up here.
     */
    private final CopyOnWriteArrayList<IrisDownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final String logPrefix;
    private final int innerId;
    /**
     * Counts scheduled network retries. It is never reset in this class, so it both scales the
     * next retry delay and is reported in every later response.
     */
    private int retryCount = 0;
    private long totalLength = 0;
    private long progress = 0;
    /**
     * The expected MD5 and the response header name that may override it. Each addListener call
     * overwrites both, so the most recently added listener's task decides them; readVerifyMd5 can
     * then replace verifyMd5 from the headers.
     */
    private String verifyMd5 = "";
    private String verifyKey = "";
    /**
     * Set by decideResultCode on an MD5 mismatch and cleared again in taskEnd after the cached
     * file is handled.
     */
    private boolean md5Failed = false;
    private int responseCode = 0;
    /**
     * Flattened headers from connectTrialEnd, passed unchanged into every response.
     */
    private Map<String, String> responseHeaders = new HashMap<>();
    private boolean fromBreakpoint = false;
    /**
     * Candidate response file name for baseNameOf. connectTrialEnd resets it to null, so completed
     * copies fall back to the cache file's name.
     */
    private String fileName = null;

    public IrisListenerBunch(int innerId) {
        this.innerId = innerId;
        this.logPrefix = "InnerId:" + innerId + " ";
    }

    /**
     * Looks up verifyKey in the flattened headers. Nothing changes when verifyKey is empty or the
     * header is missing or empty, so the MD5 from addListener stays in force. A value starting
     * with a double quote is cut to indices 1 through length - 1: a 5-character quoted value keeps
     * its three inner characters.
     */
    private void readVerifyMd5(Map<String, String> responseHeadersFlattened) {
        if (!TextUtils.isEmpty(this.verifyKey)) {
            String temp = NullSafeOps.safeMapGet(responseHeadersFlattened, verifyKey);
            Util.e("Iris.ListenerBunch", logPrefix + "verifyKey valid and try to get response verify md5", null);
            if (TextUtils.isEmpty(temp)) {
                return;
            }
            verifyMd5 = temp;
            if (verifyMd5.startsWith("\"")) {
                verifyMd5 = SafeOperations.safeSubstringRange(verifyMd5, 1, NullSafeOps.safeStringLength(verifyMd5) - 1);
            }
            Util.e("Iris.ListenerBunch", logPrefix + "get response header verify md5 is" + verifyMd5, null);
        }
    }

    /**
     * Deletes the cache file only when no stored IrisInfo row still lists the task's filename
     * under cache_filename, since another record may still point to it. After a successful delete
     * the breakpoint entry is removed. When no delete happens, the breakpoint is removed only in
     * debug mode and only if the file is already gone; otherwise the failure is just logged.
     */
    private static void cleanSourceFile(String logPrefix, DownloadTask task) {
        // Concatenating with an empty string turns a null filename into the text null instead of
        // throwing.
        int count = IrisInfoStore.getInstance().countByField("cache_filename", task.getFilename() + "");
        if (count == 0) {
            File file = task.getFile();
            if (file != null && NullSafeOps.safeFileExists(file) && SensitiveApiGuard.deleteFile(file)) {
                OkDownload.with().breakpointStore().remove(task.getId());
                Util.e("Iris.ListenerBunch", logPrefix + "cleanSourceFile1 suc deleted cache file:" + file.toString() + " and remove breakPointinfo", null);
            } else {
                if (IrisDebug.isEnabled()) {
                    if (file != null && !NullSafeOps.safeFileExists(file)) {
                        OkDownload.with().breakpointStore().remove(task.getId());
                        Util.e("Iris.ListenerBunch", logPrefix + "cleanSourceFile2 not find cache file:" + file.toString() + " and remove breakPointinfo", null);
                    }
                } else {
                    Logger.e("Iris.ListenerBunch", logPrefix + "failed delete cached file");
                }
            }
        }
    }

    /**
     * Reduces a name to its last path segment, e.g. a/b/c.apk gives c.apk. Returns null for empty
     * input or when that segment is empty, . or .., so a non-null result is always a plain file
     * name.
     */
    private static String baseNameOf(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String base = new File(name).getName();
        if (TextUtils.isEmpty(base) || ".".equals(base) || "..".equals(base)) {
            return null;
        }
        return base;
    }

    /**
     * Sends a status code to every non-null listener. taskStart sends 2 and an inner pause in
     * taskEnd sends 3.
     */
    private void dispatchStatus(int status) {
        for (IrisDownloadListener listener : listeners) {
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }
    }

    /**
     * Maps the end cause to a result status. 4 is cancel with IrisTaskFlags.of(task).cancelReason == 1, 8 is a verified
     * completion, 16 is a failure, and -1 means a retry was scheduled. Any other cause falls back
     * to IrisUtils.mapStatusCode.
     */
    private int decideResultCode(DownloadTask task, EndCause cause, Exception realCause) {
        // Computed up front but returned only for causes the switch does not handle, such as
        // SAME_TASK_BUSY, which taskEnd already returns on before calling here.
        int mapStatusCode = IrisUtils.mapStatusCode(task);
        switch (cause) {
            case CANCELED: {
                // Only cancelReason 1 is reported as status 4; every other cancel reason becomes
                // failure 16.
                if (IrisTaskFlags.of(task).cancelReason == 1) {
                    return 4;
                }
            }
            return 16;
            case COMPLETED: {
                // verifyFileMd5 returns true on a mismatch, so true sets md5Failed and leads to
                // status 16. False (a match, or no expected MD5) gives 8.
                if (verifyFileMd5(task.getFile())) {
                    md5Failed = true;
                } else {
                    return 8;
                }
            }
            return 16;
            case PRE_ALLOCATE_FAILED:
            case FILE_BUSY:
            case ERROR: {
                // A retry happens only when the message looks like a network error and retryCount
                // is still below the configured maximum; everything else ends as 16.
                if (retryCount < IrisConfigManager.getMaxRetryCount() && isNetworkError(realCause)) {
                    try {
                        int second = 5;
                        if (!DownloadManager.isNetworkAvailable()) {
                            Util.e("Iris.ListenerBunch", "NonNetwork wait longer time.", null);
                        } else {
                            second = 1;
                        }
                        // The delay grows with the retries already made and is zero for the first
                        // one. With retryCount 2 it is 2000 ms on a working network and 10000 ms
                        // without one.
                        long delayMillis = second * 1000L * retryCount;
                        // The runnable re-enqueues the same task through the dispatcher, which
                        // leads to another taskStart and taskEnd on this bunch.
                        boolean retryAdded = IrisSharedHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((DownloadDispatcher) OkDownload.with().downloadDispatcher()).enqueue(task);
                            }
                        }, delayMillis);
                        // retryCount rises only when the post was accepted; if postDelayed returns
                        // false the code falls through to 16. Returning -1 tells taskEnd to keep
                        // the listeners registered.
                        if (retryAdded) {
                            retryCount ++;
                            Util.e("Iris.ListenerBunch", logPrefix + " retry:" + retryCount + " e:" + realCause.getMessage(), null);
                            return -1;
                        }
                    } catch (Exception e) {
                        Util.e("Iris.ListenerBunch", logPrefix + "retry failed. e:" + NullSafeOps.safeExceptionMessage(e), null);
                        return 16;
                    }
                }
            }
            return 16;

        }
        return mapStatusCode;
    }

    /**
     * Classifies by case-sensitive substrings of the exception message. A null exception or an
     * empty message never counts as a network error.
     */
    private boolean isNetworkError(Exception e) {
        if (e == null) {
            return false;
        }
        String errorMsg = NullSafeOps.safeExceptionMessage(e);
        if (TextUtils.isEmpty(errorMsg)) {
            return false;
        }
        if (errorMsg.contains("network is not available!") || errorMsg.contains("No address associated with hostname")
                || errorMsg.contains("failed to connect to")
                || errorMsg.contains("Software caused connection abort")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the file's MD5 differs from verifyMd5, and false when it matches or when
     * no MD5 is expected. The expected value is lower-cased with the default locale before it is
     * compared with getFileMd5's result.
     */
    private boolean verifyFileMd5(File file) {
        if (verifyMd5 == null || verifyMd5.isEmpty()) {
            Util.e("Iris.ListenerBunch", logPrefix + "verifyMd5 is null or empty.", null);
            return false;
        }
        String md5String = IrisUtils.getFileMd5(file);
        if (NullSafeOps.safeStringEquals(verifyMd5.toLowerCase(Locale.getDefault()), md5String)) {
            Util.e("Iris.ListenerBunch", logPrefix + "verify MD5 Success. set Md5:" + verifyMd5, null);
            return false;
        } else {
            Util.e("Iris.ListenerBunch", logPrefix + "verify MD5 Failed. set Md5:" + verifyMd5 + ", file Md5:" + md5String, null);
            return true;
        }
    }

    /**
     * Announces the outcome with action iris_download, carrying the Iris id, the status and the
     * full save path built from filepath and file name. With no context from DownloadManager
     * nothing is sent. Any exception is logged rather than thrown, so taskEnd goes on with the
     * next listener.
     */
    private void sendBroadcast(IrisInfo irisBean) {
        try {
            Intent intent = new Intent();
            intent.setAction("iris_download");
            intent.putExtra("task_id", irisBean.getIrisId());
            intent.putExtra("status", irisBean.getStatus());
            intent.putExtra("save_path", irisBean.getFilepath() + File.separator + irisBean.getFileName());
            Context context = DownloadManager.getContext();
            if (context != null) {
                IntentSender.sendBroadcastSafe(context, intent, "com.valdanor.basiccomponent.iris.b.d_0", "a");
                Util.e("Iris.ListenerBunch", "task[" + irisBean.getIrisId() + "] SendBroadcast success.", null);
            } else {
                Util.e("Iris.ListenerBunch", "task[" + irisBean.getIrisId() + "] SendBroadcast failed. Please make sure the \"IrisDownloadService\" has been initialed.", null);
            }
        } catch (Exception e) {
            IrisLogger.d(8, " SendBroadcast failed. e:" + NullSafeOps.safeExceptionMessage(e));
            Util.e("Iris.ListenerBunch", "task[" + irisBean.getIrisId() + "] SendBroadcast failed. e:" + NullSafeOps.safeExceptionMessage(e), null);
        }
    }

    /**
     * Starts progress at the breakpoint's total offset so a resumed task reports cumulative bytes.
     * If getInfo throws, the error is logged, progress stays 0 and totalLength keeps its earlier
     * value. Status 2 then goes to every listener.
     */
    @Override
    public synchronized void taskStart(DownloadTask task) {
        progress = 0;
        try {
            BreakpointInfo info = task.getInfo();
            if (info != null) {
                progress = info.getTotalOffset();
                totalLength = info.getTotalLength();
            }
        } catch (Exception ex) {
            Util.e("Iris.ListenerBunch", "task getInfo error:" + NullSafeOps.safeExceptionMessage(ex), null);
        }
        dispatchStatus(2);
        Util.e("Iris.ListenerBunch", logPrefix + "real start url:" + task.getUrl(), null);
    }

    @Override
    public void connectTrialStart(DownloadTask task, Map<String, List<String>> responseHeaders) {
        Util.e("Iris.ListenerBunch", logPrefix + "connectTrialStart", null);
    }

    @Override
    public void connectTrialEnd(DownloadTask task, int responseCode, Map<String, List<String>> responseHeaders) {
        // Stored for the final response built in taskEnd. OkDownload's trial end carries no
        // response filename, so the copied file takes the cache file's name.
        this.responseCode = responseCode;
        // IrisUtils.flattenHeaders turns the headers into a String map, which readVerifyMd5 and
        // createRawResponse read; the listeners below still receive the original multi-valued map.
        this.responseHeaders = IrisUtils.flattenHeaders(responseHeaders);
        this.fileName = null;
        readVerifyMd5(this.responseHeaders);
        for (IrisDownloadListener listener : listeners) {
            if (listener != null) {
                listener.connectTrialEnd(task, responseCode, responseHeaders);
            }
        }
        // fileName was just set to null, so this log always shows null.
        Logger.i("Iris.ListenerBunch", logPrefix + "connectTrialEnd: filename:%s", fileName);
    }

    @Override
    public void downloadFromBeginning(DownloadTask task, BreakpointInfo info, ResumeFailedCause cause) {
        // A fresh download resets progress. Byte counts restart from zero.
        fromBreakpoint = false;
        totalLength = info.getTotalLength();
        progress = 0;
        for (IrisDownloadListener listener : listeners) {
            listener.downloadFromBeginning(task, info, cause);
        }
        Util.e("Iris.ListenerBunch", logPrefix + "downloadFromBeginning", null);
    }

    @Override
    public void downloadFromBreakpoint(DownloadTask task, BreakpointInfo info) {
        // Progress resumes from the stored offset, so later fetchProgress increments add to the
        // bytes already on disk. fromBreakpoint is reported in the response.
        fromBreakpoint = true;
        totalLength = info.getTotalLength();
        progress = info.getTotalOffset();
        for (IrisDownloadListener listener : listeners) {
            listener.downloadFromBreakpoint(task, info);
        }
        Util.e("Iris.ListenerBunch", logPrefix + "downloadFromBreakpoint", null);
    }

    @Override
    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {
        Util.e("Iris.ListenerBunch", logPrefix + "connectStart blockId:" + blockIndex, null);
    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders) {
        Util.e("Iris.ListenerBunch", logPrefix + "connectEnd blockId:" + blockIndex + "connectEnd", null);
    }

    @Override
    public void fetchStart(DownloadTask task, int blockIndex, long increaseBytes) {
        for (IrisDownloadListener listener : listeners) {
            if (listener != null) {
                listener.fetchStart(task, blockIndex, increaseBytes);
            }
        }
        Util.e("Iris.ListenerBunch", logPrefix + "fetchStart blockId:" + blockIndex, null);
    }

    @Override
    public synchronized void fetchProgress(DownloadTask task, int blockIndex, long increaseBytes) {
        // Bytes from all blocks add to one counter under the lock. For example, a resume at 4000
        // of 10000 followed by increments of 1000 and 500 reports 5500 of 10000. The speed monitor
        // is fed even when no listener is told.
        progress += increaseBytes;
        SpeedMonitor.getInstance().recordBytes(increaseBytes);
        // Listeners hear about progress only while the task maps to status 2. They are reached by
        // index and bounds-checked size, so a removal during the loop cannot break it.
        if (IrisUtils.mapStatusCode(task) == 2) {
            for (int i = 0; i < NullSafeOps.safeCopyOnWriteListSize(listeners); i++) {
                IrisDownloadListener listener = (IrisDownloadListener) NullSafeOps.safeCopyOnWriteListGet(listeners, i);
                if (listener != null && listener.hasCallback()) {
                    listener.onProgress(progress, totalLength);
                }
            }
        }
    }

    @Override
    public void fetchEnd(DownloadTask task, int blockIndex, long contentLength) {
        Util.e("Iris.ListenerBunch", logPrefix + "fetchEnd blockId:" + blockIndex, null);
    }


    /**
     * Runs under the bunch lock, so listener changes and progress updates cannot interleave with
     * dispatching the result. SAME_TASK_BUSY and an inner pause (cancelReason 4) return early
     * without a result and keep every listener.
     */
    @Override
    public synchronized void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
        Util.e("Iris.ListenerBunch", logPrefix + "taskEnd", null);
        if (cause == EndCause.SAME_TASK_BUSY) {
            Util.e("Iris.ListenerBunch", "same task return url:" + task.getUrl(), null);
            return;
        }
        boolean isNeedClean = false;
        if (cause == EndCause.CANCELED) {
            // Cancel reasons are encoded in IrisTaskFlags.of(task).cancelReason. Only an active cancel (0) marks the source
            // file for cleanup.
            if (IrisTaskFlags.of(task).cancelReason == 2) {
                realCause = new IrisNetworkIoException("Task waiting or downloading too long. Try to higher task priority.");
            } else if (IrisTaskFlags.of(task).cancelReason == 0) {
                realCause = new IrisException("Task active canceled.");
                isNeedClean = true;
            } else if (IrisTaskFlags.of(task).cancelReason == 3) {
                realCause = new IrisFileIoException("File is disappeared.");
            } else if (IrisTaskFlags.of(task).cancelReason == 4) {
                // An inner pause reports status 3 and leaves the listeners registered so the task
                // can resume.
                dispatchStatus(3);
                Util.e("Iris.ListenerBunch", logPrefix + "inner pause return.", null);
                return;
            }
        }
        // realCause may now be a replacement exception, and it decides the error code and message.
        // decideResultCode may also schedule a retry (-1) or set md5Failed.
        int status = decideResultCode(task, cause, realCause);
        // A mismatched file is deleted, but its breakpoint entry is removed only in debug mode.
        // Deletion errors are caught so the result is still dispatched. The cause is replaced so
        // the response reports a stream error, and the flag is cleared for the next attempt.
        if (md5Failed) {
            try {
                File file = task.getFile();
                if ((file != null) && file.exists()) {
                    if (SensitiveApiGuard.deleteFile(file)){
                        if (IrisDebug.isEnabled()) {
                            OkDownload.with().breakpointStore().remove(task.getId());
                            Logger.e("Iris.ListenerBunch", logPrefix + "verify MD5 failed: deleted cache file:" + file.toString() + "and remove breakPointinfo");
                        } else {
                            Logger.e("Iris.ListenerBunch", logPrefix + "verify MD5 failed: deleted cache file:" + file.toString());
                        }
                    }
                }
            } catch (Throwable throwable) {
                Logger.e("Iris.ListenerBunch", "occur error1:" + NullSafeOps.safeThrowableMessage(throwable));
            }
            realCause = new IrisStreamIoException("verify MD5 failed.");
            md5Failed = false;
        }
        // A single builder is shared by all listeners. buildResponseInfo overwrites its
        // per-listener fields before each build.
        DownloadResponse.ResponseBuilder rawInfo = createRawResponse(task, status, realCause);
        List<IrisDownloadListener> removeList = new ArrayList<>();
        // Counts the listeners whose file was copied; the source file is cleaned up only when this
        // equals the listener count.
        int listenerCopyDone = 0;
        for (int i = 0; i < NullSafeOps.safeCopyOnWriteListSize(listeners); i++) {
            IrisDownloadListener listener = (IrisDownloadListener) NullSafeOps.safeCopyOnWriteListGet(listeners, i);
            if (listener == null) {
                Util.e("Iris.ListenerBunch", "listener is null, continue.", null);
                continue;
            }
            // Each listener's timer is cancelled even when the listener has no callback.
            TimerHelper.cancelTimer(listener.getTaskId());
            if (listener.hasCallback()) {
                File file = task.getFile();
                // Default result path: the default save directory plus the listener task's cache
                // file name. It is used when the status is not 8 or no file exists.
                String targetPath = IrisUtils.getDefaultSavePath() + File.separator + listener.getTask().getCacheFilename();
                if (status == 8) {
                    if (file != null) {
                        IrisInfo info = listener.getTask();
                        String srcFilepath = file.getParentFile().getAbsolutePath();
                        // A copy is needed only when the listener wants the file in a directory
                        // other than the downloaded one. In the same directory the downloaded file
                        // itself becomes the result and gives the task its name.
                        if (!TextUtils.equals(info.getFilepath(), srcFilepath)) {
                            // An unset target name is filled from baseNameOf(fileName), or else
                            // from the cache file's own name.
                            if (TextUtils.isEmpty(info.getFileName())) {
                                String responseFileName = baseNameOf(fileName);
                                if (!TextUtils.isEmpty(responseFileName)) {
                                    info.setFileName(responseFileName);
                                } else {
                                    info.setFileName(file.getName());
                                }
                            }
                            String sourcePath = file.getAbsolutePath();
                            targetPath = info.getFilepath() + File.separator + info.getFileName();
                            // The copy also gets the listener task's expected MD5. It returns a
                            // success flag and, on failure, a message that is reported below.
                            Pair<Boolean, String> result = IrisUtils.copyFile(IrisTaskFlags.of(task).business, sourcePath, targetPath, info.getVerifyMd5());
                            if (!UnboxGuard.unboxBoolean(result.first)) {
                                // 文件move失败需要埋点
                                HashMap<String, String> hashMap = new HashMap<>();
                                NullSafeOps.safeHashMapPut(hashMap, "iris_id", listener.getTaskId());
                                NullSafeOps.safeHashMapPut(hashMap, "url", task.getUrl());
                                NullSafeOps.safeHashMapPut(hashMap, "business", String.valueOf(IrisTaskFlags.of(task).business));
                                NullSafeOps.safeHashMapPut(hashMap, "old_path", sourcePath);
                                NullSafeOps.safeHashMapPut(hashMap, "new_path", targetPath);
                                // 失败原因也需要上报
                                IrisLogger.e(9, result.second, hashMap);
                                // the result keeps pointing at the uncopied source file
                                targetPath = sourcePath;
                            } else {
                                listenerCopyDone++;
                                // After a successful copy, records whose file is not managed by
                                // Iris are removed from the store, which affects the
                                // cache_filename count in cleanSourceFile.
                                if (!info.isFileControlByIris()) {
                                    IrisInfoStore.getInstance().removeIrisInfo(listener.getTaskId(), "IrisDownloadListenerBunch#taskEnd");
                                }
                            }
                        } else {
                            targetPath = file.getAbsolutePath();
                            info.setFileName(file.getName());
                        }
                    }
                }

                Util.e("Iris.ListenerBunch", "task[" + listener.getTaskId() + "] " + "end innerId: " + innerId + " irisPriority:" + IrisTaskFlags.of(task).irisPriority + " priority:" +
                        task.getPriority() + " Status:" + status + " realCause:" + ((realCause != null) ? NullSafeOps.safeExceptionMessage(realCause) : "null"), null);
                // The broadcast is sent per listener, based on that listener's own task setting.
                if (listener.getTask().isSendBroadcast()) {
                    sendBroadcast(listener.getTask());
                }
                boolean needRemoveCallback = false;
                String taskId = listener.getTaskId();
                // Listeners whose id starts with opt2Logic are dropped on status 4; other
                // listeners with status 4 stay registered.
                if (!TextUtils.isEmpty(taskId) && taskId.startsWith("opt2Logic") && status == 4) {
                    Logger.i("Iris.ListenerBunch", "needRemoveCallback irisId:" + taskId);
                    needRemoveCallback = true;
                }
                // 分发回调
                listener.dispatchResult(buildResponseInfo(rawInfo, listener, targetPath));
                if (status == 8 || status == 16 || needRemoveCallback) {
                    // Clean completed / error callback
                    removeList.add(listener);
                }
            }
        }
        // a retry has been scheduled, keep the listeners registered
        if (status == -1) {
            // Returning here also skips source cleanup, so the cached file stays for the retry.
            return;
        }
        // Cleanup runs for an active cancel or when every registered listener got a copy. The size
        // is read before removeAll, so listeners removed below still count.
        if (isNeedClean ||
                (listenerCopyDone != 0 && listenerCopyDone == NullSafeOps.safeCopyOnWriteListSize(listeners))) {
            cleanSourceFile(logPrefix, task);
        }
        // 清除部分回调，释放资源Callback完成或者失败再释放
        listeners.removeAll(removeList);
    }

    /**
     * Only IrisDownloadListener instances that have a callback are kept; other types are ignored
     * without a log. The expected MD5 and header key are taken from the newest listener's task and
     * apply to the whole bunch.
     */
    @Override
    public synchronized void addListener(TaskListener listener) {
        if (listener instanceof IrisDownloadListener) {
            IrisDownloadListener irisDownloadListener = (IrisDownloadListener) listener;
            if (!irisDownloadListener.hasCallback()) {
                Util.e("Iris.ListenerBunch", "register Listener is null, return.", null);
                return;
            }
            this.verifyKey = irisDownloadListener.getTask().getVerifyKey();
            this.verifyMd5 = irisDownloadListener.getTask().getVerifyMd5();
            this.listeners.add(irisDownloadListener);
            Util.e("Iris.ListenerBunch", "innerId:" + innerId + " add a new listener, total size:" + NullSafeOps.safeCopyOnWriteListSize(listeners), null);
        }
    }

    /**
     * Listeners of other types are ignored, but the size is logged in every case.
     */
    @Override
    public synchronized void removeListener(TaskListener listener) {
        if (listener instanceof IrisDownloadListener) {
            IrisDownloadListener irisDownloadListener = (IrisDownloadListener) listener;
            listeners.remove(irisDownloadListener);
        }
        Util.e("Iris.ListenerBunch", "innerId:" + innerId + " remove a listener, total size:" + NullSafeOps.safeCopyOnWriteListSize(listeners), null);
    }

    /**
     * Fills the shared builder with the listener task's identity and sizes, then derives costs
     * from SystemClock.uptimeMillis and the listener's start marks. Each cost is set only when its
     * end is after its start, and a pending or running mark of zero counts as unset. Start 1000,
     * pending 1200, running 1500 and end 4000 give total 3000, post 200, download 2500 and queue
     * 300.
     */
    public DownloadResponse buildResponseInfo(DownloadResponse.ResponseBuilder rawInfo, IrisDownloadListener listener, String path) {
        IrisInfo pd = listener.getTask();
        // The concatenation in setFileName turns a null file name into the text null.
        rawInfo.setId(pd.getIrisId())
                .setFileSavePath(path)
                .setFileName(pd.getFileName() + "")
                .setAppData(pd.getAppData())
                .setLastModification(pd.getLastModification())
                .setAutoCallbackToUIThread(pd.isAutoCallbackToUIThread())
                .setCurrentSize(pd.getCurrentBytes())
                .setTotalSize(pd.getTotalBytes());
        long endMs = SystemClock.uptimeMillis();
        long startMs = listener.startOffset;
        long pendingMs = listener.pendingStartMs;
        long runningMs = listener.runningStartMs;
        if (endMs > startMs) {
            rawInfo.setTotalCost(endMs - startMs);
        }
        if (pendingMs > 0 && pendingMs > startMs) {
            rawInfo.setPostCost(pendingMs - startMs);
        }
        if (runningMs > 0 && endMs > runningMs) {
            rawInfo.setDownloadCost(endMs - runningMs);
        }
        if (pendingMs > 0 && runningMs > 0 && runningMs > pendingMs) {
            rawInfo.setQueueCost(runningMs - pendingMs);
        }
        return rawInfo.build();
    }

    /**
     * Collects the per-attempt values shared by all listeners: the breakpoint flag, retry count,
     * HTTP code, flattened headers and task flags. The error code and message come from realCause;
     * with no cause, no message is set.
     */
    public DownloadResponse.ResponseBuilder createRawResponse(DownloadTask task, int status, Exception realCause) {

        DownloadResponse.ResponseBuilder builder = new DownloadResponse.ResponseBuilder();
        builder.setFromBreakpoint(fromBreakpoint)
                .setUrl(task.getUrl())
                .setStatus(status)
                .setErrorCode(IrisErrorCodes.getErrorCode(realCause))
                .setRetryCount(retryCount)
                .setResponseCode(responseCode)
                .setEverBeenPaused(IrisTaskFlags.of(task).everBeenPaused)
                .setEverBeenInterrupted(IrisTaskFlags.of(task).everBeenInterrupted)
                .setFromCacheFile(IrisTaskFlags.of(task).fromCacheFile)
                .setHeaders(responseHeaders);
        try {
            // The real URL is the redirect location, or an empty string when there is none. A
            // failure while reading it is logged and leaves the field unset.
            String temp = "";
            if (task.getRedirectLocation() != null) {
                temp = task.getRedirectLocation();
            }
            builder.setInnerRealUseUrl(temp);
        } catch (Throwable error) {
            Logger.e("Iris.ListenerBunch", "createRawResponse occur error:" + NullSafeOps.safeThrowableMessage(error));
        }

        if (realCause != null) {
            builder.setErrorMsg(NullSafeOps.safeExceptionMessage(realCause));
        }
        return builder;
    }

}
