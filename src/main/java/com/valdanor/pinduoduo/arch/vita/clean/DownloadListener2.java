package com.valdanor.pinduoduo.arch.vita.clean;

import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;

import java.util.List;
import java.util.Map;

/**
 * Callbacks about component fetch state and the end of a download, plus queries on current
 * download state by component id.
 */
public interface DownloadListener2 {
    void fetch(FetchRequestInfo fetchRequestInfo);

    void onDownloadResult(CompDownloadInfo downloadInfo, boolean isDowngrade, boolean isDiffPatch, String compressType);

    boolean isHighPriority(String compId);
    int getTaskPriority(String compId);

    /**
     * The components being fetched now, by id, with the requests waiting on each.
     */
    Map<String, List<FetchRequestInfo>> getDownloadingComponents();
}
