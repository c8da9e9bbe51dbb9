package com.valdanor.basiccomponent.iris.listener;

import com.liulishuo.okdownload.DownloadTask;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;

/**
 * Combines the com.liulishuo.okdownload.DownloadListener download events with a DownloadCallback, so one object can both
 * listen to a task and report results to the caller.
 */
public interface TaskListener extends com.liulishuo.okdownload.DownloadListener, DownloadCallback<DownloadResponse> {
    /**
     * @param status task status
     */
    void onStatusChanged(int status);

    /**
     * 下载超时
     *
     * @param task task
     */
    void onTimeout(DownloadTask task);

    /**
     * 设置起始位置
     *
     * @param startOffset startOffset
     */
    void setStartOffset(long startOffset);

    /**
     * 设置回调
     *
     * @param callback callback to notify
     */
    void setCallback(DownloadCallback<DownloadResponse> callback);
}
