/*
 * Reports failed downloads and patch results to a background task instead of doing the work in the
 * callback. The class implements both listener interfaces and overrides only these three events.
 * Each one builds a ReportDownloadTask from the component's deployId, componentId and
 * privateProperties plus a fixed code, and submits it to the shared thread pool.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.inner.ReportDownloadTask;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

/**
 * 为非V3组件上报下载失败、补丁成功和补丁失败
 */
public class ReportDownloadTaskListener implements VitaDownloadListener, VitaPatchListener {
    @Override
    public void onDownloadFailure(RemoteComponentInfo remoteComponentInfo, int i) {
        // This isV3Comp guard runs before anything else, so V3 components queue no task.
        // remoteComponentInfo is used without a null check, so a null argument throws here.
        if (!remoteComponentInfo.isV3Comp) {
            // Code 3 separates this report from the 5 and 6 sent by the patch callbacks below. The
            // string passed alongside it labels the submitted task.
            ThreadPoolManager.getInstance().execute(ThreadBiz.BS,
                "VitaDownloaderV2#onDownloadFailure",
                new ReportDownloadTask(3,
                        remoteComponentInfo.deployId, remoteComponentInfo.componentId, remoteComponentInfo.privateProperties));
        }
    }

    @Override
    public void onPatchSuccess(RemoteComponentInfo remoteComponentInfo) {
        if (!remoteComponentInfo.isV3Comp) {
            // Same flow as the failure callback, but with code 5 and its own label.
            ThreadPoolManager.getInstance().execute(ThreadBiz.BS,
                "VitaDownloaderV2#ReportDownloadTask",
                new ReportDownloadTask(5,
                        remoteComponentInfo.deployId, remoteComponentInfo.componentId, remoteComponentInfo.privateProperties));
        }
    }

    @Override
    public void onPatchFailure(RemoteComponentInfo remoteComponentInfo, int i) {
        if (!remoteComponentInfo.isV3Comp) {
            // Same flow again, with code 6, so each of the three outcomes reaches
            // ReportDownloadTask under its own code.
            ThreadPoolManager.getInstance().execute(ThreadBiz.BS,
                "VitaDownloaderV2#reportPatchFailure",
                new ReportDownloadTask(6,
                        remoteComponentInfo.deployId, remoteComponentInfo.componentId, remoteComponentInfo.privateProperties));
        }
    }
}
