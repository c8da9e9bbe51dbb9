/*
 * Runs one background download and turns its outcome into a stat report and a listener call. start
 * stamps the start time and moves to an IO thread, where startDownload builds the request and
 * registers this object as the service's callback. handleComplete counts status 8 as success.
 * notifySuccess and notifyFailure both stamp the end time, send the report and post the listener
 * call to the UI thread, and every step shares one statInfo.
 */
package com.valdanor.netbar.base.download.bg;

import android.app.PddActivityThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.log.Logger;
import com.valdanor.netbar.base.storage.dir.InternalStorage;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;

public class BgDownloadTask implements DownloadCallback {

    private static final String TAG = "BgDownloadTask";

    private BgDownloadContext context;
    private BgDownloadInfo downloadInfo;
    private BgDownloadTask.TaskResultListener resultListener;
    private BgDownloadStatInfo statInfo = new BgDownloadStatInfo();
    private String fileName;

    public BgDownloadTask(BgDownloadContext context,
                          BgDownloadInfo downloadInfo,
                          BgDownloadTask.TaskResultListener resultListener,
                          String fileName) {
        this.downloadInfo = downloadInfo;
        this.resultListener = resultListener;
        this.context = context;
        this.fileName = fileName;
    }

    /**
     * Returns true only once the caller has started with this object as its callback. Every false
     * return has already reported a failure, so start just logs the result.
     */
    private boolean startDownload(int networkType) {
        try {
            // This check runs before the biz name and URL are stored, so its failure report
            // carries them empty.
            if (TextUtils.isEmpty(context.getStorageConfig().getDir())) {
                notifyFailure("error_biz_params", "invalid biz");
                return false;
            }

            statInfo.downloadBiz = context.getBizName();
            statInfo.downloadUrl = downloadInfo.url;

            File filePath = InternalStorage
                    .getSceneDir(context.getStorageConfig(), PddActivityThread.getApplication());
            String saveFilePath = filePath.getAbsolutePath();

            Logger.i(TAG, "开始下载, path:%s, name:%s, url:%s", saveFilePath, fileName, downloadInfo.url);

            // The info object goes along twice: as JSON in the category, and its md5 as caller
            // data. Cellular download and resume are both turned off.
            DownloadRequest.RequestBuilder builder = new DownloadRequest.RequestBuilder()
                    .setUrl(downloadInfo.url)
                    .setCategory(JSONFormatUtils.toJson(downloadInfo))
                    .setSaveDir(saveFilePath)
                    .setCallerData(downloadInfo.md5)
                    .setNetworkType(networkType)
                    .setTag(context.getBizName())
                    .setAllowCellular(false)
                    .setAllowResume(false)
                    .setVerbose(true);

            if (!TextUtils.isEmpty(fileName)) {
                builder.setFileName(fileName);
            }

            DownloadCaller<DownloadResponse> caller =
                    IrisDownloadService.getInstance().newCaller(builder.build());
            if (caller == null) {
                notifyFailure("caller_null", "newCaller null");
                return false;
            }

            // A non-null caller still fails if it has no task; only a caller with a task gets this
            // object registered as its callback.
            if (caller.getTask() != null) {
                caller.startWithCallback(this);
                return true;
            } else {
                notifyFailure("caller_null", "caller info null");
                return false;
            }
        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
            notifyFailure("download_start_crash", Log.getStackTraceString(e));
        }

        return false;
    }

    /**
     * The report is sent on the calling thread before the listener call is posted to the UI
     * thread.
     */
    private void notifySuccess(final String filePath, final BgDownloadInfo info) {
        finishStat();

        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                resultListener.onSuccess(filePath, info);
            }
        });
    }

    /**
     * Scene and message are stored before finishStat so the report includes them; the listener
     * later gets the same pair.
     */
    private void notifyFailure(final String scene, final String msg) {
        PLog.e(TAG, "handleDownloadFail, errScene: %s, failMsg: %s", scene, msg);
        statInfo.failScene = scene;
        statInfo.failMsg = msg;

        finishStat();

        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                resultListener.onFailure(scene, msg);
            }
        });
    }

    /**
     * Both stamps come from elapsedRealtime, e.g. a start of 1000 and an end of 3500 give a cost
     * of 2500 ms.
     */
    private void finishStat() {
        statInfo.downloadEnd = SystemClock.elapsedRealtime();
        statInfo.downloadCost = statInfo.downloadEnd - statInfo.downloadStart;
        BgDownloadReporter.report(statInfo);
    }

    /**
     * Stamps the start time on the caller's thread, then returns at once; the checks and the
     * service call happen on the IO pool.
     */
    public void start(final int networkType) {
        statInfo.downloadStart = SystemClock.elapsedRealtime();

        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "",
                new Runnable() {
                    @Override
                    public void run() {
                        PLog.i(TAG, "downloadAsync start is normal: %s",
                                startDownload(networkType));
                    }
                }
        );
    }

    /**
     * File size and path are stored only for a non-empty save path; otherwise they stay 0 and
     * empty. Only status 8 counts as success, and any other status reports its error code as text,
     * e.g. code 404 becomes "404".
     */
    public void handleComplete(DownloadResponse completeInfo) {
        long downloadFileSize = 0;
        try {
            String dstFilePath = completeInfo.getFileSavePath();
            if (!TextUtils.isEmpty(dstFilePath)) {
                File targetFile = new File(dstFilePath);
                downloadFileSize = targetFile.length();
                statInfo.fileLength = downloadFileSize;
                statInfo.filePath = targetFile.getAbsolutePath();
            }

            int status = completeInfo.getStatus();
            statInfo.statusWhenComplete = status;
            boolean isSuccess = status == 8;

            Logger.i(TAG, "onCompleted, status: %d, filePath: %s, fileLen: %d, appData: %s",
                    status, dstFilePath, downloadFileSize, completeInfo.getAppData());

            if (isSuccess) {
                notifySuccess(dstFilePath, downloadInfo);
            } else {
                notifyFailure("download_callback", String.valueOf(completeInfo.getErrorCode()));
            }
        } catch (Exception e) {
            // A failure while reading the response is reported with its stack trace.
            notifyFailure("on_complete_crash", Log.getStackTraceString(e));
            Logger.e(TAG, "read download info error: %s", NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * onSuccess and onFailure arrive on the UI thread; onProgress2 is called directly on whichever
     * thread delivers progress.
     */
    public interface TaskResultListener {
        void onSuccess(String saveFilePath, BgDownloadInfo info);
        void onFailure(String errScene, String failReason);
        void onProgress2(final int percent);
    }

    @Override
    public void onCompleted(Object response) {
        handleComplete((DownloadResponse) response);
    }

    /**
     * The percent is truncated to a whole number: 512 of 2048 gives 0.25 and reports 25. A total
     * of zero or less reports 0 instead of dividing.
     */
    @Override
    public void onProgress(long progress, long total) {
        double percent = total > 0 ? (progress / (double) total) : 0;

        resultListener.onProgress2((int) (percent * 100));
    }
}
