/*
 * Adapts one AppUpgradeInfo to the DownloadTask contract so the downloader can run it. The
 * download id lives in the manager's persistent prefs, so it outlives this object. It lazily
 * builds a single AppIrisDownloadCallback whose silence flag and notification title come from this
 * task. The downloader calls back into it to start, compare versions, and finish or fail, and each
 * of these either reports events or forwards to the manager.
 */
package com.valdanor.app_upgrade;

import android.content.Context;

import com.google.gson.Gson;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.report.UpgradeEvent;
import com.valdanor.app_upgrade.report.UpgradeEventReporter;
import com.valdanor.basiccomponent.irisinterface.downloader.CallerInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.patch.data.model.PatchBase;
import com.valdanor.pinduoduo.upgrade.download.DownloadHandler.DownloadResult;
import com.valdanor.pinduoduo.upgrade.download.DownloadTask;
import com.valdanor.station.R;

public class AppIrisInfoFacade implements DownloadTask {
    private AppUpgradeServiceImpl manager;
    private AppUpgradeInfo upgradeInfo;
    private Context context;
    private AppIrisDownloadCallback callback;

    public AppIrisInfoFacade(Context context, AppUpgradeServiceImpl manager, AppUpgradeInfo upgradeInfo) {
        this.manager = manager;
        this.upgradeInfo = upgradeInfo;
        this.context = context;
    }

    @Override
    public String getTaskName() {
        return "pdd_app_download";
    }

    /**
     * Concatenates the app label, a space, a localized prefix and the target version. With a label
     * "Shop", a prefix "Update " and version "5.2.0", the title is "Shop Update 5.2.0".
     */
    public String getNotifyTitle() {
        return manager.getContext().getApplicationInfo().loadLabel(manager.getContext().getPackageManager())
                + " "
                + manager.getContext().getString(R.string.strNotifyTitle)
                + upgradeInfo.version;
    }

    public AppUpgradeInfo getUpgradeInfo() {
        return this.upgradeInfo;
    }

    /**
     * The same value is passed as isSilence to the callback, so auto-retried downloads also show
     * no notifications.
     */
    @Override
    public boolean isAutoRetry() {
        return upgradeInfo.isSilenceEnabled();
    }

    @Override
    public String getDownloadId() {
        return manager.upgradePrefs.getDownloadId();
    }

    /**
     * Storing the id is treated as the start of the download, so a DownloadBegin event is reported
     * each time this is called.
     */
    @Override
    public void setDownloadId(String id) {
        manager.upgradePrefs.setDownloadId(id);
        UpgradeEventReporter.getInstance(manager.getContext()).reportEvent(
                UpgradeEvent.DownloadBegin, this.upgradeInfo);
        UpgradeReporter.reportDownload(UpgradeEvent.DownloadBegin,
                this.upgradeInfo);
        Logger.i("Upgrade.AppIrisInfoFacade", "upgrade download begin, buildNo:" + upgradeInfo.buildNo + "  ,isManual:" + upgradeInfo.isManualUpgrade());
    }

    @Override
    public boolean isNewVersion(CallerInfo irisCallerInfo) {
        try {
            AppUpgradeInfo appUpgradeInfo = ((Gson) Foundation.getInstance().getServices().getGson(Lazies.identity()).get()).fromJson(irisCallerInfo.getAppData(), AppUpgradeInfo.class);
            if (appUpgradeInfo == null) return true;
            return upgradeInfo.buildNo > appUpgradeInfo.buildNo;
        } catch (Exception e) {
            Logger.e("Upgrade.AppIrisInfoFacade", "Json解析异常 irisCallerInfo.getAppData:" + irisCallerInfo.getAppData() + NullSafeOps.safeExceptionMessage(e));
            return true;
        }
    }

    @Override
    public void onDownloadComplete(CallerInfo irisCallerInfo) {
        if (irisCallerInfo == null) return;
        DownloadResult downloadResult = new DownloadResult(irisCallerInfo.getId(), irisCallerInfo.getFilePath(), irisCallerInfo.getTotalBytes(),
                irisCallerInfo.getStatus() == 8);
        manager.onDownloadComplete(true, upgradeInfo, downloadResult);
    }

    @Override
    public void onDownloadFailed(Exception exception) {
        Logger.e("Upgrade.AppIrisInfoFacade", "upgrade download fail, buildNo:" + upgradeInfo.buildNo + " , reason:" + NullSafeOps.safeExceptionMessage(exception));
        UpgradeEventReporter.getInstance(manager.getContext()).reportEvent(UpgradeEvent.DownloadFail, upgradeInfo);
        UpgradeReporter.reportDownload(UpgradeEvent.DownloadFail,
                this.upgradeInfo);
    }

    @Override
    public int getDownloadType() {
        return NullSafeOps.safeStringEqualsIgnoreCase("Wifi", upgradeInfo.silence) ? 2 : -1;
    }

    @Override
    public DownloadCallback<DownloadResponse> getCallback() {
        if (callback == null) {
            callback = new AppIrisDownloadCallback(context, isAutoRetry(), getNotifyTitle());
        }
        return callback;
    }

    @Override
    public PatchBase getPatchInfo() {
        return this.getUpgradeInfo();
    }
}
