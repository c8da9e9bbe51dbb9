/*
 * Downloads one file through IrisDownloadService and keeps the service's task id in StationPrefs.
 * Later instances with the same key can then reuse a finished file, resume a paused one, or skip
 * starting while one runs. startDownload first asks shouldStartDownload, then builds a
 * DownloadRequest and registers itself as the callback. Progress and completion arrive in
 * onProgress and onCompleted, and completion is checked on an IO thread before handleResult calls
 * the DownloadListener2. A notification with the title and a fixed id tracks progress, completion
 * and failure, and installApk separately checks a downloaded APK and opens the system installer.
 */
package com.valdanor.station.biztools.download;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.prefs.StationPrefs;
import com.google.gson.Gson;
import com.valdanor.basiccomponent.irisinterface.downloader.CallerInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.image.FileUris;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.toast.ToastUtil;

import java.io.File;

/**
 * 虹膜下载器下载文件
 */
public class IrisDownloadTask implements DownloadCallback {

    private final String logTag = "IrisDownloads";
    BaseDownloadInfo downloadInfo;
    Gson gson;
    DownloadListener2 listener;
    /**
     * Preference key under which the service task id is stored; the four-argument constructor
     * replaces it.
     */
    private String taskIdKey = "download_task_id";
    /**
     * Id of this task in IrisDownloadService, loaded from preferences and updated by saveTaskId.
     */
    private String downloadTaskId;
    private Context context;
    String savePath;
    /**
     * All notifications of a task use this id, so progress, completion and failure replace one
     * another.
     */
    private int notificationId = 100;
    /**
     * Notification title. It stays null until startDownload sets it, and every notification step
     * is skipped while it is empty.
     */
    private String notificationKey;

    /**
     * An empty save path falls back to the app's files directory. A missing stored id reads as
     * "-1", so the empty-id shortcut in shouldStartDownload does not apply to tasks built here.
     */
    public IrisDownloadTask(BaseDownloadInfo baseDownloadInfo, DownloadListener2 downloadListener, String savePath) {
        context = PddActivityThread.currentApplication();
        if (TextUtils.isEmpty(savePath)) {
            this.savePath = NullSafeOps.safeGetFilesDir(context).getAbsolutePath();
        } else {
            this.savePath = savePath;
        }
        downloadTaskId = StationPrefs.getPrefs().getString(taskIdKey, "-1");
        downloadInfo = baseDownloadInfo;
        this.listener = downloadListener;
        gson = new Gson();
    }

    /**
     * Same as the three-argument constructor, except that the given string is used whole as the
     * preference key and a missing id reads as "".
     */
    public IrisDownloadTask(BaseDownloadInfo baseDownloadInfo,
                            DownloadListener2 downloadListener,
                            String savePath, String taskIdKeySuffix) {
        context = PddActivityThread.currentApplication();
        if (TextUtils.isEmpty(savePath)) {
            this.savePath = NullSafeOps.safeGetFilesDir(context).getAbsolutePath();
        } else {
            this.savePath = savePath;
        }
        taskIdKey = taskIdKeySuffix;
        downloadTaskId = StationPrefs.getPrefs().getString(taskIdKey, "");
        downloadInfo = baseDownloadInfo;
        this.listener = downloadListener;
        gson = new Gson();
    }

    /**
     * Returns true when a new download must be started, and false when the stored task already
     * covers the request. Tasks whose saved URL differs, that failed, or whose finished file fails
     * the MD5 check are removed first. A paused task is resumed with this object as callback, and
     * a running one is left alone.
     */
    private boolean shouldStartDownload(BaseDownloadInfo downloadInfo) {
        if (TextUtils.isEmpty(downloadTaskId)) {
            return true;
        }
        //获取现在最新的信息来判断要不要下载
        IrisDownloadService irisDownloadService = IrisDownloadService.getInstance();
        CallerInfo caller = irisDownloadService.getIrisCallerInfo(downloadTaskId);
        Logger.i(logTag, "readyToDownload mdm");
        // If the service no longer knows the stored id, a fresh download is needed.
        if (null == caller) {
            return true;
        }
        Logger.i(logTag, caller.toString());
        String appData = caller.getAppData();
        if (TextUtils.isEmpty(appData)) {
            Logger.i(logTag, "readyToDownload status: INFO_EMPTY");
            return true;
        }
        // The caller's app data is read back as BaseDownloadInfo JSON, and only its URL is
        // compared.
        BaseDownloadInfo downloadInfoSaved = gson.fromJson(appData, BaseDownloadInfo.class);
        //url不同说明版本更新，需要重新下载
        if (!NullSafeOps.safeStringEquals(downloadInfo.url, downloadInfoSaved.url)) {
            Logger.i(logTag, "readyToDownload status: NEW_VERSION");
            irisDownloadService.removeInfoById(caller.getId());
            return true;
        }
        //取出已有的下载数据
        int status = caller.getStatus();
        // The codes checked below match the names logged with them: 16 failed, 8 success, 4
        // paused, 2 running. Any other code starts a new download without removing the old entry.
        if (16 == status) {
            Logger.i(logTag, "readyToDownload status:" + "STATUS_FAILED");
            irisDownloadService.removeInfoById(caller.getId());
            return true;
        } else if (8 == status) {
            // A finished file is reused only when an MD5 is known and matches the file, compared
            // ignoring case since computeMd5 returns upper-case hex. On reuse the listener is told
            // at once and false prevents a second download; notificationKey is not yet set on a
            // new instance in this path, so no notification is shown.
            Logger.i(logTag, "readyToDownload status:" + "STATUS_SUCCESS");
            //校验下md5
            if (!TextUtils.isEmpty(downloadInfo.md5) && !TextUtils.isEmpty(caller.getFilePath()) &&
                    NullSafeOps.safeStringEqualsIgnoreCase(downloadInfo.md5, Md5Utils.computeMd5(new File(caller.getFilePath())))) {
                handleResult(true, caller.getFilePath(), downloadInfoSaved);
            } else {
                //md5 不一致，需要重新下
                irisDownloadService.removeInfoById(caller.getId());
                return true;
            }
        } else if (4 == status) {
            Logger.i(logTag, "readyToDownload status:" + "STATUS_PAUSED");
            //这里继续下载
            irisDownloadService.resume(caller.getId(), this);
        } else if (2 == status) {
            // Nothing is done while a download runs; returning false makes startDownload report
            // true without sending a new request.
            Logger.i(logTag, "readyToDownload status:" + "running");
            return false;
        } else {
            return true;
        }
        return false;
    }


    /**
     * Writes the id to preferences and to the field, so this instance and later ones see the same
     * task.
     */
    private void saveTaskId(String downloadTaskId) {
        StationPrefs.getPrefs().putString(taskIdKey, downloadTaskId);
        this.downloadTaskId = downloadTaskId;
    }


    /**
     * A failure is shown only once startDownload has set a notification title.
     */
    private void notifyFailed() {
        if (!TextUtils.isEmpty(notificationKey)) {
            IrisNotificationHelper.getInstance().showResult(notificationKey, notificationId, "下载失败");
        }
    }

    /**
     * Success needs both the flag and a non-empty path; otherwise the failure notification and
     * onFailed follow.
     */
    private void handleResult(boolean success, String baseFilePath, BaseDownloadInfo downloadInfo_) {

        Logger.i(logTag, "handleDownloadSuccess, success:" + success + ", path: " + baseFilePath);
        if (success && !TextUtils.isEmpty(baseFilePath)) {
            if (!TextUtils.isEmpty(notificationKey)) {
                IrisNotificationHelper.getInstance().showCompleted(notificationKey, notificationId);
            }
            listener.onSuccess(baseFilePath, downloadInfo_);
        } else {
            notifyFailed();
            listener.onFailed();
        }
    }

    /**
     * Starts the download without an explicit file name.
     */
    public boolean download(String notificationTitle) {
        return startDownload(notificationTitle, "");
    }

    /**
     * Returns false when there is no download info, when the service returns no caller, or on an
     * exception, which also calls onFailed. Returns true when a download was started or when
     * shouldStartDownload found no need for one.
     */
    public boolean startDownload(String notificationTitle, String fileName) {
        try {
            if (null == downloadInfo) {
                return false;
            }
            if (!shouldStartDownload(downloadInfo)) {
                return true;
            }
            Logger.i(logTag, "开始下载");
            // The title is stored only here, after the reuse check, so notifications appear only
            // for requests actually sent.
            this.notificationKey = notificationTitle;
            // The info is serialized to JSON as the category and the MD5 goes as caller data;
            // cellular is not allowed and resuming is.
            DownloadRequest.RequestBuilder build = new DownloadRequest.RequestBuilder()

                    .setUrl(downloadInfo.url)
                    .setCategory(gson.toJson(downloadInfo))
                    .setSaveDir(savePath)
                    .setCallerData(downloadInfo.md5)
                    .setNetworkType(4)
                    .setTag(logTag)
                    .setAllowCellular(false)
                    .setAllowResume(true)
                    .setVerbose(false);
            if (!TextUtils.isEmpty(fileName)) {
                build.setFileName(fileName);
            }
            DownloadRequest request = build.build();
            DownloadCaller<DownloadResponse> caller = IrisDownloadService.getInstance().newCaller(request);
            if (null == caller) {
                return false;
            }
            CallerInfo task = caller.getTask();
            // Without a task object nothing is started, yet the method still returns true.
            if (null != task) {
                // The id is stored before the download starts, so the next instance can look up
                // this task.
                saveTaskId(task.getId());
                caller.startWithCallback(this);
            }
        } catch (Exception e) {
            Logger.e(logTag, "download failed");
            listener.onFailed();
            return false;
        }
        return true;
    }

    /**
     * Checks a finished download on an IO thread. The app data must parse as BaseDownloadInfo, or
     * else only the failure notification is shown and the listener gets no callback. The result
     * counts as a success when the status is 8 and the save path is an existing regular file. The
     * listener receives this task's own downloadInfo, not the parsed copy.
     */
    public void handleCompleted(final DownloadResponse downloadResponse) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "DownloadUtils#onCompleted", new Runnable() {
            @Override
            public void run() {
                try {
                    BaseDownloadInfo fromJson = gson.fromJson(downloadResponse.getAppData(), BaseDownloadInfo.class);
                    if (fromJson == null) {
                        notifyFailed();
                        return;
                    }
                    File file = new File(downloadResponse.getFileSavePath());
                    boolean success = downloadResponse.getStatus() == 8 && file.exists() && file.isFile();
                    handleResult(success, downloadResponse.getFileSavePath(), downloadInfo);
                } catch (Exception e) {
                    // Parse or file errors show the failure notification and are logged, and the
                    // listener is not called.
                    notifyFailed();
                    Logger.e(logTag, "Json解析 downloadResponse.getAppData：" + downloadResponse.getAppData() + NullSafeOps.safeExceptionMessage(e));
                    Logger.e(logTag, "read download info error: " + NullSafeOps.safeExceptionMessage(e));
                }
            }
        });
    }

    /**
     * Opens the system installer for a downloaded APK after two checks: a matching MD5 when one is
     * given, and the file parsing as a package. A file that fails either check is deleted and
     * nothing is shown. Errors end in a toast.
     */
    public void installApk(String filePath_, BaseDownloadInfo baseDownloadInfo) {
        try {
            File file = new File(filePath_);
            // Without a known md5 (the fallback download has none) the file is not compared.
            if (baseDownloadInfo.md5 != null && !baseDownloadInfo.md5.equalsIgnoreCase(Md5Utils.computeMd5(file))) {
                Logger.i(logTag, "intall app md5 error");
                // The rejected file is deleted right away.
                file.delete();
                return;
            }
            PackageManager pm = PddActivityThread.getApplication().getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath_, PackageManager.GET_ACTIVITIES);
            // getPackageArchiveInfo returns null when the file can't be parsed as a package.
            if (packageInfo == null) {
                file.delete();
                Logger.i(logTag, "versionCode error");
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            FileUris.setImageDataAndType(context, intent, "application/vnd.android.package-archive", file, false);
            // Below Android N the file is made readable by every app, so the installer can open
            // it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                file.setReadable(true, false);
            }
            // NEW_TASK is needed because the context comes from currentApplication rather than
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentSender.startActivitySafe(context, intent);
        } catch (Exception e) {
            ToastUtil.showShort("安装失败");
            Logger.e(logTag, "install app error: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * Removes the stored task from the service and clears the saved id, so the next startDownload
     * begins from scratch.
     */
    public void cancelDownload() {
        if (!TextUtils.isEmpty(downloadTaskId)) {
            IrisDownloadService.getInstance().removeInfoById(downloadTaskId);
            saveTaskId("");
        }
    }

    @Override
    public void onCompleted(Object data) {
        DownloadResponse downloadResponse = (DownloadResponse) data;
        handleCompleted(downloadResponse);
    }

    @Override
    public void onProgress(long currentSize, long totalSize) {
        // Progress is passed as a whole percent, e.g. 250 of 1000 bytes gives 25.
        listener.onProgress3((int) ((double) currentSize / totalSize * 100));
        if (!TextUtils.isEmpty(notificationKey)) {
            IrisNotificationHelper.getInstance().showProgress(notificationKey, notificationId, currentSize, totalSize);
        }
    }

    /**
     * onProgress3 receives a whole percent from 0 to 100, onSuccess gets the file path and the
     * download info, and onFailed carries no reason.
     */
    public interface DownloadListener2 {
        void onFailed();

        void onSuccess(String filePath, BaseDownloadInfo baseDownloadInfo);

        void onProgress3(long unExpectProgress);
    }
}
