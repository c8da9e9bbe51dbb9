/*
 * Starts patch downloads through the Iris download service and manages their records. handleTask
 * passes DownloadTask objects to startDownload, which first asks checkReadyToDownload whether the
 * record under the task's stored id can be reused, resumed or must be dropped. Only when a fresh
 * start is needed does it build a request, save the new id on the task and start it with the
 * task's callback. cleanCache, removeTasks and queryResult act on service records by id.
 */
package com.valdanor.pinduoduo.upgrade.download;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.basiccomponent.irisinterface.downloader.CallerInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.patch.data.model.PatchBase;
import com.valdanor.pinduoduo.upgrade.util.FileMd5Util;

import java.io.File;

/**
 * Download Volantis 2 patch patch by iris.
 */

public class IrisDownloadManager implements DownloadHandler {

    private Supplier<Gson> gsonProvider;
    /**
     * Absolute path of the application files directory, computed once in the constructor and used
     * as the save directory for every request.
     */
    String cacheDir;

    public IrisDownloadManager(Context context) {
        gsonProvider = Foundation.getInstance().getServices().getGson(Lazies.identity());
        cacheDir = NullSafeOps.safeGetFilesDir(context.getApplicationContext()).getAbsolutePath();
    }

    /**
     * Returns false for a null task, a null caller, or an exception, which is first reported
     * through onDownloadFailed. Returns true when a download starts, when an existing record makes
     * a new start unneeded, and when the caller exposes no CallerInfo, even though nothing starts
     * then.
     */
    private boolean startDownload(final DownloadTask task) {
        if (task == null) {
            return false;
        }
        try {
            // A false result means the existing record was already complete, is running or was
            // resumed, so no new request is built.
            if (!checkReadyToDownload(task)) {
                return true;
            }
            Logger.i("Upgrade.IrisDownloads", "downloadFile: %s", task.getPatchInfo());
            PatchBase patchInfo = (PatchBase) task.getPatchInfo();
            // The patch md5 goes along as caller data, and cellular downloads are allowed only
            // when getDownloadType() returns 2.
            DownloadRequest request = new DownloadRequest.RequestBuilder()
                    .setUrl(patchInfo.url)//Set the download url
                    .setCategory(gsonProvider.get().toJson(task.getPatchInfo()))//Set category
                    .setSaveDir(cacheDir)//Set the directory of the save
                    .setCallerData(patchInfo.md5)//Set the caller data
                    .setNetworkType(4)//Set the network type
                    .setTag(task.getTaskName())// set tag
                    .setAllowCellular(task.getDownloadType() == 2)// Set the allow downloads via cellular data
                    .setAllowResume(true)// Allow break-continuation
                    .setVerbose(false)
                    .build();

            DownloadCaller<DownloadResponse> caller = IrisDownloadService.getInstance().newCaller(request);
            if (caller == null) {
                return false;
            }
            CallerInfo callerInfo = caller.getTask();
            if (callerInfo != null) {
                task.setDownloadId(callerInfo.getId());
                caller.startWithCallback(task.getCallback());
            }
            return true;
        } catch (Exception e) {
            task.onDownloadFailed(e);
        }
        return false;
    }

    /**
     * Returns true when the caller should start a fresh download and false when the existing
     * record already covers it. The record is removed first when the task reports a new version,
     * when its status is 16 (logged as failed), or when a status-8 (success) file fails the md5
     * check.
     */
    private boolean checkReadyToDownload(DownloadTask task) {
        if (TextUtils.isEmpty(task.getDownloadId())) {
            return true;
        }
        final IrisDownloadService irisService = IrisDownloadService.getInstance();
        CallerInfo callerInfo = irisService.getIrisCallerInfo(task.getDownloadId());
        Logger.i("Upgrade.IrisDownloads", "readyToDownload volantis iris");
        if (callerInfo == null) {
            return true;
        }
        Logger.i("Upgrade.IrisDownloads", callerInfo.toString());
        if (TextUtils.isEmpty(callerInfo.getAppData())) {
            Logger.i("Upgrade.IrisDownloads", "readyToDownload status: INFO_EMPTY");
            return true;
        }

        if (task.isNewVersion(callerInfo)) {
            Logger.i("Upgrade.IrisDownloads", "readyToDownload status: NEW_VERSION");
            irisService.removeInfoById(callerInfo.getId());
            return true;
        }

        final int status = callerInfo.getStatus();
        if (16 == status) {
            Logger.i("Upgrade.IrisDownloads", "readyToDownload status:STATUS_FAILED");
            irisService.removeInfoById(callerInfo.getId());
            return true;
        } else if (8 == status) {
            Logger.i("Upgrade.IrisDownloads", "readyToDownload status:STATUS_SUCCESS");
            PatchBase patchInfo = (PatchBase) task.getPatchInfo();
            // An empty expected md5 counts as a mismatch, so a patch with no md5 is not reused
            // from disk and is downloaded again.
            if (TextUtils.isEmpty(patchInfo.md5) || !NullSafeOps.safeStringEqualsIgnoreCase(patchInfo.md5, FileMd5Util.getFileMd5(new File(callerInfo.getFilePath())))) {
                irisService.removeInfoById(callerInfo.getId());
                return true;
            }
            // Hands the verified file to the task directly; returning false stops startDownload
            // from requesting it again.
            task.onDownloadComplete(callerInfo);
            return false;
        } else if (2 == status) {
            Logger.i("Upgrade.IrisDownloads", "readyToDownload status:STATUS_RUNNING");
            if (!task.isAutoRetry()) {
                task.isAutoRetry();
            }
            return false;
        } else if (4 == status) {
            Logger.i("Upgrade.IrisDownloads", "readyToDownload status:STATUS_PAUSED");
            irisService.resume(callerInfo.getId(), task.getCallback());
            return false;
        }
        // For any other status the record is removed only when this AB flag is on; a fresh start
        // is requested either way.
        if (AbTest.instance().isFlowControl("ab_volantis_download_unknown_51700", false)) {
            irisService.removeInfoById(callerInfo.getId());
        }
        Logger.i("Upgrade.IrisDownloads", "readyToDownload status:UNKNOWN --> " + status);
        return true;// 未知情况，从头开始下载
    }

    @Override
    public void cleanCache(boolean force, String name) {
        try {
            if (TextUtils.isEmpty(name)) {
                return;
            }
            CallerInfo callerInfo = IrisDownloadService.getInstance().getIrisCallerInfo(name);
            if (callerInfo == null) {
                return;
            }
            // Removes the record when forced or when it has been unmodified for at least
            // 1000*60*60*24*2 = 172,800,000 ms, which is two days; the product fits in an int.
            if (force || System.currentTimeMillis() - callerInfo.getLastModification() >= 1000 * 60 * 60 * 24 * 2) {
                IrisDownloadService.getInstance().removeInfoById(name);
            }
        } catch (Exception e) {
            Logger.e("Upgrade.IrisDownloads", "volantis init error: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    @Override
    public boolean handleTask(Object info) {
        if (info instanceof DownloadTask) {
            return startDownload((DownloadTask<?>) info);
        }
        return false;
    }

    @Override
    public void removeTasks(String... name) {
        if (name != null) {
            for (String item : name) {
                if (!TextUtils.isEmpty(item)) {
                    IrisDownloadService.getInstance().removeInfoById(item);
                }
            }
        }
    }

    @Override
    public boolean handleTaskForced(Object info, boolean force) {
        // Delegates to handleTask, so a forced request follows the same path as a normal one.
        return handleTask(info);
    }

    @Override
    public DownloadResult queryResult(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        CallerInfo callerInfo = IrisDownloadService.getInstance().getIrisCallerInfo(name);
        if (callerInfo == null) {
            return null;
        }
        // completed is true only when the record's status is 8, the same code checkReadyToDownload
        // treats as success.
        return new DownloadResult(callerInfo.getId(), callerInfo.getFilePath(),
                callerInfo.getTotalBytes(), callerInfo.getStatus() == 8);
    }
}
