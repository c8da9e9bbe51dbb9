/*
 * Uploads the sign images of a batch of package items in parallel and reports start, per-item
 * progress and completion through TaskCallback. start() first makes sure upload config key 15 is
 * cached, loading it if needed, and only then runs startUploads. startUploads announces the start,
 * optionally arms a timeout, and launches or reuses one SignImageUploader per item. Each upload
 * result is posted to the UI thread, where the success, fail and done counters change. The task
 * ends when doneCount reaches totalCount or when the timeout fires, and the shared ended flag lets
 * onTaskEnd reach the callback at most once and mutes progress after that.
 */
package com.valdanor.station.send_home.batch_sign;

import android.app.Activity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.biztools.image.UploadConfigCache;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 批量上传任务实现
 */
public class MultiImageUploadTask {
    
    /**
     * The task's own list, so adding or removing entries in the caller's list later does not
     * change the batch; the PackageItem objects themselves are shared, and startUploads writes
     * their signState.
     */
    private final List<SendHomeData.PackageItem> items = new ArrayList<>();
    private int successCount = 0;
    private int failCount = 0;
    /**
     * Always successCount plus failCount; completion is detected when it equals totalCount.
     */
    private int doneCount = 0;
    /**
     * Fixed at construction from the copied list. An empty or null list gives 0, and then
     * startUploads sends no start, arms no timeout and uploads nothing, so onTaskEnd is never
     * called.
     */
    private final int totalCount;
    /**
     * Set by the first endTask call; later endTask calls only log, and notifyProgress stops
     * forwarding progress.
     */
    private boolean ended = false;
    private TaskCallback callback;
    /**
     * Zero or negative disables the timeout.
     */
    private long timeoutMillis = 0L;
    /**
     * Set on the UI thread when onTaskStart is delivered, and only if a callback exists; endTask
     * subtracts it to get the upload cost.
     */
    private long startTime = 0L;
    
    public interface TaskCallback {
        void onTaskStart(int total);
        void onItemUploaded(int total, int doneCount, boolean success);
        void onTaskEnd(int total, boolean hasFailure, int failCount);
    }
    
    public MultiImageUploadTask(List<SendHomeData.PackageItem> items, TaskCallback callback, long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        if (items != null) {
            this.items.addAll(items);
        }
        totalCount = NullSafeOps.safeListSize(this.items);
        this.callback = callback;
    }
    
    // 确认上传配置就绪后再通过 onReady 回调结果
    private void ensureUploadConfig(final ResultCallback<Boolean> onReady) {
        // On a cache miss for key 15 the config is loaded, the returned bucket and endpoints are
        // stored whether or not the load succeeded, and the success flag is forwarded to onReady;
        // on a hit onReady gets true at once.
        if (!UploadConfigCache.hasEntry(15)) {
            UploadConfigCache.loadConfig(15, new UploadConfigCache.UploadConfigCallback() {
                @Override
                public void onResult(boolean success, String bucket, String endpoint, String libcoreBucket) {
                    UploadConfigCache.putEntry(bucket, endpoint, libcoreBucket);
                    SafeInvoker.acceptIfPresent(onReady, value -> notifyResult(success, value));
                }

                private void notifyResult(boolean ok, ResultCallback<Boolean> cb) {
                    cb.accept(ok);
                }
            });
        } else {
            SafeInvoker.acceptIfPresent(onReady, cb -> cb.accept(true));
        }
    }
    
    private void startUploads() {
        if (totalCount > 0) {
            notifyTaskStart(totalCount);
            // The timeout runs endTask(true) on the UI thread after timeoutMillis whether or not
            // uploads are done; if the batch already completed, ended is true and that call only
            // logs.
            if (timeoutMillis > 0) {
                // 超时后强制结束任务
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "doupload", new Runnable() {
                    @Override
                    public void run() {
                        endTask(true);
                    }
                }, timeoutMillis);
            }
        }
        // Each item gets either a reused or a new uploader, and its result comes back through
        // onUploadResult together with that item.
        Iterator<SendHomeData.PackageItem> it = NullSafeOps.safeListIterator(items);
        while (it.hasNext()) {
            SendHomeData.PackageItem item = it.next();
            SignImageUploader tool = null;
            if (item.signState != null) {
                tool = item.signState;
            }
            ResultCallback<Boolean> callback = b -> onUploadResult(item, b);
            // With the AB flag on and an uploader already attached to the item, this batch's
            // callback is added to that uploader instead of uploading again; otherwise a new
            // SignImageUploader replaces signState and starts the upload.
            if (AbTest.isTrue("ab_reuse_multi_upload_50500", false)
                    && tool != null) {
                PLog.i("UploadMultiImageTask", "cacheImageTools reuse: " + item.waybillCode + ", path: " + item.savePath);
                tool.addCallback(callback);
                PmmReportUtil.reportError("batch_sign_upload_reuse", item.savePath, 0);
            } else {
                item.signState = new SignImageUploader();
                item.signState.uploadImage(item, callback, false, "uploadMulti");
            }
        }
    }
    
    private void notifyTaskStart(int totalCount) {
        // Posted to the UI thread so that startTime and onTaskStart are handled on the same thread
        // as the progress and end callbacks.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "startTask", new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    PLog.i("UploadMultiImageTask", "onTaskStart: " + totalCount);
                    startTime = TimeStamp.getRealLocalTimeV2();
                    callback.onTaskStart(totalCount);
                }
            }
        });
    }
    
    private void notifyProgress(SendHomeData.PackageItem item, int doneNum, boolean b) {
        if (callback != null) {
            PLog.i("UploadMultiImageTask", "uploadImageLocal waybill: " + (item == null ? "null" : item.waybillCode) + ", path: " + (item == null ? "null" : item.savePath) + ", b: " + b + ", cnt: " + doneNum + ", all: " + totalCount + ", isEnd: " + ended);
            // Once the task has ended, for example by timeout, late results are still logged but
            // not forwarded, so the callback never sees progress after onTaskEnd.
            if (ended) {
                return;
            }
            callback.onItemUploaded(totalCount, doneNum, b);
        }
    }
    
    private void endTask(boolean isTimeout) {
        // Cost is measured from startTime and reported on every completion call, including one
        // that arrives after a timeout already ended the task, because this check runs before the
        // ended check.
        if (!isTimeout) {
            long costTime = TimeStamp.getRealLocalTimeV2() - startTime;
            PLog.i("UploadMultiImageTask", "upload time cost: " + costTime);
            BatchSignReporter.reportBatchUploadCost(costTime, totalCount);
        }
        if (!ended) {
            ended = true;
            if (callback != null) {
                PLog.i("UploadMultiImageTask", "onTaskEnd, all: " + totalCount + ", successList: " + successCount + ", failList: " + failCount + ", isTimeout: " + isTimeout);
                // A timeout always counts as failure, and the reported fail count then covers
                // every item not yet successful. With 5 items, 2 succeeded and 1 failed at
                // timeout, onTaskEnd gets hasFailure true and 3.
                boolean hasFailure = failCount > 0 || isTimeout;
                callback.onTaskEnd(totalCount, hasFailure,
                        isTimeout ? totalCount - successCount : failCount);
            }
        } else {
            PLog.i("UploadMultiImageTask", "endTask found mAtoIsEnd true, isTimeout: " + isTimeout);
        }
    }
    
    private void onUploadResult(final SendHomeData.PackageItem item, final Boolean b) {
        // Counting happens inside a UI-thread task, so the counters and the completion check are
        // only touched from that thread, the same one the timeout runs on.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "onprogress", new Runnable() {
            @Override
            public void run() {
                if (UnboxGuard.unboxBoolean(b)) {
                    successCount++;
                } else {
                    failCount++;
                }
                doneCount++;
                notifyProgress(item, doneCount, UnboxGuard.unboxBoolean(b));
                // Ends the task normally when the last expected result arrives: with totalCount 3,
                // the third result triggers endTask(false).
                if (doneCount == totalCount) {
                    endTask(false);
                }
            }
        });
    }
    
    /**
     * 启动批量上传任务
     */
    public void start(final Activity activity) {
        PLog.i("UploadMultiImageTask", "upload start");
        // If the config cannot be loaded, a network error toast is shown on the activity and no
        // upload starts, so no TaskCallback method is called.
        ensureUploadConfig(new ResultCallback<Boolean>() {
            @Override
            public void accept(Boolean bAvailable) {
                PLog.i("UploadMultiImageTask", "checkBakTag: " + bAvailable);
                if (UnboxGuard.unboxBoolean(bAvailable)) {
                    startUploads();
                } else {
                    ToastUtil.showResource(activity, R.string.station_net_error_toast);
                }
            }
        });
    }
}
