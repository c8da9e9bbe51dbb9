/*
 * Connects okdownload task events to one IrisInfo record and to the caller's DownloadCallback.
 * Most okdownload hooks do nothing here. connectTrialEnd keeps the response headers, and
 * fetchStart cancels the task's timeout timer. Status, progress and result reports arrive through
 * onStatusChanged, onProgress, onCompleted and onTimeout, and every result passes through
 * dispatchResult. dispatchResult counts status -1 as a failed attempt, stops at status 4, and
 * otherwise drops the task from the DownloadManager cache, logs it and notifies the callback, on
 * the main thread if the task asks for that. In weak mode, setCallback must run before hasCallback
 * or any callback delivery, because callbackRef starts null.
 */
package com.valdanor.basiccomponent.iris.listener;

import com.valdanor.basiccomponent.iris.IrisSharedHandler;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.Util;

import android.os.SystemClock;

import com.valdanor.basiccomponent.iris.DownloadManager;
import com.valdanor.basiccomponent.iris.IrisErrorCodes;
import com.valdanor.basiccomponent.iris.IrisLogger;
import com.valdanor.basiccomponent.iris.IrisUtils;
import com.valdanor.basiccomponent.iris.TimerHelper;
import com.valdanor.basiccomponent.iris.exception.IrisNetworkIoException;
import com.valdanor.basiccomponent.iris.storage.IrisInfo;
import com.valdanor.basiccomponent.iris.storage.IrisInfoStore;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IrisDownloadListener implements TaskListener {
    private final IrisInfo task;
    private DownloadCallback<DownloadResponse> callback;
    /**
     * Counts the status -1 results seen by dispatchResult. The count is stored through
     * IrisInfoStore and reported as the retry count in the timeout response.
     */
    private int failCount = 0;
    /**
     * Task Start Offset
     */
    public long startOffset = 0;

    //PENDING 开始时间
    public long pendingStartMs = 0;
    //RUNNING 开始时间
    public long runningStartMs = 0;
    /**
     * Used instead of callback when task.isWeakReference() is true, so only one of the two fields
     * is ever set.
     */
    private WeakReference<DownloadCallback<DownloadResponse>> callbackRef;
    /**
     * Starts as an empty map, so a timeout response still carries a non-null header map when no
     * trial connection has ended.
     */
    private Map<String, String> responseHeaders = new HashMap<>();

    public IrisDownloadListener(IrisInfo task) {
        this.task = task;
    }

    @Override
    public void taskStart(DownloadTask task) {

    }

    @Override
    public void connectTrialStart(DownloadTask task, Map<String, List<String>> requestHeaderFields) {

    }

    @Override
    public void connectTrialEnd(DownloadTask task, int responseCode, Map<String, List<String>> responseHeaderFields) {
        // Replaces the earlier map with the flattened trial-connection headers, which onTimeout
        // later attaches to its response.
        responseHeaders = IrisUtils.flattenHeaders(responseHeaderFields);
    }

    @Override
    public void downloadFromBeginning(DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info, com.liulishuo.okdownload.core.cause.ResumeFailedCause cause) {
    }

    @Override
    public void downloadFromBreakpoint(DownloadTask task, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info) {
    }

    @Override
    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void fetchStart(DownloadTask task, int blockIndex, long currentBlockOffset) {
        // Data has started to flow, so the pending timeout for this iris id is cancelled.
        TimerHelper.cancelTimeout(this.task.getIrisId());
        // positive values below one minute are raised to one minute
        if (currentBlockOffset > 0) {
            if (currentBlockOffset < 60 * 1000) {
                currentBlockOffset = 60 * 1000;
            }
        }
        if (currentBlockOffset > 0) {
            Util.e("Iris.Listener", "startMonitor: running", null);
        }
    }

    @Override
    public void fetchProgress(DownloadTask task, int blockIndex, long blockLength) {

    }

    @Override
    public void fetchEnd(DownloadTask task, int blockIndex, long contentLength) {

    }

    @Override
    public void taskEnd(DownloadTask task, com.liulishuo.okdownload.core.cause.EndCause cause, Exception realCause) {

    }

    @Override
    public void setCallback(DownloadCallback<DownloadResponse> callback) {
        // The same flag is read again in hasCallback and currentCallback, so storage and lookup
        // always use the same field.
        if (this.task.isWeakReference()) {
            callbackRef = new WeakReference<>(callback);
        } else {
            this.callback = callback;
        }
    }

    /**
     * Task Status
     *
     * @param status Task Status
     */
    @Override
    public void onStatusChanged(int status) {
        // Cancels the timeout and logs states 1, 3 and 4 before the new status is stored on the
        // task.
        logStatusTransition(status);
        task.setStatus(status);

        // Only the first move into status 1 stamps the time. setStartOffset sets the stamp back to
        // 0, so the next attempt records a new one.
        if (status == 1 && pendingStartMs == 0) {
            pendingStartMs = SystemClock.uptimeMillis();
        }
        // On the first move into status 2, auto-resume becomes the opposite of certificate
        // checking: if checking is enabled, setAutoResume(false).
        if (status == 2 && runningStartMs == 0) {
            runningStartMs = SystemClock.uptimeMillis();
            boolean enableCertCheck =
                    DownloadManager.isCertificateCheckEnabled();
            task.setAutoResume(!enableCertCheck);
        }

        Util.e("Iris.Listener", "task[" + task.getIrisId() + "] onStatusChange:" + status, null);
    }

    @Override
    public void onTimeout(DownloadTask task) {
        // The parameter hides the field here, so this.task below means the IrisInfo and task means
        // the okdownload task.
        if (task != null) {
            ((ListenerBinder) task.getListener()).removeListener(this);
            // The exception is built only so IrisErrorCodes can turn it into an error code and
            // message.
            IrisNetworkIoException irisNetworkIoException = new IrisNetworkIoException("Iris Timeout");

            // A timeout is reported as status 16. The save path is directory plus separator plus
            // name, so "/d" and "a.apk" give "/d/a.apk".
            DownloadResponse downloadResponse = new DownloadResponse.ResponseBuilder()
                    .setUrl(this.task.getUrl())
                    .setId(this.task.getIrisId())
                    .setFileName(this.task.getFileName() + "")
                    .setFileSavePath(this.task.getFilepath() + File.separator + this.task.getFileName())
                    .setStatus(16)
                    .setErrorCode(IrisErrorCodes.getErrorCode(irisNetworkIoException))
                    .setErrorMsg(irisNetworkIoException.getMessage())
                    .setCurrentSize(this.task.getCurrentBytes())
                    .setTotalSize(this.task.getTotalBytes())
                    .setAppData(this.task.getAppData())
                    .setRetryCount(failCount)
                    .setHeaders(responseHeaders)
                    .setLastModification(this.task.getLastModification())
                    .build();
            // Status 16 is neither -1 nor 4, so dispatchResult always reaches the callback for a
            // timeout.
            dispatchResult(downloadResponse);

            // The info is removed from the download service only after the result has been
            // dispatched.
            IrisDownloadService.getInstance().removeInfoById(this.task.getIrisId());
        }
    }

    /**
     * 设置开始位置
     *
     * @param startOffset startOffset
     */
    @Override
    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
        // Clearing both stamps lets onStatusChanged record new pending and running times for the
        // next run.
        pendingStartMs = 0;
        runningStartMs = 0;
    }

    @Override
    public void onCompleted(DownloadResponse downloadResponse) {
        // Completions go through the same dispatchResult path as timeouts, so failure counting and
        // the pause check also apply here.
        dispatchResult(downloadResponse);
    }

    /**
     * Task Progress
     *
     * @param current current bytes
     * @param total   total bytes
     */
    @Override
    public void onProgress(final long current, final long total) {
        // Progress is stored on the IrisInfo before the callback runs, so the record stays current
        // even when no callback is set or the callback throws.
        task.updateProgress(current, total);

        if (task.isAutoCallbackToUIThread()) {
            IrisSharedHandler.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    callbackProgress(current, total);
                }
            });
        } else {
            callbackProgress(current, total);
        }
    }

    public boolean hasCallback() {
        // In weak mode this is true only while the referent is still reachable.
        return task.isWeakReference() ? callbackRef.get() != null : callback != null;
    }

    private void logStatusTransition(int status) {
        // Every status change cancels the timeout, including statuses this method does not log.
        TimerHelper.cancelTimeout(task.getIrisId());
        if (status == 1) {
            Util.e("Iris.Listener", "startMonitor: pending", null);
        } else if (status == 3) {
            Util.e("Iris.Listener", "startMonitor: waiting", null);
        } else if (status == 4) {
            Util.e("Iris.Listener", "startMonitor: paused", null);
        }
    }

    private DownloadCallback<DownloadResponse> currentCallback() {
        return task.isWeakReference() ? callbackRef.get() : callback;
    }

    private void callbackProgress(long current, long total) {
        // Any Throwable from the progress callback is caught and logged, so it never reaches the
        // code that called onProgress.
        try {
            DownloadCallback<DownloadResponse> cb = currentCallback();
            if (cb != null) {
                cb.onProgress(current, total);
            } else {
                Util.e("Iris.Listener", "task[" + task.getIrisId() + "] callback is null, callback progress failed.", null);
            }
        } catch (Throwable t) {
            Logger.e("Iris.Listener", "callbackOnProgress occur e:" + NullSafeOps.safeThrowableMessage(t));
        }
    }

    private void callbackCompleted(DownloadResponse downloadResponse) {
        // There is no try/catch here, so an exception from cb.onCompleted reaches dispatchResult's
        // caller or the main-thread handler.
        DownloadCallback<DownloadResponse> cb = currentCallback();
        if (cb != null) {
            cb.onCompleted(downloadResponse);
        } else {
            Util.e("Iris.Listener", "task[" + task.getIrisId() + "] callback is null, callback onComplete failed.", null);
        }
    }

    /**
     * 获取任务ID
     */
    public String getTaskId() {
        return task.getIrisId();
    }

    public IrisInfo getTask() {
        return task;
    }

    public void dispatchResult(DownloadResponse downloadResponse) {
        // status -1: count the failed attempt and store the retry count
        if (downloadResponse.getStatus() == -1) {
            // A failed attempt only updates the stored count. For example, three -1 results store
            // 3, and no status change or callback happens.
            failCount++;
            IrisInfoStore.getInstance()
                    .updateRetryCount(task.getIrisId(), failCount);
            return;
        }

        // The status is stored and the timeout cancelled before the pause check, so a paused task
        // still records status 4.
        onStatusChanged(downloadResponse.getStatus());
        // status 4 (paused) does not finish the task
        if (downloadResponse.getStatus() == 4) {
            return;
        }

        // Only results that are neither -1 nor 4 reach this point and leave the cache.
        DownloadManager.removeFromCache(task.getIrisId());
        IrisLogger.b(downloadResponse, task);

        // Uses the same thread choice as onProgress, so progress and completion reach the callback
        // on the same kind of thread.
        if (task.isAutoCallbackToUIThread()) {
            IrisSharedHandler.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    callbackCompleted(downloadResponse);
                }
            });
        } else {
            callbackCompleted(downloadResponse);
        }
    }
}
