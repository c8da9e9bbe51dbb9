/*
 * Describes one patch download to the Iris download manager and forwards its lifecycle to the
 * PatchHandler that created it. The task's download id is kept in the handler's patch storage, and
 * assigning a new id counts as the start of the download. isNewVersion compares the requested
 * patch with an existing download by md5 and version. Completion and failure go to the handler's
 * shared success and failure paths, and the result callback is created lazily.
 */
package com.valdanor.pinduoduo.patch;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.basiccomponent.irisinterface.downloader.CallerInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.patch.data.model.PatchBase;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.upgrade.download.DownloadTask;
import com.valdanor.pinduoduo.volantis2.PatchAction;

import java.util.HashMap;
import java.util.Map;

public class PatchIrisDownloadTask implements DownloadTask {
    private final PatchHandler patchHandler;
    private final PatchUpgradeInfo patchInfo;
    private DownloadCallback<DownloadResponse> downloadCallback;

    public PatchIrisDownloadTask(PatchHandler patchHandler, PatchUpgradeInfo patchInfo) {
        this.patchHandler = patchHandler;
        this.patchInfo = patchInfo;
    }

    @Override
    public String getTaskName() {
        return "patch_download";
    }

    @Override
    public boolean isAutoRetry() {
        return true;
    }

    @Override
    public String getDownloadId() {
        // Reads the id back from the handler's patch storage, where setDownloadId put it.
        return patchHandler.getDownloadPath();
    }

    @Override
    public void setDownloadId(String downloadId) {
        // Storing the id marks the start: it shows the start toast, calls the hook and reports
        // DownloadBegin.
        patchHandler.setDownloadPath(downloadId);
        patchHandler.notifyDownloadStart(patchInfo);
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "downloadType", "IrisDownloadPatch");
        patchHandler.reportPatchAction(PatchAction.DownloadBegin, patchInfo.patchVersion, null, params);
    }

    @Override
    public boolean isNewVersion(CallerInfo callerInfo) {
        // Missing caller info, unparseable app data, or an empty md5 on the requested patch all
        // count as a new version.
        if (callerInfo == null) {
            return true;
        }
        try {
            Supplier<Gson> gsonSupplier = Foundation.getInstance().getServices().getGson(Lazies.identity());
            PatchUpgradeInfo downloadPatchInfo = gsonSupplier.get().fromJson(callerInfo.getAppData(), PatchUpgradeInfo.class);
            if (downloadPatchInfo == null) {
                return true;
            }
            if (TextUtils.isEmpty(patchInfo.md5)) {
                return true;
            }
            // With the same md5, the request is new only if its version is higher. For example, 6
            // over an existing 5 is new, 5 over 5 is not, and any different md5 is new.
            return !patchInfo.md5.equals(downloadPatchInfo.md5) || patchInfo.patchVersion > downloadPatchInfo.patchVersion;
        } catch (Exception e) {
            // A parse failure is logged with the raw app data and treated as a new version.
            Logger.i("Kenit.IRIS", "Json解析异常" + " downloadInfo.getAppData:" + callerInfo.getAppData());
            return true;
        }
    }

    @Override
    public void onDownloadComplete(CallerInfo callerInfo) {
        Logger.i("Kenit.IRIS", "handleDownloadSuccess");
        // A null caller info is ignored, so nothing is applied.
        if (callerInfo != null) {
            patchHandler.handleDownloadSuccess(patchInfo, callerInfo.getFilePath());
        }

    }

    @Override
    public void onDownloadFailed(Exception e) {
        Logger.i("Kenit.IRIS", "handleBeginDownloadError:" + NullSafeOps.safeExceptionMessage(e));
        // Runs the shared failure path first, then reports DownloadFail tagged as an Iris
        // download.
        patchHandler.handleDownloadFailure(patchInfo, e.getClass().getSimpleName());
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "downloadType", "IrisDownloadPatch");
        patchHandler.reportPatchAction(PatchAction.DownloadFail, patchInfo.patchVersion, null, params);
    }

    @Override
    public int getDownloadType() {
        return 1;
    }

    @Override
    public DownloadCallback<DownloadResponse> getCallback() {
        // Created once and reused on later calls, so the same callback instance is returned each
        // time.
        if (downloadCallback == null) {
            downloadCallback = new PatchIrisCallback(patchInfo, patchHandler);
        }
        return downloadCallback;
    }

    @Override
    public PatchBase getPatchInfo() {
        // Returns the same patchInfo object, seen through the PatchBase type.
        return getPatchInfo2();
    }

    public PatchUpgradeInfo getPatchInfo2() {
        return patchInfo;
    }
}
