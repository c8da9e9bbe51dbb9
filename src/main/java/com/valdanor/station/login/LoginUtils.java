/*
 * Fetches the user record, stores it and runs the post-login work. queryUserInfo saves the
 * returned profile into AppSession and the device-id store, then reports the outcome through a
 * LoginCallback. login wraps it: on success it broadcasts a login message, records the login
 * status and starts the login report, the identifier request and the device sync. checkApkVersion
 * compares the device model with the installed build type, and downloadLatestPack fetches and
 * installs the matching package, keeping the running task in the static apkDownloader field.
 */
package com.valdanor.station.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.melvetor.android.common.prefs.SecurePrefs;
import com.melvetor.android.common.useragent.DeviceInfoStore;
import com.melvetor.android.common.useragent.DeviceInfoUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.biztools.download.BaseDownloadInfo;
import com.valdanor.station.biztools.download.IrisDownloadTask;
import com.valdanor.station.biztools.ocr.OcrConfig;
import com.valdanor.station.common.HttpRequestBuilder;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.LoginStatusTracker;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.device.DeviceModels;
import com.valdanor.station.entity.LastPackResponse;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.login.entity.UserInfoResponse;
import com.valdanor.station.login.network.LoginApi;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.secure2.SecureHttpCallUtil;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class LoginUtils {
    public static String cachedName;

    public static void refreshUserInfo() {
        queryUserInfo(null, false, null);
    }

    /**
     * callback, when non-null, hears once per request: false with an empty message for a null
     * body, false with errorMsg when success is false or result is null, false with registerUrl
     * set for a pre-account, and true after the user data is saved. needNotify and accountNumber
     * go straight to LoginApi.fetchUserInfo.
     */
    public static void queryUserInfo(final LoginCallback callback, boolean needNotify, String accountNumber) {
        LoginApi.fetchUserInfo(new JsonCallback<UserInfoResponse>() {

            // Reports failure to a waiting caller and returns early when the body is null.
            public void handleUserInfo(int httpCode, UserInfoResponse userInfoResponse) {
                // The base success handling runs before the body is inspected, so it also runs on
                // the early-return paths below.
                super.onSuccess(httpCode, userInfoResponse);
                if (userInfoResponse == null) {
                    Logger.e("LoginUtils", "queryUserInfo body null.");
                    if (callback != null) {
                        callback.onLoginFinished(false, new LoginResult(""));
                    }
                    return;
                }

                if (!userInfoResponse.success) {
                    if (callback != null) {
                        callback.onLoginFinished(false, new LoginResult(userInfoResponse.errorMsg));
                    }
                    Logger.e("LoginUtils", "queryUserInfo unSuc, errCode:" + userInfoResponse.errorCode + ", errMsg:" + userInfoResponse.errorMsg);
                } else {
                    // A successful response with a null result is logged and reported as a failure.
                    if (userInfoResponse.result == null) {
                        Logger.e("LoginUtils", "queryUserInfo result null.");
                        if (callback != null) {
                            callback.onLoginFinished(false, new LoginResult(userInfoResponse.errorMsg));
                        }
                    } else {
                        // A pre-account stops here: nothing is saved to the session, and the
                        // caller gets a failure whose registerUrl is set and whose message is
                        // empty.
                        if (userInfoResponse.result.preAccountStatus) {
                            Logger.i("LoginUtils", "preAccountStatus");
                            if (callback != null) {
                                LoginResult loginResult = new LoginResult("");
                                loginResult.registerUrl = userInfoResponse.result.registerUrl;
                                callback.onLoginFinished(false, loginResult);
                            }
                            return;
                        }
                        Logger.i("LoginUtils", "queryUserInfo suc. name:" + userInfoResponse.result.name);
                        // The profile is stored in the shared AppSession before the callback
                        // fires, so a success handler already sees it.
                        AppSession.getInstance().getUserInfo().saveUserInfo(userInfoResponse.result.name, userInfoResponse.result.mobile, userInfoResponse.result.type, userInfoResponse.result.un_mosaic_mobile, userInfoResponse.result.orgCode);
                        AppSession.getInstance().getUserInfo().setStatus(userInfoResponse.result.status);
                        AppSession.getInstance().getUserInfo().setBusinessTypes(userInfoResponse.result.businessTypes);
                        String orgId = userInfoResponse.result.orgCode;
                        // With businessTypes 1 and the ab_pro_city_orgcode_31300 flag on (off by
                        // default), the device ids get an empty org id while the session keeps
                        // orgCode. For example, orgCode "A1" with businessTypes 2 stores "A1" in
                        // both places.
                        if (userInfoResponse.result.businessTypes == 1 && AbTest.isTrue("ab_pro_city_orgcode_31300", false)) {
                            orgId = "";
                        }

                        DeviceInfoStore.saveDeviceIds(orgId, userInfoResponse.result.name);
                        if (callback != null) {
                            // Only requests that carry a callback turn off OCR pre-query, so
                            // refreshUserInfo leaves that setting as it was.
                            OcrConfig.setPreQueryAllowed(false);
                            callback.onLoginFinished(true, new LoginResult(""));
                        }
                    }
                }
            }

            @Override
            public void onSuccess(int httpCode, UserInfoResponse body) {
                handleUserInfo(httpCode, body);
            }

            @Override
            public void onFailure(int code, String message) {
                // Besides the centered toast, the raw request message is passed to the callback as
                // LoginResult.message.
                super.onFailure(code, message);
                ToastUtil.showTextCentered(message);
                if (callback != null) {
                    callback.onLoginFinished(false, new LoginResult(message));
                }
            }
        }, needNotify, accountNumber);
    }


    /**
     * Offers the matching build when the device type and the installed app flavour differ.
     */
    public static boolean checkApkVersion(Activity activity) {
        // A model listed in DeviceModels.vendorByModel marks the device as a handheld scanner; any
        // other model counts as a phone. A mismatch with the installed build shows the download
        // dialog and returns false; a match returns true with no UI. activity must be a
        // FragmentActivity, since the dialog goes through its support fragment manager.
        DeviceModels.Vendor vendor = (DeviceModels.Vendor) NullSafeOps.safeHashMapGet(DeviceModels.vendorByModel, DeviceUtil2.getDeviceModel());
        boolean isPda = vendor != null;
        if (isPda != AppInfo.isPda()) {
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContent("温馨提示",
                    isPda ? "系统检测到当前下载为手机版本门店端App。为保证您正常使用，建议下载巴枪版本门店端App。" : "系统检测到当前下载为巴枪版本门店端App。为保证您正常使用，建议下载手机版本门店端App。",
                    "立即下载", null);
            dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    // Confirm downloads the build that matches the device, not the installed one.
                    downloadLatestPack(isPda);
                    return true;
                }
            });
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "DownloadApkDialog");
            return false;
        }
        return true;
    }

    /**
     * Holds the latest download task so the listener can call installApk on it once the file is
     * ready; each downloadLatestPack response replaces it.
     */
    private static IrisDownloadTask apkDownloader;

    /**
     * Asks the package service for the newest build, with subType pda or main, then downloads it
     * using the md5 and url from the reply and installs it on success. A null body ends quietly; a
     * request failure shows a no-network toast and downloads nothing.
     */
    public static void downloadLatestPack(final boolean isPda) {
        final String remoteUrl = SafeCalls.format(
                "https://packages.example/api/app/v1/pack/latest?appId=YOUR_APP_ID&platform=Android&subType=%s",
                isPda ? "pda" : "main");
        HttpRequestBuilder.create(remoteUrl).get().headers(RequestUtil.defaultHeaders()).params(null).build().call(new JsonCallback<LastPackResponse>() {
            public void handlePack(int httpCode, LastPackResponse lastPackResponse) {
                if (lastPackResponse == null) {
                    return;
                }
                apkDownloader = new IrisDownloadTask(new BaseDownloadInfo(lastPackResponse.md5, lastPackResponse.url), new IrisDownloadTask.DownloadListener2() {
                    @Override
                    public void onSuccess(String localPath, BaseDownloadInfo baseDownloadInfo) {
                        PLog.i("LoginUtils", "onDownloadSuc install:" + localPath + ", md5:" + baseDownloadInfo.md5 + ", url:" + baseDownloadInfo.url + ", size:" +
                                baseDownloadInfo.size);
                        apkDownloader.installApk(localPath, baseDownloadInfo);
                    }

                    @Override
                    public void onFailed() {
                        PLog.i("LoginUtils", "onDownloadFailed");
                    }

                    @Override
                    public void onProgress3(long percent) {

                    }

                }, null, "login_apk_install");

                apkDownloader.download("App正在下载");
            }

            @Override
            public void onSuccess(int httpCode, LastPackResponse body) {
                handlePack(httpCode, body);
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
                ToastUtil.showShort("无网络，请检查");
            }
        });
    }

    public static void installCachedApk() {
        // The task has no download info or listener and shares the login_apk_install tag used by
        // downloadLatestPack; only cancelDownload is called on it.
        final IrisDownloadTask downloadTask = new IrisDownloadTask(null, null, null, "login_apk_install");
        downloadTask.cancelDownload();
    }

    /**
     * registerUrl is set only on the pre-account path of queryUserInfo and stays null otherwise.
     */
    public static class LoginResult {
        public String message;
        public String registerUrl;

        public LoginResult(String loginErrorMessage) {
            message = loginErrorMessage;
        }
    }

    public interface LoginCallback {
        /**
         * success is true only after the user record has been saved; on false, loginResult.message
         * holds the server or request message, which may be empty.
         */
        void onLoginFinished(boolean success, LoginResult loginResult);
    }

    public static void goHome(Context context) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("login_go_home_tab", true);
        // NEW_TASK with CLEAR_TASK discards the current back stack, so Back cannot return to the
        // login screens.
        Router.build(LogoutHelper.getMainActivityRoute()).with(bundle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).go(context);
    }

    public static void login(Context context, String identify, LoginCallback loginCallback) {
        // The caller's callback is told first on every outcome; the follow-up steps run afterwards
        // and only on success.
        queryUserInfo(new LoginCallback() {
            @Override
            public void onLoginFinished(boolean success, LoginResult loginResult) {
                if (loginCallback != null) {
                    loginCallback.onLoginFinished(success, loginResult);
                }
                if (success) {
                    // Broadcasts message_login_status_changed with login=true through
                    // MessageCenter2 so other parts of the app can react.
                    JsonMessage msg = new JsonMessage();
                    msg.name = "message_login_status_changed";
                    msg.put("login", true);
                    MessageCenter2.getInstance().sendMessageOptionally(msg, true);

                    // A failure while recording the login status is caught and logged, so the
                    // report, identifier and device-sync steps still run.
                    try {
                        if (context != null && context.getClass() != null) {
                            LoginStatusTracker.reportLoginStatus("login", context.getClass().getSimpleName(), success ? "success" : loginResult != null ? loginResult.message : "");
                        }
                    } catch (Exception e) {
                        PLog.e("LoginUtils", "onLoginSuccess error: " + NullSafeOps.safeExceptionMessage(e));
                    }

                    reportLogin();
                    // With no stored Pdd id and the request_pddid_while_null flag on (on by
                    // default), a metadata request starts with the arguments 4 and 0.
                    if (TextUtils.isEmpty(SecurePrefs.getPddId())
                            && AbTest.isTrue("request_pddid_while_null", true)) {
                        SecureHttpCallUtil.requestMetaInfoWithRetry(context, 4, 0);
                    }
                    reportDeviceInfo();
                }
            }
        }, true, identify);
    }

    // Retries every two seconds until the server accepts the report.
    private static void reportLogin() {
        // The two-second delay also comes before the first attempt. Each failure or unsuccessful
        // body schedules a new delayed task, and nothing caps the number of attempts.
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "LoginUtils#loginReport", new Runnable() {
            @Override
            public void run() {
                final String url = "/api/orion/basic/login/sync";
                RequestUtil.postForm(url, null, new HashMap<>(), new JsonCallback<StationBaseHttpEntity>() {
                    public void handleReportResult(int httpCode, StationBaseHttpEntity stationBaseHttpEntity) {
                        if (stationBaseHttpEntity == null || !stationBaseHttpEntity.success) {
                            reportLogin();
                        }
                    }

                    @Override
                    public void onSuccess(int httpCode, StationBaseHttpEntity body) {
                        handleReportResult(httpCode, body);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        super.onFailure(code, message);
                        reportLogin();
                    }
                });
            }
        },2000);
    }

    private static void reportDeviceInfo() {
        // Hands the sync to the thread pool's uiTask queue under the Tool tag instead of running
        // it inside the login callback.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "loginReportDeviceInfo", new Runnable() {
            @Override
            public void run() {
                syncDeviceInfo();
            }
        });
    }

    /**
     * The serial number is added only on handheld builds. A null or unsuccessful response, or a
     * request failure, calls this method again at once with no delay, and every device value is
     * read again.
     */
    private static void syncDeviceInfo() {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "device_brand", Build.BRAND);
        NullSafeOps.safeMapPut(params, "device_model", Build.MODEL);
        if (AppInfo.isPda()) {
            NullSafeOps.safeMapPut(params, "sn", DeviceInfoUtils.getDeviceSerial());
        }
        NullSafeOps.safeMapPut(params, "cpu", DeviceInfoUtils.getCpuHardware());
        NullSafeOps.safeMapPut(params, "ram", DeviceInfoUtils.getTotalMemory(AppContextProvider.getContext()));
        NullSafeOps.safeMapPut(params, "rom", DeviceInfoUtils.getStorageTotal(AppContextProvider.getContext()));

        // The serial is logged on every build, including phone builds where it is not sent.
        PLog.i("LoginUtils","getSN=%s",DeviceInfoUtils.getDeviceSerial());

        final String url = "/api/orion/basic/device/sync";
        RequestUtil.postForm(url, null, params, new JsonCallback<StationBaseHttpEntity>() {
            public void handleSyncResult(int httpCode, StationBaseHttpEntity stationBaseHttpEntity) {
                if (stationBaseHttpEntity == null || !stationBaseHttpEntity.success) {
                    syncDeviceInfo();
                }
            }

            @Override
            public void onSuccess(int httpCode, StationBaseHttpEntity body) {
                handleSyncResult(httpCode, body);
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
                syncDeviceInfo();
            }
        });
    }
}
