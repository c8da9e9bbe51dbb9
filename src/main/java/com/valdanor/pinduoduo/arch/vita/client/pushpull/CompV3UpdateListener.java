/*
 * Turns each download and patch callback for a remote component into a call to
 * V3CompUpdateReport.report, passing a fixed numeric code and the component info. The listener
 * holds no state, so one instance can serve as both the download and the patch listener.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.V3CompUpdateReport;
import com.valdanor.pinduoduo.arch.vita.listener.VitaDownloadListener;
import com.valdanor.pinduoduo.arch.vita.listener.VitaPatchListener;

public class CompV3UpdateListener implements VitaDownloadListener, VitaPatchListener {

    /**
     * Each callback passes its own code, from 3 to 7 in this order: download success, download
     * failure, patch start, patch success and patch failure.
     */
    @Override
    public void onDownLoadSuccess(RemoteComponentInfo remoteComponentInfo) {
        V3CompUpdateReport.report(3, remoteComponentInfo);
    }

    @Override
    public void onDownloadFailure(RemoteComponentInfo remoteComponentInfo, int errorCode) {
        V3CompUpdateReport.report(4, remoteComponentInfo);
    }

    @Override
    public void onStartPatch(RemoteComponentInfo remoteComponentInfo) {
        V3CompUpdateReport.report(5, remoteComponentInfo);
    }

    @Override
    public void onPatchSuccess(RemoteComponentInfo remoteComponentInfo) {
        V3CompUpdateReport.report(6, remoteComponentInfo);
    }

    @Override
    public void onPatchFailure(RemoteComponentInfo remoteComponentInfo, int errorCode) {
        V3CompUpdateReport.report(7, remoteComponentInfo);
    }

}
