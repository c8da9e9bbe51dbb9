/*
 * Handles the result of an Iris patch download on the I/O thread pool. Success means status 8 and
 * an existing regular file at the save path. The patch info used for reporting and installing is
 * parsed again from the response's app data. On failure, or on any exception while reading the
 * response, it reports through the handler and starts a direct QuickCall download with the patch
 * info it was built with.
 */
package com.valdanor.pinduoduo.patch;

import com.google.gson.Gson;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.volantis2.PatchAction;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PatchIrisCallback implements DownloadCallback {
    private final PatchUpgradeInfo patchInfo;
    private final PatchHandler patchHandler;

    public PatchIrisCallback(PatchUpgradeInfo patchInfo, PatchHandler patchHandler) {
        this.patchInfo = patchInfo;
        this.patchHandler = patchHandler;
    }

    @Override
    public void onProgress(long current, long total) {

    }

    public void handleDownloadResult(DownloadResponse downloadResponse) {
        // Moves the work off the callback thread, because applying the patch and parsing JSON
        // happen inside.
        ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "PatchIrisDownloadCallback#onCompleted", new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.i("Upgrade.IrisCallback", "[onCompleted] patch iris download complete");
                    if (downloadResponse == null) {
                        Logger.e("Upgrade.IrisCallback", "[onCompleted] downloadResponse is null!");
                        return;
                    }
                    int irisStatus = downloadResponse.getStatus();
                    // A null save path makes the File constructor throw NullPointerException,
                    // which goes to the catch block and falls back to the direct download.
                    File tempFile = new File(downloadResponse.getFileSavePath());
                    Supplier<Gson> gsonSupplier = Foundation.getInstance().getServices().getGson(Lazies.identity());
                    // status 8 marks a completed iris download
                    boolean downloadSuccess = irisStatus == 8 && tempFile.exists() && tempFile.isFile();
                    // Gson returns null for null app data, and the later config.patchVersion
                    // access then throws into the catch block.
                    PatchUpgradeInfo config = gsonSupplier.get().fromJson(downloadResponse.getAppData(), PatchUpgradeInfo.class);
                    Map<String, String> params = new HashMap<>();
                    params.put("downloadType", "IrisDownloadPatch");
                    if (downloadSuccess) {
                        // Reports DownloadOk before handing the saved file path to the handler to
                        // apply.
                        patchHandler.reportPatchAction(PatchAction.DownloadOk, config.patchVersion, null, params);
                        patchHandler.handleDownloadSuccess(config, downloadResponse.getFileSavePath());
                    } else {
                        String errMsg = "[Iris] download fail, errorCode:" + downloadResponse.getErrorCode() + ", errorMsg:" + downloadResponse.getErrorMsg();
                        params.put("status", String.valueOf(downloadResponse.getStatus()));
                        params.put("error_code", String.valueOf(downloadResponse.getErrorCode()));
                        params.put("description", errMsg);
                        patchHandler.reportPatchAction(PatchAction.DownloadFail, config.patchVersion, null, params);
                        patchHandler.handleDownloadFailure(config, "ResponseCode " + downloadResponse.getErrorCode());
                        // After reporting the failure, retries with the constructor's patchInfo
                        // rather than the parsed config.
                        patchHandler.downloadPatchDirect(patchInfo);
                        Logger.i("Upgrade.IrisCallback", errMsg);
                    }
                    Logger.i("Upgrade.IrisCallback", "[onCompleted] download status: %s", downloadSuccess);
                } catch (Exception e) {
                    // Any exception in reading or handling the response also ends in the
                    // direct-download fallback.
                    patchHandler.downloadPatchDirect(patchInfo);
                    Logger.e("Upgrade.IrisCallback", "[onCompleted] read download info error: %s", e);
                }
            }
        });

    }

    @Override
    public void onCompleted(Object res) {
        // Assumes the result is a DownloadResponse. Any other type throws ClassCastException here,
        // outside the task's try block.
        handleDownloadResult((DownloadResponse) res);
    }
}
