/*
 * Describes one patch download: its name, the id the downloader assigns to it, and the callback
 * and patch info for the request. IrisDownloadManager calls isNewVersion to judge whether a stored
 * record is stale, onDownloadComplete when a verified file already exists, and onDownloadFailed
 * when starting throws.
 */
package com.valdanor.pinduoduo.upgrade.download;

import com.valdanor.basiccomponent.irisinterface.downloader.CallerInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.pinduoduo.patch.data.model.PatchBase;

/**
 * 下载任务
 */
public interface DownloadTask<T extends PatchBase> {
    /**
     * Get the tag of this task: name
     *
     * @return tag
     */
    String getTaskName();

    boolean isAutoRetry();

    String getDownloadId();

    void setDownloadId(String downloadId);

    boolean isNewVersion(CallerInfo info);

    void onDownloadComplete(CallerInfo info);

    void onDownloadFailed(Exception e);

    int getDownloadType();

    DownloadCallback<DownloadResponse> getCallback();

    T getPatchInfo();
}
