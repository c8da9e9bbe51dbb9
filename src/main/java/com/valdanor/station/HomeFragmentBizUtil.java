/*
 * On PDA devices, reports the device brand, model, type and serial to a server check one second
 * after being called, and logs the user out when the reply carries one specific error code. The
 * request runs inside a delayed UI task, and its callback routes onSuccess through handleSuccess;
 * failures are only logged.
 */
package com.valdanor.station;

import android.app.Activity;
import android.app.PddActivityThread;
import android.os.Build;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.toast.ToastUtil;
import com.melvetor.android.common.useragent.DeviceInfoUtils;

import java.util.HashMap;

public class HomeFragmentBizUtil {
    /**
     * The activity is held by the delayed task and used later for the toast, so it stays
     * referenced for at least the one-second delay plus the request time.
     */
    public static void checkDeviceLogin(final Activity activity) {
        //扫码登陆，支持只有PDA
        if (!AppInfo.isPda()) {
            // Non-PDA devices skip the check entirely, with no request and no log.
            return;
        }
        //登录的时候进行登录元数据上报
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "HomeFragmentBizUtil#requestLoginCheck", new Runnable() {
            @Override
            public void run() {
                // The device_type value is always the literal PDA, which matches the guard at the
                // top of the method.
                HashMap<String, String> params = new HashMap<>();
                NullSafeOps.safeHashMapPut(params, "device_brand", Build.BRAND);
                NullSafeOps.safeHashMapPut(params, "device_model", Build.MODEL);
                NullSafeOps.safeHashMapPut(params, "device_type", "PDA");
                NullSafeOps.safeHashMapPut(params, "sn", DeviceInfoUtils.getDeviceSerial());
                Logger.i("HomeFragmentBizUtil", "requestLoginCheck brand:" + Build.BRAND + ", model:" + Build.MODEL + ", sn:" + DeviceInfoUtils.getDeviceSerial());
                RequestUtil.postForm("/api/aries/botein/station/check/sn", null, params, new JsonCallback<StationBaseHttpEntity>() {
                    public void handleSuccess(int status, StationBaseHttpEntity entity) {
                        super.onSuccess(status, entity);
                        Logger.i("HomeFragmentBizUtil", "requestLoginCheck response:" + entity);
                        if (entity != null) {
                            int errorCode = entity.errorCode;
                            // Only this one error code triggers an action: its message is shown as
                            // a toast on the captured activity and passed to the logout, which
                            // receives the application context rather than the activity. Every
                            // other reply is only logged.
                            if (errorCode == 110127) {
                                ToastUtil.showForActivity(activity, entity.errorMsg);
                                LogoutHelper.logout(PddActivityThread.currentApplication(), "HomeFragment", entity.errorMsg);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int status, String errorMsg) {
                        super.onFailure(status, errorMsg);
                        Logger.i("HomeFragmentBizUtil", "requestLoginCheck onFailure:" + status + ", errorMsg:" + errorMsg);
                    }

                    @Override
                    public void onSuccess(int status, StationBaseHttpEntity result) {
                        // The success override forwards here, so the base class still receives
                        // onSuccess through the super call inside handleSuccess.
                        handleSuccess(status, (StationBaseHttpEntity) result);
                    }
                });
            }
        }, 1000);
    }

}
