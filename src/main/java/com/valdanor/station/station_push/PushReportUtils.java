/*
 * Sends push token reports and offline reports to the backend as JSON posts whose callbacks only
 * log the outcome. A token report is held back while StartupUtils reports a first launch. During
 * that wait it retries itself every second through a ThreadPool delay task, and it is dropped when
 * no user is logged in. The offline report carries only the record time.
 */
package com.valdanor.station.station_push;

import android.app.PddActivityThread;
import android.content.Context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.station.util.StationBaseUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushReportUtils {
    public static void reportToken(final String manufacturer, final String token, final Context context) {
        // Each delayed task re-enters reportToken, so this check repeats at one-second intervals
        // for as long as isFirstLaunch stays true, with the same captured manufacturer, token and
        // context.
        if (StartupUtils.isFirstLaunch(PddActivityThread.getApplication())) {
            PLog.i("PushReportUtils", "!isFirstInstall");
            ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "PushReportUtils#report", () -> reportTokenDelayed(manufacturer, token, context), 1000);
            return;
        }
        // The login check comes after the first-launch wait, so a user who logs in during that
        // wait is still reported.
        if (!LogoutHelper.isLoggedIn()) {
            PLog.i("PushReportUtils", "unlogin return");
            return;
        }
        PLog.i("PushReportUtils", "report token = " + token);
        JSONObject obj = new JSONObject();
        // The body holds push_enable, manufacturer, record_time and a one-element
        // channel_info_list; e.g. manufacturer "X" with token "t1" gives channel_info_list
        // [{channel_type: "X", token: "t1"}].
        try {
            obj.put("push_enable", StationBaseUtils.areNotificationsEnabled(context));
            obj.put("manufacturer", manufacturer);
            obj.put("record_time", TimeStamp.getRealLocalTimeV2());
            JSONArray array = new JSONArray();
            JSONObject subOBj = new JSONObject();
            subOBj.put("channel_type", manufacturer);
            subOBj.put("token", token);
            array.put(subOBj);
            obj.put("channel_info_list", array);
        } catch (JSONException ex){
            Logger.e("PushReportUtils", "report", ex);
        }
        PLog.i("PushReportUtils", "request:" + obj.toString());
        String url = "/api/orion/putress/channel/token/report";
        // The callback only logs, so a failed or rejected report is not sent again.
        RequestUtil.postRaw(url, "", obj.toString(), new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int status, StationBaseHttpEntity response) {
                if (response == null) {
                    PLog.i("PushReportUtils", "report onResponse response is null");
                } else if (response.success) {
                    PLog.i("PushReportUtils","report onResponse success token:%s", token);
                } else {
                    PLog.i("PushReportUtils", "report onResponse errorMsg:" + response.errorMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                PLog.i("PushReportUtils", "report onFailure code:" + statusCode +  ", errorMsg:" +  errorMsg);
            }

        });

    }

    /**
     * Target of the delayed task; it re-runs every check in reportToken.
     */
    private static void reportTokenDelayed(String manufacturer, String token, Context context){
        reportToken(manufacturer, token, context);
    }

    public static void reportUnbindToken() {
        // No token or manufacturer is included, only record_time.
        HashMap objectObjectMap = new HashMap<>(1);
        NullSafeOps.safeMapPut(objectObjectMap, "record_time", TimeStamp.getRealLocalTimeV2());
        PLog.i("PushReportUtils", "unbindPushToken:" + objectObjectMap.toString());
        String url = "/api/orion/putress/offline/report";
        // Posted as a JSON map; as with the token report, responses and failures are only logged.
        RequestUtil.postJsonMap(url, "", objectObjectMap, new JsonCallback<StationBaseHttpEntity>(){

            @Override
            public void onSuccess(int status, StationBaseHttpEntity response) {
                if (response == null) {
                    PLog.i("PushReportUtils", "unbindPushToken response is null");
                } else if (response.success) {
                    PLog.i("PushReportUtils", "unbindPushToken success response:" + response);
                } else {
                    PLog.i("PushReportUtils",
                            "unbindPushToken fail errorMsg:" + response.errorMsg
                            + ", errorCode:" + response.errorCode);
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                PLog.i("PushReportUtils", "unbindPushToken fail errorMsg:" + errorMsg);
            }

        });

    }
}
