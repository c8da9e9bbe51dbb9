/*
 * Turns a download request, or a stored task record, into an OkDownload task and runs it. The
 * request constructor builds the IrisInfo record and its id. startWithCallback posts startCaller
 * to a shared handler, which reuses a matching OkDownload task or builds one, attaches the task
 * listener, enqueues, registers the caller and optionally arms a timeout timer. If starting fails,
 * the callback receives a failed response on the dispatcher's handler, and the breakpoint and
 * record are removed. updatePriority then changes priority through the dispatcher, or caches it
 * when the task is not queued.
 */
package com.valdanor.basiccomponent.iris.download;

import com.valdanor.basiccomponent.iris.dispatcher.DownloadDispatcher;
import com.valdanor.basiccomponent.iris.IrisOptHelper;
import com.valdanor.basiccomponent.iris.IrisSharedHandler;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.Util;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.iris.DownloadManager;
import com.valdanor.basiccomponent.iris.IrisErrorCodes;
import com.valdanor.basiccomponent.iris.IrisLogger;
import com.valdanor.basiccomponent.iris.IrisTaskFlags;
import com.valdanor.basiccomponent.iris.IrisUtils;
import com.valdanor.basiccomponent.iris.TimerHelper;
import com.valdanor.basiccomponent.iris.listener.ListenerBinder;
import com.valdanor.basiccomponent.iris.listener.TaskListener;
import com.valdanor.basiccomponent.iris.storage.IrisInfo;
import com.valdanor.basiccomponent.iris.storage.IrisInfoStore;
import com.valdanor.basiccomponent.irisinterface.downloader.CallerInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;
import java.util.UUID;

/**
 * @Description OkDownload下载者
 */
public class DownloadCaller implements com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller<DownloadResponse> {

    /**
     * Null until startCaller runs; after that it is either a newly built task or an existing same
     * task found in the dispatcher.
     */
    private DownloadTask downloadTask;
    private final IrisInfo irisTask;
    private final TaskListener taskListener;
    /**
     * True only for a freshly created request, so the one-time call in startCaller runs on the
     * first start and not for a restored record.
     */
    private boolean pendingEnqueue;

    public DownloadCaller(IrisInfo task) {
        this.irisTask = task;
        this.taskListener = IrisUtils.createTaskHandler(task);
        pendingEnqueue = false;
        Util.e("Iris.OkDownloadCaller", "task[" + task.getIrisId() + "] found. url:" + task.getUrl(), null);
    }

    public DownloadCaller(DownloadRequest request) {
        this.irisTask = buildIrisTask(request);
        this.taskListener = IrisUtils.createTaskHandler(irisTask);
        pendingEnqueue = true;
        Util.e("Iris.OkDownloadCaller", "task[" + irisTask.getIrisId() + "] created. url:" + irisTask.getUrl(), null);
    }

    /**
     * 开启下载任务
     */
    private void startCaller(final DownloadCaller caller, final DownloadCallback<DownloadResponse> callback) {
        String taskId = irisTask.getIrisId();
        this.taskListener.setCallback(callback);
        try {
            if (pendingEnqueue) {
                pendingEnqueue = false;
                IrisLogger.a(irisTask);
            }
            this.downloadTask = createOkDownloadTask(irisTask);
            Util.e("Iris.OkDownloadCaller", "task[" + taskId + "] startCaller. innerId:" + irisTask.getInnerId() + " initial status:" + irisTask.getStatus() + " url:" + irisTask.getUrl(), null);
            // createOkDownloadTask may have copied a same task's status into the record. Statuses
            // 1 and 2 are passed on unchanged; any other status, including 0 from a new record, is
            // reported as 1.
            if (irisTask.getStatus() == 2
                    || irisTask.getStatus() == 1) {
                this.taskListener.onStatusChanged(irisTask.getStatus());
            } else {
                this.taskListener.onStatusChanged(1);
            }
            ((ListenerBinder) this.downloadTask.getListener()).addListener(this.taskListener);
            this.downloadTask.enqueue(this.downloadTask.getListener());
            // Registered only after a successful enqueue, so a failed start leaves no caller
            // entry.
            DownloadManager.putCaller(taskId, caller);

            // A timeout of zero or less arms no timer. When the timer fires, it passes the task
            // captured here to the listener's onTimeout.
            if (irisTask.getTimeout() > 0) {
                final DownloadTask task = this.downloadTask;
                TimerHelper.startTimer(taskId, irisTask.getTimeout(), () -> notifyStarted(task), irisTask.isAutoCallbackToUIThread());
            }
        } catch (Exception e) {
            Util.e("Iris.OkDownloadCaller", "task[" + taskId + "] enqueue failed. url:" + irisTask.getUrl() + " msg:" + Log.getStackTraceString(e), null);
            if (callback != null) {
                callbackFailed(callback, e);
            }
            // downloadTask is still null when task creation itself threw, so a breakpoint is
            // removed only for a task that exists.
            if (downloadTask != null) {
                OkDownload.with().breakpointStore().remove(downloadTask.getId());
            }
            IrisInfoStore.getInstance().removeIrisInfo(irisTask.getIrisId(), "irisDownloadCaller#startCaller");
            IrisLogger.d(11, Log.getStackTraceString(e));
        }
    }

    /**
     * Builds a response with status 16 and an error code derived from the exception, then delivers
     * it on the dispatcher's handler instead of the calling thread.
     */
    private void callbackFailed(final DownloadCallback<DownloadResponse> callback, Exception e) {
        if (callback == null) {
            Util.e("Iris.OkDownloadCaller", "callback is null, no need callback. return.", null);
            return;
        }

        final DownloadResponse.ResponseBuilder builder = new DownloadResponse.ResponseBuilder()
                .setId(irisTask.getIrisId())
                .setUrl(irisTask.getUrl())
                .setAppData(irisTask.getAppData())
                .setStatus(16)
                .setErrorMsg("start error. e:" + NullSafeOps.safeExceptionMessage(e))
                .setErrorCode(IrisErrorCodes.getErrorCode(e));
        ((DownloadDispatcher) OkDownload.with().downloadDispatcher()).getHandler().execute("IrisDownloadCaller#callbackFailed",
                () -> notifyCompleted(builder));
    }

    /**
     * 构造一个框架内用的数据实体
     */
    private IrisInfo buildIrisTask(final DownloadRequest request) {
        // 构造任务ID
        String taskId;
        // Id formats: business "shop" with custom id "42" gives "opt2Logic#cti=" +
        // Util.md5("shop_42") + "#" + uuid. An empty custom id gives "opt2Logic" + uuid, with no
        // separator, and the business is ignored. createOkDownloadTask depends on the "opt2Logic"
        // prefix.
        if (IrisOptHelper.isEnabled()) {
            String ctiMd5 = "";
            if (!TextUtils.isEmpty(request.getTaskId())) {
                if (!TextUtils.isEmpty(request.getTag())) {
                    ctiMd5 = request.getTag() + "_" + request.getTaskId();
                } else {
                    ctiMd5 = request.getTaskId();
                }
            }
            if (!TextUtils.isEmpty(ctiMd5)) {
                taskId = "opt2Logic#cti=" + Util.md5(ctiMd5) + "#" + UUID.randomUUID().toString();
            } else {
                // CTI为空，无需MD5
                taskId = "opt2Logic" + UUID.randomUUID().toString();
            }
        } else {
            taskId = UUID.randomUUID().toString();
        }
        IrisInfo.Builder builder = new IrisInfo.Builder()
                .setIrisId(taskId)
                .setUrl(request.getUrl())
                .setAppData(request.getCategory())
                .setFileName(request.getFileName())
                .setFilepath(TextUtils.isEmpty(request.getSaveDir()) ? IrisUtils.getDefaultSavePath() : request.getSaveDir())
                .setLastModification(IrisUtils.getCurrentTimeMillis())
                .setStatus(0)
                .setTimeout(request.getTimeout())
                .setWeakReference(request.isWeakReference())
                .setWifiRequired(!request.isAllowCellular())
                .setSpeedLimit(request.getMaxSpeed())
                .setHeaders(request.getHeaders())
                .setFileControlByIris(request.isFileControlByIris())
                .setBusiness(request.getTag())
                .setVerifyMd5(request.getVerifyMd5())
                .setPriority(request.getPriority())
                .setMaxConnectionCount(request.getMaxConnectionCount())
                .setSendBroadcast(request.isSendBroadcast())
                .setCallbackUi(request.isCallbackUi())
                .setConnectionType(request.getEngine().port)
                .setVerifyKey(request.getVerifyKey())
                .setMinCallbackInterval(request.getMinCallbackInterval());

        // The value from getNetworkType becomes the iris priority. For a business without top
        // permission, 8 is lowered to 4; other values pass unchanged.
        int priority = request.getNetworkType();
        if (8 == priority && !DownloadManager.isAllowedUseTopPriority(request.getTag())) {
            //无TOP权限业务调整优先级为HIGH
            Util.e("Iris.OkDownloadCaller", "business:" + request.getTag() + " not allowed use top priority. adjust to high level.", null);
            priority = 4;
        }
        builder.setIrisPriority(priority);
        IrisInfo task = builder.build();
        task.setIgnorePauseAll(request.isForceDownload());

        // Jumping the queue needs all three conditions: iris priority 8 after the downgrade above,
        // the global switch, and the request's flag. When all hold, the OkDownload priority is
        // forced to Integer.MAX_VALUE, overriding the value set in the builder.
        if (priority == 8 && IrisUtils.isTopOfQueueEnabled() && request.isTopOfQueue()) {
            task.setTopOfQueue(request.isTopOfQueue());
            task.setPriority(Integer.MAX_VALUE);
        } else {
            Util.e("Iris.OkDownloadCaller", "top of queue not enabled.", null);
        }
        return task;
    }

    /**
     * 查找相同的下载任务，不存在时创建新的下载任务
     */
    private DownloadTask createOkDownloadTask(IrisInfo task) {
        IrisUtils.ensureDefaultDirectory();
        String tid = task.getIrisId();
        FileNameMode fileNameMode;
        String presetFileName = null;
        // Ids with the "opt2Logic" prefix use CUSTOM_TASK_ID_MD5 with the recovered custom id as
        // preset, or URLMD5 when none is recovered; any other id uses RANDOM.
        if (!TextUtils.isEmpty(tid) && tid.startsWith("opt2Logic")) {
            presetFileName = IrisOptHelper.getCustomTaskId(tid);
            if (!TextUtils.isEmpty(presetFileName)) {
                fileNameMode = FileNameMode.CUSTOM_TASK_ID_MD5;
            } else {
                fileNameMode = FileNameMode.URLMD5;
            }
        } else {
            fileNameMode = FileNameMode.RANDOM;
        }
        String filename = IrisUtils.generateFileName(task.getUrl(), fileNameMode, presetFileName);
        final String savePath = IrisUtils.getDefaultSavePath();

        DownloadTask.Builder builder = new DownloadTask.Builder(task.getUrl(), savePath, filename);
        task.setCacheFilename(filename);
        // True when the requested directory differs from the default save path the OkDownload task
        // writes into.
        task.setManualCallback(!TextUtils.equals(savePath, task.getFilepath()));
        // The built task serves only as a probe. On a match, this record adopts the existing
        // task's file name, status and inner id instead of starting a second download.
        DownloadTask sameTask = ((DownloadDispatcher) OkDownload.with().downloadDispatcher()).findSameTask(builder.build());
        if (sameTask != null) {
            // A second caller can only raise the existing task's priority, never lower it, while
            // ignorePauseAll is overwritten in either case.
            if (IrisTaskFlags.of(sameTask).irisPriority < task.getIrisPriority()) {
                //如果已有相同地址任务的优先级较当前优先级要低，则进行updatePriority
                ((DownloadDispatcher) OkDownload.with().downloadDispatcher()).updatePriority(sameTask, task.getIrisPriority(), task.isTopOfQueue());
            }
            IrisTaskFlags.of(sameTask).ignorePauseAll = task.isIgnorePauseAll();
            task.setCacheFilename(sameTask.getFilename());
            task.setStatus(IrisUtils.mapStatusCode(sameTask));
            task.setInnerId(sameTask.getId());
            Util.e("Iris.OkDownloadCaller", "find same task: innerId:" + sameTask.getId() + " status:" + task.getStatus(), null);
            return sameTask;
        } else {
            Util.e("Iris.OkDownloadCaller", "Not Found SameTask.", null);
        }

        IrisTaskFlags manager = new IrisTaskFlags();
        manager.ignorePauseAll = task.isIgnorePauseAll();
        manager.priority = task.getPriority();
        manager.speedLimit = task.getSpeedLimit();
        manager.connectionType = task.getConnectionType();
        // Callbacks are not forced onto the UI thread here, already completed files pass without
        // downloading again, and the buffer is synced every 200 ms.
        builder.setMinIntervalMillisCallbackProcess(task.getMinCallbackInterval())
                .setWifiRequired(task.isWifiRequired())
                .setPriority(task.getPriority())
                .setAutoCallbackToUIThread(false)
                .setPassIfAlreadyCompleted(true)
                .setSyncBufferIntervalMillis(200);
        for (Map.Entry<String,String> entry: task.getHeaders().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        // Only the exact keys "User-Agent" and "user-agent" count as present; otherwise
        // DownloadManager's agent is added.
        if (!task.getHeaders().containsKey("User-Agent") && !task.getHeaders().containsKey("user-agent")) {
            builder.addHeader("User-Agent", DownloadManager.getUserAgent());
        }

        // A count of zero or less, such as an unset 0, falls back to a single connection.
        int maxConnectionCount = task.getMaxConnectionCount();
        if (maxConnectionCount > 0) {
            builder.setConnectionCount(maxConnectionCount);
        } else {
            builder.setConnectionCount(1);
            Util.w("Iris.OkDownloadCaller", "task[" + task.getIrisId() + "] maxConnectionCount can't be " + maxConnectionCount);
        }

        DownloadTask res = builder.build();
        manager.irisPriority = task.getIrisPriority();
        manager.business = task.getBusiness();
        // Attaches the collected flags to the task; IrisTaskFlags.of reads them back later, as in
        // the same-task check above.
        manager.attachTo(res);
        // A new task with no listener gets a retry handler keyed by its id, which startCaller then
        // casts to ListenerBinder.
        if (res.getListener() == null) {
            res.replaceListener(IrisUtils.createRetryHandler(res.getId()));
        }
        task.setInnerId(res.getId());
        return res;
    }

    /**
     * 回调完成
     */
    private void notifyCompleted(final DownloadResponse.ResponseBuilder builder) {
        taskListener.onCompleted(builder.build());
    }

    private void notifyStarted(final DownloadTask task) {
        taskListener.onTimeout(task);
    }

    /**
     * 入队
     */
    private void runEnqueue(final DownloadCaller caller, final DownloadCallback callback) {
        startCaller(caller, callback);
    }

    @Override
    public String startWithCallback(DownloadCallback<DownloadResponse> callback) {
        // The start time is recorded before the asynchronous enqueue, and the id is returned at
        // once, before the task is actually queued.
        taskListener.setStartOffset(SystemClock.uptimeMillis());
        IrisSharedHandler.getInstance().post(() -> runEnqueue(this, callback));
        return irisTask.getIrisId();
    }

    @Override
    public CallerInfo getTask() {
        return irisTask.toCallerInfo();
    }

    /**
     * 更新下载优先级
     */
    public boolean updatePriority(final int newPriority, boolean isTopOfQueue) {
        try {
            // Returns false for a top-priority request from a business without permission, when no
            // task exists yet, or on an exception. Otherwise it returns true, even when the task
            // was not in the queue.
            if (8 == newPriority && !DownloadManager.isAllowedUseTopPriority(irisTask.getBusiness())) {
                //无TOP权限业务
                Util.e("Iris.OkDownloadCaller", "task[" + irisTask.getIrisId() + "] business:" + irisTask.getBusiness() + " not allowed use top priority.", null);
                return false;
            }
            if (downloadTask != null) {
                boolean ret = ((DownloadDispatcher) OkDownload.with().downloadDispatcher()).updatePriority(downloadTask, newPriority, isTopOfQueue);
                // If the dispatcher could not update the task because it is not queued, the new
                // priority is kept on both the record and the task's flags; the top-of-queue flag
                // is not stored in that case.
                if (!ret) {
                    //任务不在队列中，记录下最新优先级，并应用于DownloadTask
                    Util.e("Iris.OkDownloadCaller", "task not in queue. set irisPriority to cache.", null);
                    irisTask.setIrisPriority(newPriority);
                    IrisTaskFlags.of(downloadTask).irisPriority = newPriority;
                }
                return true;
            } else {
                Util.e("Iris.OkDownloadCaller", "DownloadTask is null, update irisPriority failed.", null);
                return false;
            }
        } catch (Exception e) {
            String msg = "update IrisPriority error:" + Log.getStackTraceString(e);
            Util.e("Iris.OkDownloadCaller", msg, null);
            IrisLogger.d(2, msg);
            return false;
        }
    }

    public DownloadTask getOkDownloadTask() {
        return downloadTask;
    }

    public String getTaskId() {
        return irisTask.getIrisId();
    }

    public TaskListener getListener() {
        return taskListener;
    }

    public IrisInfo getIrisTask() {
        return irisTask;
    }
}
