/*
 * Reports download and patch outcomes for components whose urlsResolved flag is false. For each,
 * it queues a ReportDownloadTask on the IO thread pool with the component's deploy id, component
 * id and private properties. Download failure reports code 3, download success 5 and patch failure
 * 6. The callbacks' errorCode is not forwarded, and all other callbacks keep the interfaces' empty
 * defaults.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.inner.ReportDownloadTask;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;

public class DownloadReporter implements DownloadListener2, PatchListener {
    public DownloadReporter() {

    }

    /**
     * Returns without reporting when urlsResolved is set. remoteComponentInfo must be non-null,
     * since its fields are read first. Values are copied into final locals before the task is
     * queued.
     */
    @Override
    public void onDownloadFailure(final RemoteComponentInfo remoteComponentInfo, final int errorCode) {
        if (remoteComponentInfo.urlsResolved) {
            return;
        }
        final long deployId = remoteComponentInfo.deployId;
        final String componentId = remoteComponentInfo.componentId;
        final String reportArgs = remoteComponentInfo.privateProperties;
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaDownloaderV2#onDownloadFailure",
            new ReportDownloadTask(3, deployId, componentId, reportArgs));
    }

    /**
     * This overrides PatchListener's onDownloadSuccess, not DownloadListener2's onDownloadFinish,
     * which stays empty here.
     */
    @Override
    public void onDownloadSuccess(final RemoteComponentInfo remoteComponentInfo) {
        if (remoteComponentInfo.urlsResolved) {
            return;
        }
        final long deployId = remoteComponentInfo.deployId;
        final String componentId = remoteComponentInfo.componentId;
        final String reportArgs = remoteComponentInfo.privateProperties;
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaDownloaderV2#ReportDownloadTask",
            new ReportDownloadTask(5, deployId, componentId, reportArgs));
    }

    @Override
    public void onPatchFailure(final RemoteComponentInfo remoteComponentInfo, final int errorCode) {
        if (remoteComponentInfo.urlsResolved) {
            return;
        }
        final long deployId = remoteComponentInfo.deployId;
        final String componentId = remoteComponentInfo.componentId;
        final String reportArgs = remoteComponentInfo.privateProperties;
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaDownloaderV2#reportPatchFailure",
            new ReportDownloadTask(6, deployId, componentId, reportArgs));
    }

}
