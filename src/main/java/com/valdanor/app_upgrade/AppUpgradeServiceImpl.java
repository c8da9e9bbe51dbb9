/*
 * Process-wide singleton that runs the in-app upgrade flow. It asks UpgradeRequester for the
 * newest build, drops responses that are missing or older than the stored app version, and records
 * the rest in UpgradePrefs. For each numbered event it first offers the registered listener the
 * chance to take over: -1 failure, 1 check result, 2 before the alert, 3 confirm, 4 cancel, 5
 * download done. Otherwise it shows the dialog on the main thread, parks it in pendingUpgradeInfo
 * until an Activity arrives, or downloads silently. Finished packages are checked by MD5 and
 * version code before an install intent is sent, and the next cold start confirms the install by
 * comparing versions.
 */
package com.valdanor.app_upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valdanor.app_upgrade.report.UpgradeEvent;
import com.valdanor.app_upgrade.report.UpgradeEventReporter;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.ui.UpgradeViewHolder;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.upgrade.download.DownloadHandler;
import com.valdanor.pinduoduo.upgrade.download.IrisDownloadManager;
import com.valdanor.pinduoduo.upgrade.util.FileMd5Util;
import com.valdanor.pinduoduo.upgrade.util.TrackerReporter;
import com.valdanor.pinduoduo.volantis.request.UpgradeRequester;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AppUpgradeServiceImpl implements AppUpgradeService {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile AppUpgradeServiceImpl instance;
    private final Context context;
    private final DownloadHandler downloader;

    /**
     * Set by showOrDeferUpgrade when no live Activity is known. tryShowPendingUpgrade shows it,
     * and showUpgradeDialog clears it once the dialog actually goes up.
     */
    private AppUpgradeInfo pendingUpgradeInfo;
    private AppUpgradeListener upgradeListener;
    /**
     * Weak reference so a closed Activity can still be collected. It is set only when
     * tryShowPendingUpgrade finds nothing pending.
     */
    private WeakReference<Activity> activityRef;

    private UpgradeDialogOptions dialogOptions;

    /**
     * Read once when the singleton is built. When the flag is off, each cold start clears the
     * stored last internal number, so the next request is sent without the previous one.
     */
    private boolean reqInternalNoEnabled = AbTest.instance().isFlowControl("ab_upgrade_lastReqInternalNo_5580", false);

    /**
     * Per-instance prefs. showUpgradeDialog reads the alert time and download id through
     * UpgradePrefs.getInstance() instead.
     */
    UpgradePrefs upgradePrefs = new UpgradePrefs();

    private Map<String, Object> requestParams;
    private ApkInstaller apkInstaller;
    /**
     * Extras saved alongside activityRef and handed to dialogs opened later by showOrDeferUpgrade.
     */
    private Map<String, String> requestExtras;

    private AppUpgradeServiceImpl(Context context) {
        this.context = context;
        this.downloader = new IrisDownloadManager(context);
    }

    /**
     * Only the Context passed by the first caller is kept; later arguments are ignored.
     */
    public static AppUpgradeServiceImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (AppUpgradeServiceImpl.class) {
                if (instance == null) {
                    instance = new AppUpgradeServiceImpl(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void setUpgradeListener(AppUpgradeListener listener) {
        this.upgradeListener = listener;
    }

    @Override
    public void onAppLaunched(boolean isColdStart) {
        if (isColdStart) {
            try {
                // A lookup failure is caught below. That skips the version bookkeeping, but the
                // cache cleanup after the try still runs.
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                int versionCode = packageInfo.versionCode;

                if (!reqInternalNoEnabled) {
                    upgradePrefs.clearLastReqInternalNo();
                }
                upgradePrefs.setAppVersion(versionCode);
                long installingAppVersion = upgradePrefs.getInstallingAppVersion();
                // installApk stores info.buildNo just before sending the install intent. For
                // example, if 520 was stored and the app now runs as 520, the install is reported
                // once and the marker is cleared; if the app still runs as 510, the marker stays.
                if (installingAppVersion == versionCode) {
                    upgradePrefs.clearInstallingAppVersion();

                    Map<String, String> map = new HashMap<>();
                    map.put("current_version", versionCode + "");
                    map.put("tag", "appUpgradeReport");
                    TrackerReporter.report(10295L, null, map, null, null);

                    UpgradeEventReporter.getInstance(context).reportInstall(versionCode);
                    Logger.i("Upgrade.PDDAppUpgradeImpl", "upgrade install ok");
                }

                Logger.i("Upgrade.PDDAppUpgradeImpl", "应用升级");

            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
        // Runs on every launch, warm or cold, and also when the package lookup above failed.
        downloader.cleanCache(isColdStart, upgradePrefs.getDownloadId());
        PictureDownloadManager.downloadPicture(context);
    }

    @Override
    public void reset() {
        activityRef = null;
        requestExtras = null;
    }

    @Override
    public boolean tryShowPendingUpgrade(Activity activity, Map<String, String> extras) {
        // Nothing is pending yet, so this Activity and its extras are remembered for a result that
        // arrives later.
        if (pendingUpgradeInfo == null) {
            activityRef = new WeakReference<>(activity);
            this.requestExtras = extras;
            return false;
        } else {
            // Returns true once info is pending, even when showUpgradeDialog exits early. Those
            // early exits happen before pendingUpgradeInfo is cleared, so the info stays pending
            // for the next call.
            showUpgradeDialog(activity, pendingUpgradeInfo, null, extras);
            return true;
        }
    }

    @Override
    public void checkUpgradeManual(final ActivityHolder holder, final Map<String, String> extras) {
        // The toast is kept so the callbacks can cancel it when a result arrives.
        final Toast toast = Toast.makeText(context, R.string.strToastCheckingUpgrade, Toast.LENGTH_SHORT);
        toast.show();

        UpgradeRequester.getInstance().requestUpgrade(true, requestParams,
                new QuickCall.Callback<AppUpgradeInfo>() {
                    @Override
                    public void onFailure(IOException e) {
                        Logger.e("Upgrade.PDDAppUpgradeImpl", "upgrade checkAppUpgradeManual onFailure:" + e.getMessage());
                        // A listener that handles -1 returns before the checking toast is
                        // cancelled and before any error toast is shown.
                        if (dispatchUpgradeEvent(-1, null, extras)) {
                            return;
                        }

                        toast.cancel();
                        Activity activity = holder.getActivity();
                        // The holder may refer to a closed screen, so it is checked before any
                        // toast is tied to its Activity.
                        if (!holder.isInvalid()) {
                            Toast.makeText(activity, R.string.strToastCheckUpgradeError, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onResponse(HttpErrorResponse<AppUpgradeInfo> httpErrorResponse) {
                        toast.cancel();
                        // As in checkUpgrade, a failed response always stops here.
                        if (!httpErrorResponse.isSuccessful()) {
                            Logger.i("Upgrade.PDDAppUpgradeImpl", "upgrade onResponse not successful:" + httpErrorResponse.toString());
                            dispatchUpgradeEvent(-1, null, extras);
                            return;
                        }

                        AppUpgradeInfo info = httpErrorResponse.getData();
                        Activity activity = holder.getActivity();
                        // Means no update. For example, with stored version 520, a buildNo of 510
                        // shows the up-to-date toast. A buildNo of 520 passes, because the
                        // comparison is strict.
                        if (info == null || info.buildNo <= 0 || (info.buildNo < upgradePrefs.getAppVersion())) {
                            if (dispatchUpgradeEvent(1, null, extras)) {
                                return;
                            }

                            Logger.i("Upgrade.PDDAppUpgradeImpl", "upgrade already latest version");
                            if (!holder.isInvalid()) {
                                Toast.makeText(activity, R.string.strToastYourAreTheLatestVersion, Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        // The stored internalNo is sent as the last argument of the next request.
                        upgradePrefs.setLastReqInternalNo(info.internalNo);
                        // Zero disables the alert-period throttle in showUpgradeDialog, so a
                        // manual check can show the dialog right after an earlier one. The silence
                        // and type values are overwritten in the same way.
                        info.alertPeriod = 0;
                        info.silence = "Never";
                        info.upgradeType = "Manual";
                        recordUpgradeInfo(info);

                        Logger.i("Upgrade.PDDAppUpgradeImpl", "upgrade new version found, info.buildNo:" + info.buildNo);
                        // If the listener handles event 1 with the info, no dialog is shown.
                        if (dispatchUpgradeEvent(1, info, extras)) {
                            return;
                        }

                        if (!holder.isInvalid()) {
                            showUpgradeDialog(activity, info, null, extras);
                        }
                    }
                }, upgradePrefs.getLastReqInternalNo());
    }

    @Override
    public void checkUpgrade(boolean canUseSilence) {
        UpgradeRequester.getInstance().requestUpgrade(canUseSilence, requestParams,
                new QuickCall.Callback<AppUpgradeInfo>() {
                    @Override
                    public void onFailure(IOException e) {
                        // A background check has no caller extras, so all its events carry null
                        // extras.
                        dispatchUpgradeEvent(-1, null, null);
                    }

                    @Override
                    public void onResponse(HttpErrorResponse<AppUpgradeInfo> httpErrorResponse) {
                        if (!httpErrorResponse.isSuccessful()) {
                            Logger.i("Upgrade.PDDAppUpgradeImpl", "upgrade onResponse not successful:" + httpErrorResponse.toString());
                            // The failure is passed to any listener, and execution stops here.
                            dispatchUpgradeEvent(-1, null, null);
                            return;
                        }

                        final AppUpgradeInfo info = httpErrorResponse.getData();
                        // Same filter as in the manual check. Note that this path does not clear
                        // alertPeriod, so the server's throttle still applies.
                        if (info == null || info.buildNo <= 0 || (info.buildNo < upgradePrefs.getAppVersion())) {
                            dispatchUpgradeEvent(1, null, null);
                            return;
                        }

                        Logger.i("Upgrade.PDDAppUpgradeImpl", info.toString());
                        upgradePrefs.setLastReqInternalNo(info.internalNo);
                        recordUpgradeInfo(info);

                        // If the listener takes event 1, there is neither a download nor a dialog.
                        if (dispatchUpgradeEvent(1, info, null)) {
                            return;
                        }

                        // Silent mode downloads at once. Any dialog comes later from
                        // onDownloadComplete, together with the finished file.
                        if (info.isSilenceEnabled()) {
                            downloadApp(info, true);
                        } else {
                            // 主线程弹窗展示
                            ThreadPool.getInstance().newMainHandler(ThreadBiz.Upgrade).post("PDDAppUpgradeImpl#doCheckAppUpgrade",
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showOrDeferUpgrade(info, null);
                                        }
                                    });
                        }
                    }
                }, upgradePrefs.getLastReqInternalNo());
    }

    @Override
    public void setRequestParams(Map<String, Object> requestParams) {
        this.requestParams = requestParams;
    }

    @Override
    public void setDialogOptions(UpgradeDialogOptions dialogOptions) {
        this.dialogOptions = dialogOptions;
    }

    @Override
    public void setApkInstaller(ApkInstaller apkInstaller) {
        this.apkInstaller = apkInstaller;
    }

    Context getContext() {
        return context;
    }

    /**
     * Failed downloads end here without an event. Event 5 can take over; otherwise, on the main
     * thread, silent upgrades offer a dialog with the ready file and other upgrades install at
     * once.
     */
    void onDownloadComplete(boolean isSuccess, final AppUpgradeInfo info, final DownloadHandler.DownloadResult downloadInfo) {
        Logger.i("Upgrade.PDDAppUpgradeImpl", "upgrade handleAppDownloadComplete, success:" + isSuccess);
        if (!isSuccess) {
            return;
        }

        if (dispatchUpgradeEvent(5, info, null)) {
            return;
        }

        ThreadPool.getInstance().newMainHandler(ThreadBiz.Upgrade).post("PDDAppUpgradeImpl#handleAppDownloadComplete", new Runnable() {
            @Override
            public void run() {
                // 是否需要静默升级
                if (info.isSilenceEnabled()) {
                    // 延后处理
                    showOrDeferUpgrade(info, downloadInfo);
                } else {
                    installApk(downloadInfo, info);
                }
            }
        });
    }

    /**
     * Checks the file's MD5 against info, then rejects an archive older than the running app. Only
     * then does it record the installing build, so the next cold start can confirm the install.
     * Any exception shows an error toast.
     */
    private void installApk(final DownloadHandler.DownloadResult downloadInfo, final AppUpgradeInfo info) {
        try {
            File file = new File(downloadInfo.filePath);
            // A null info.md5 throws here and ends in the catch block with the error toast.
            if (!info.md5.equalsIgnoreCase(FileMd5Util.getFileMd5(file))) {
                Logger.i("Upgrade.PDDAppUpgradeImpl", "intall app md5 error");
                file.deleteOnExit();
                return;
            }
            PackageManager packageManager = context.getPackageManager();
            PackageInfo downloadPackageInfo = packageManager.getPackageArchiveInfo(downloadInfo.filePath, PackageManager.GET_ACTIVITIES);
            PackageInfo currPackageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // For example, an archive at 510 while 520 is running is rejected; an equal version
            // code is allowed.
            if (downloadPackageInfo == null || downloadPackageInfo.versionCode < currPackageInfo.versionCode) {
                file.deleteOnExit();
                Logger.i("Upgrade.PDDAppUpgradeImpl", "versionCode error");
                return;
            }

            Logger.i("Upgrade.PDDAppUpgradeImpl", "upgrade begin installApp buildNo" + info.buildNo);
            UpgradeEventReporter.getInstance(context).reportEvent(UpgradeEvent.InstallBegin, info);
            upgradePrefs.setInstallingAppVersion(info.buildNo);

            File f = new File(downloadInfo.filePath);
            Logger.i("Upgrade.PDDAppUpgradeImpl", "upgrade Info.fileName：" + downloadInfo.filePath
                    + "  , downloadInfo.totalBytes:" + downloadInfo.timestamp + "  , real file totalBytes:" + f.length());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The installer receives the intent, MIME type and file to complete. If no installer
            // is set, the intent goes out with only its action and category.
            if (apkInstaller != null) {
                apkInstaller.startInstall(context, intent, "application/vnd.android.package-archive", f, false);
            }
            // Before Android N the APK is shared as a plain file, so it must be readable by the
            // system installer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                f.setReadable(true, false);
            }
            // The context may not be an Activity, so a new task is needed to start one from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentSender.startActivitySafe(context, intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.start_activity_error, Toast.LENGTH_SHORT).show();
            Logger.e("Upgrade.PDDAppUpgradeImpl", "install app error: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * Reports the tap, then raises event 4 for a cancel or event 3 for a confirm. The listener's
     * answer is ignored, so the caller's dismiss, install or download steps always follow.
     */
    private void handleAlertClick(AppUpgradeInfo info, boolean isCancel, Map<String, String> extras) {
        Logger.i("Upgrade.PDDAppUpgradeImpl", "upgrade onAlertClick");
        UpgradeEventReporter.getInstance(context).reportEvent(isCancel ? UpgradeEvent.AlertCancel : UpgradeEvent.AlertClick, info);
        dispatchUpgradeEvent(isCancel ? 4 : 3, info, extras);
    }

    private void showUpgradeDialog(final Activity activity, final AppUpgradeInfo info,
                                   final DownloadHandler.DownloadResult downloadInfo, Map<String, String> extras) {
        // Showing a dialog on a finishing or destroyed Activity would fail. isDestroyed exists
        // only from API 17 on.
        if (activity.isFinishing())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
            return;

        final UpgradePrefs storage = UpgradePrefs.getInstance();

        // 控制升级提示，-1表示永不提示升级
        if (info.alertPeriod < 0) {
            return;
        }
        // alertPeriod 单位是分钟
        if (info.alertPeriod > 0 && storage.getLastAlertTime() + info.alertPeriod * 60 > info.serverTime) {
            return;
        }
        // Saved before the listener is asked, so a listener that takes over still starts a new
        // throttle period.
        storage.setLastAlertTime(info.serverTime);

        // A listener can suppress the dialog only for non-manual upgrades; manual upgrades show it
        // anyway.
        if (dispatchUpgradeEvent(2, info, extras)) {
            if (!info.isManualUpgrade()) {
                return;
            }
        }

        final UpgradeViewHolder viewHolder = new UpgradeViewHolder(activity, info);
        if (dialogOptions != null) {
            // -1 is UpgradeDialogOptions' unset value and keeps the view's own styling.
            if (dialogOptions.getBannerColor() != -1) {
                viewHolder.setPicture(dialogOptions.getBannerColor());
            }
            if (dialogOptions.getButtonColor() != -1) {
                viewHolder.setButtonBackground(dialogOptions.getButtonColor());
            }
        }

        final Dialog dialog = new Dialog(activity, R.style.Theme_Transparent);
        dialog.setContentView(viewHolder.getView());
        dialog.show();

        // 设置 dialog 的大小
        viewHolder.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewHolder.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int viewHeight = viewHolder.getView().getMeasuredHeight();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();

                // 横向宽度和屏幕一样宽- 预留 少许
                WindowManager windowManager = activity.getWindowManager();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                SafeActivityManager.safeGetMetrics(windowManager.getDefaultDisplay(), displayMetrics);

                // Height is capped at 65% of the screen and width set to 85.3%. For example, on a
                // 1080x1920 screen the cap is 1248 and the width is 921.
                int lateralSpaceReserve = displayMetrics.widthPixels;
                int heightAboveReserve = (int) (displayMetrics.heightPixels * 0.65);
                if (viewHeight > heightAboveReserve) {
                    attributes.height = heightAboveReserve;
                } else {
                    attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
                }
                attributes.width = (int) (lateralSpaceReserve * 0.853);

                // 设置窗口大小
                window.setAttributes(attributes);
                // 窗口背景透明
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        });

        // Cleared only after every early return has passed, so a shown dialog is not offered again
        // by tryShowPendingUpgrade.
        pendingUpgradeInfo = null;
        Logger.i("Upgrade.PDDAppUpgradeImpl", "upgrade doShowAppUpgrade");
        UpgradeEventReporter.getInstance(activity).reportEvent(UpgradeEvent.AlertShow, info);

        // A forced upgrade hides the close views and cannot be cancelled, so no cancel listener is
        // needed.
        if (NullSafeOps.safeStringEqualsIgnoreCase("Force", info.upgradeType)) {
            viewHolder.hideCloseViews();
            dialog.setCancelable(false);
        } else {
            viewHolder.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    handleAlertClick(info, true, extras);
                }
            });
        }
        // With no result passed in, the stored download id is used to look for a package that is
        // already complete.
        final DownloadHandler.DownloadResult result = downloadInfo == null ? downloader.queryResult(storage.getDownloadId()) : downloadInfo;

        if (result != null && result.completed) {
            viewHolder.resetButtonText();
            viewHolder.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.i("Upgrade.PDDAppUpgradeImpl", "已经存在安装包");
                    handleAlertClick(info, false, extras);
                    // Like the close check, this comparison ignores case, so a forced dialog
                    // stays open here.
                    if (!NullSafeOps.safeStringEqualsIgnoreCase("Force", info.upgradeType)) {
                        dialog.dismiss();
                    }
                    // An empty or mismatched MD5 discards the stored task and starts a fresh
                    // download instead of installing.
                    if (!TextUtils.isEmpty(info.md5) && NullSafeOps.safeStringEqualsIgnoreCase(info.md5,
                            FileMd5Util.getFileMd5(new File(result.filePath)))) {
                        installApk(result, info);
                    } else {
                        Logger.i("Upgrade.PDDAppUpgradeImpl", "md5 error");
                        downloader.removeTasks(storage.getDownloadId());
                        startPromptDownload(info);
                    }
                }
            });
        } else {
            viewHolder.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleAlertClick(info, false, extras);
                    if (!NullSafeOps.safeStringEqualsIgnoreCase("Force", info.upgradeType)) {
                        dialog.dismiss();
                    }
                    startPromptDownload(info);
                }
            });
        }
    }

    /**
     * The download is queued on an IO thread, while the toast is shown from the calling thread,
     * which here is a click handler.
     */
    private void startPromptDownload(final AppUpgradeInfo info) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "PDDAppUpgradeImpl#startPromptDownload", new Runnable() {
            @Override
            public void run() {
                downloadApp(info, true);
            }
        });
        Toast.makeText(context, R.string.strUpgradeStartDownload, Toast.LENGTH_SHORT).show();
    }

    /**
     * False when no listener is set, so the default flow continues.
     */
    private boolean dispatchUpgradeEvent(int event, AppUpgradeInfo info, Map<String, String> extras) {
        return upgradeListener != null && upgradeListener.onAppUpgradeEvent(event, info, extras);
    }


    /**
     * When deferred, downloadInfo is dropped. A later showUpgradeDialog then receives null and
     * looks the result up again by stored download id.
     */
    private void showOrDeferUpgrade(AppUpgradeInfo info, DownloadHandler.DownloadResult downloadInfo) {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            showUpgradeDialog(activity, info, downloadInfo, requestExtras);
        } else {
            pendingUpgradeInfo = info;
        }
    }

    /**
     * Saves the sub type and internal number from each accepted check result.
     */
    private void recordUpgradeInfo(AppUpgradeInfo info) {
        upgradePrefs.setUpgradeSubType(info.subType);
        upgradePrefs.setUpgradeInternalNo(info.internalNo);
    }

    /**
     * Builds the download task from this service and the info, and hands the silence flag straight
     * to the downloader.
     */
    private void downloadApp(AppUpgradeInfo info, boolean silence) {
        downloader.handleTaskForced(new AppIrisInfoFacade(context, this, info), silence);
    }
}
