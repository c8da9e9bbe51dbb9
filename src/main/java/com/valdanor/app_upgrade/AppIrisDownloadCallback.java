/*
 * Receives the completion and progress events of one app-package download. It checks whether the
 * saved file really exists and updates a system notification unless the download is silent. It
 * then reports success or failure to two reporters and hands the result to the upgrade service
 * singleton. Completion work runs on an IO thread from the shared pool, while progress is handled
 * on the caller's thread.
 */
package com.valdanor.app_upgrade;

import android.content.Context;

import com.google.gson.Gson;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.report.UpgradeEvent;
import com.valdanor.app_upgrade.report.UpgradeEventReporter;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.upgrade.download.DownloadHandler.DownloadResult;
import com.valdanor.station.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class AppIrisDownloadCallback implements DownloadCallback {
    /**
     * Shared across all instances and starting at 10000, so the first callback gets id 10001. Each
     * later callback gets a distinct id.
     */
    private static final AtomicInteger notificationIdCounter = new AtomicInteger(10000);
    private Context context;
    private boolean isSilence;
    private String title;
    /**
     * Reused for progress, completed and failed notifications, so each update replaces the
     * previous notification of the same download instead of stacking.
     */
    private int notificationId;

    public AppIrisDownloadCallback(Context context, boolean isSilence, String title) {
        this.context = context;
        this.isSilence = isSilence;
        this.title = title;
        notificationId = notificationIdCounter.incrementAndGet();
    }

    /**
     * A null response is ignored without any report. Otherwise all parsing, file checks and
     * reporting happen asynchronously, so this returns before the service learns the outcome.
     */
    public void handleCompleted(final DownloadResponse response) {
        if (response == null) {
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "AppIrisDownloadCallback#onCompleted", new Runnable() {
            @Override
            public void run() {
                try {
                    // The response carries the upgrade info as JSON app data. If it parses to null
                    // the task stops silently, with no notification and no report.
                    AppUpgradeInfo appUpgradeInfo = ((Gson) Foundation.getInstance().getServices().getGson(Lazies.identity()).get()).fromJson(response.getAppData(), AppUpgradeInfo.class);
                    if (appUpgradeInfo == null) return;
                    File bookFile = new File(response.getFileSavePath());
                    // Success needs both status 8 and a regular file at the save path. A status of
                    // 8 with a missing file still counts as a failure.
                    boolean success = response.getStatus() == 8 && bookFile.exists() && bookFile.isFile();
                    if (success) {
                        Logger.i("Upgrade.AppIrisDownloadCallback", "AppIrisDownloadCallback, isSilence: %s, success: %s", isSilence, response);
                        if (!isSilence) {
                            UpgradeNotifier.getInstance().showCompleted(title, notificationId);
                        }
                    } else {
                        Logger.i("Upgrade.AppIrisDownloadCallback", "AppIrisDownloadCallback, isSilence: %s, fail: %s", isSilence, response);
                        if (!isSilence) {
                            UpgradeNotifier.getInstance().showFailed(title, notificationId,
                                    context.getResources().getString(R.string.upgrade_notification_download_failed));
                        }
                    }
                    // Both reporters receive the same event. UpgradeReporter may drop it depending
                    // on its experiment flag.
                    UpgradeEventReporter.getInstance(context).reportEvent(success ? UpgradeEvent.DownloadOk : UpgradeEvent.DownloadFail, appUpgradeInfo);
                    UpgradeReporter.reportDownload(success ? UpgradeEvent.DownloadOk : UpgradeEvent.DownloadFail, appUpgradeInfo);
                    DownloadResult downloadResult = new DownloadResult(response.getId(), response.getFileSavePath(), response.getTotalSize(),
                            success);
                    AppUpgradeServiceImpl.getInstance(context).onDownloadComplete(success, appUpgradeInfo, downloadResult);
                } catch (Exception e) {
                    Logger.e("Upgrade.AppIrisDownloadCallback", "AppIrisDownloadCallback error: " + response, e);
                }
            }
        });
    }

    @Override
    public void onCompleted(Object responseObject) {
        // Casts without a check, so a non-DownloadResponse object throws ClassCastException here
        // on the caller's thread.
        handleCompleted((DownloadResponse) responseObject);
    }

    @Override
    public void onProgress(long downloadedSize, long totalSize) {
        // Logged on every progress tick, even for silent downloads.
        Logger.i("Upgrade.AppIrisDownloadCallback", "AppIrisDownloadCallback, isSilence: %s, onProgress, %s/%s", isSilence, downloadedSize, totalSize);
        if (!isSilence) {
            UpgradeNotifier.getInstance().showProgress(title, notificationId, downloadedSize, totalSize);
        }
    }
}
