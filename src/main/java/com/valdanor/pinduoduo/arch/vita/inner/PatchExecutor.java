/*
 * Contract for the stage that accepts component download infos, accepts a resubmission under a
 * task id, and takes the ResultListener that receives its results.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;

public interface PatchExecutor {
    void handleDownloadInfo(CompDownloadInfo compDownloadInfo);

    void handlePatchInfo(String taskId, CompDownloadInfo compDownloadInfo);

    void handleRemoteInfo(ResultListener resultListener);
}
