/*
 * Warns the user that the running app is not an official build and offers a way out.
 * showErrorApkDialog shows a dialog without a close button. On confirm, PDA devices ask the server
 * for a virtual phone number and open a contact dialog with it. Other devices download the
 * official APK through IrisDownloadTask and hand the finished file to that task's installApk.
 */
package com.valdanor.station.biztools.download;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.router.Router;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.JsonResultEntity;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

public class ErrorApkCheckUtils {
    /**
     * Kept in a static field so the download callback can call installApk on the same task; each
     * new fallback download replaces it.
     */
    private static IrisDownloadTask pendingTask;

    public static void showErrorApkDialog(Activity mActivity) {
        // Callers that are not a FragmentActivity get no dialog, because showing it needs a
        // support FragmentManager.
        if (mActivity instanceof FragmentActivity) {
            StandardNormalDialog myDialog = new StandardNormalDialog();
            myDialog.setContent("", "您当前使用非官方版本App，为了您的账户信息及资金安全，请" +
                    (AppInfo.isPda() ? "联系运营更新并使用官方版本！" : "尽快下载并使用官方版本！"), AppInfo.isPda() ? "联系运营" : "下载并安装官方App", null);
            myDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    if (AppInfo.isPda()) {
                        // Contacting operations needs a logged-in session, so a logged-out user
                        // only gets a toast.
                        if (LogoutHelper.isLoggedIn()) {
                            requestVirtualPhone(mActivity);
                        } else {
                            ToastUtil.showShort("请登录后，再联系运营");
                        }
                    } else {
                        startFallbackDownload();
                    }
                    return false;
                }
            });
            myDialog.hideCloseButton();
            myDialog.show(((FragmentActivity) mActivity).getSupportFragmentManager(), "showErrorApkDialog");
        }
    }

    static void startFallbackDownload() {
        startApkDownload();
    }

    /**
     * Asks the server for a virtual phone number, then shows the routed contact dialog with it.
     * The cast of activity to FragmentActivity holds because the only caller checked the type
     * first.
     */
    private static void requestVirtualPhone(Activity activity) {
        RequestUtil.postWithParams("/api/orion/ac/station/bd/get", null, null, new JsonCallback<JsonResultEntity>() {
            @Override
            public void onSuccess(int code, JsonResultEntity jsonResultEntity) {
                super.onSuccess(code, jsonResultEntity);
                // A null body is only logged; the user sees nothing.
                if (jsonResultEntity == null) {
                    PLog.e("ErrorApkCheckUtils", "request bd contact error");
                    return;
                }
                if (jsonResultEntity.success) {
                    // The number is read from the virtual_phone key of the result JSON; an empty
                    // number is only logged.
                    String telNum = JsonHelper.optString(jsonResultEntity.result, "virtual_phone");
                    if (!TextUtils.isEmpty(telNum)) {
                        // The contact dialog comes from the router as a ResultCallback and
                        // receives the number through accept before it is shown, and it is shown
                        // only if it is a DialogFragment.
                        ResultCallback<String> contactBdDialog = (ResultCallback<String>) Router.build("ms_contact_dialog").getModuleService(ResultCallback.class);
                        contactBdDialog.accept(telNum);
                        if (contactBdDialog instanceof DialogFragment) {
                            ((DialogFragment) contactBdDialog).show(((FragmentActivity) activity).getSupportFragmentManager(), "ContactBdDialog");
                        }
                    } else {
                        PLog.e("ErrorApkCheckUtils", "virtual phone is null");
                    }
                } else {
                    // A response with success false shows the server's errorMsg as a toast; a
                    // request failure below shows its reason the same way.
                    ToastUtil.showInActivity(activity, jsonResultEntity.errorMsg);
                }
            }

            @Override
            public void onFailure(int code, String reason) {
                super.onFailure(code, reason);
                ToastUtil.showInActivity(activity, reason);
            }
        });


    }


    /**
     * Starts the official-APK download, whose title text is shown in the download notification.
     */
    private static void startApkDownload() {
        String url = "https://api.example/api/app/channel/station_app/all";
        // A null md5 makes cached files never count as reusable, and installApk skips its md5
        // comparison.
        BaseDownloadInfo baseDownloadInfo = new BaseDownloadInfo(null, url);
        // The null save path makes the task use the app's files directory. The key
        // "secure_apk_install" stores this download's task id, so a later attempt can find, resume
        // or replace it.
        pendingTask = new IrisDownloadTask(baseDownloadInfo, new IrisDownloadTask.DownloadListener2() {
            @Override
            public void onSuccess(String filePath, BaseDownloadInfo baseDownloadInfo) {
                PLog.i("ErrorApkCheckUtils", "onDownloadSuc install:" + filePath + ", md5:" + baseDownloadInfo.md5 + ", url:" + baseDownloadInfo.url + ", size:" + baseDownloadInfo.size);
                // The finished file goes straight to installApk, which checks it and opens the
                // system installer.
                pendingTask.installApk(filePath, baseDownloadInfo);
            }

            @Override
            public void onFailed() {
                PLog.i("ErrorApkCheckUtils", "onDownloadFailed");
            }

            // Progress is ignored here; the task's notification shows it instead.
            @Override
            public void onProgress3(long unExpectProgress) {

            }
        }, null, "secure_apk_install");
        pendingTask.download("App正在下载");
    }
}
