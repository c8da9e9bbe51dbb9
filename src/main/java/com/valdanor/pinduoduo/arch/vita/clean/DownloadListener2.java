package com.valdanor.pinduoduo.arch.vita.clean;

import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;

/**
 * Callbacks about component fetch state and the end of a download, plus queries on current
 * download state by component id.
 */
public interface DownloadListener2 {
    void onStateChanged(FetchRequestInfo fetchRequestInfo);

    void onDownloadComplete(CompDownloadInfo info, boolean success, boolean incremental, String errorMsg);

    boolean isDownloading(String compId);
    int getDownloadState(String compId);
}
