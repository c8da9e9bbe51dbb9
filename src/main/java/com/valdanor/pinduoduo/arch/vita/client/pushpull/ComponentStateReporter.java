/*
 * Reports download and patch lifecycle events by calling ComponentUploader.uploadComponent with
 * one fixed state number per event: 2 download start, 3 download finish, 4 download failure, 5
 * patch success, 6 download success, 7 patch failure. The code passed to the two failure handlers
 * is not forwarded.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.ComponentUploader;
import com.valdanor.pinduoduo.arch.vita.listener.DownloadListener2;
import com.valdanor.pinduoduo.arch.vita.listener.PatchListener;

public class ComponentStateReporter implements DownloadListener2, PatchListener {
    @Override
    public void onDownloadStart(RemoteComponentInfo info) {
        ComponentUploader.uploadComponent(2, info);
    }

    @Override
    public void onDownloadFinish(RemoteComponentInfo info) {
        ComponentUploader.uploadComponent(3, info);
    }

    @Override
    public void onDownloadFailure(RemoteComponentInfo comp, int code) {
        ComponentUploader.uploadComponent(4, comp);
    }

    @Override
    public void onPatchSuccess(RemoteComponentInfo comp) {
        ComponentUploader.uploadComponent(5, comp);
    }

    @Override
    public void onDownloadSuccess(RemoteComponentInfo comp) {
        ComponentUploader.uploadComponent(6, comp);
    }

    @Override
    public void onPatchFailure(RemoteComponentInfo comp, int code) {
        ComponentUploader.uploadComponent(7, comp);
    }
}
