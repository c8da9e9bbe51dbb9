package com.valdanor.basiccomponent.iris.listener;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;

/**
 * Combines the calnetec.a_2 download events with a DownloadCallback, so one object can both
 * listen to a task and report results to the caller.
 */
public interface TaskListener extends calnetec.a_2, DownloadCallback<DownloadResponse> {
    /**
     * @param status task status
     */
    void onStatusChanged(int status);

    /**
     * 下载超时
     *
     * @param task task
     */
    void onTimeout(calnetec.c task);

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
