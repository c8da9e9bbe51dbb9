/*
 * Turns on HMS push and, on an IO task from the shared ThreadPool, fetches the HMS token and
 * reports it through PushController; deleteToken2 removes that token on the same pool. Both token
 * calls run off the caller's thread, and an ApiException is only logged, so callers get no result
 * or error back.
 */
package com.valdanor.station.station_push.huawei;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.a.a.f;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.station_push.PushController;

public class HuaweiPushUtils {

    public static void initPush(final Context context) {
        // onTurnOnPushResult is handed to h on the object turnOnPush returns; the token task below
        // is queued without waiting on it.
        HmsMessaging.getInstance(context).turnOnPush().h(HuaweiPushUtils::onTurnOnPushResult);

        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "HuaWeiPushUtils#postHuaWeiToken", new Runnable() {
            @Override
            public void run() {
                try {
                    String token = HmsInstanceId.getInstance(context).getToken("YOUR_HUAWEI_APP_ID", "HCM");
                    PLog.i("HuaWeiPushUtils", "get token: " + token);
                    // A null or empty token is dropped rather than reported, so PushController
                    // only gets non-empty values from this path.
                    if (!TextUtils.isEmpty(token)) {
                        PushController.reportToken(token, context);
                    }
                } catch (ApiException e) {
                    PLog.e("HuaWeiPushUtils", Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Returns at once; the deletion runs later on an IO task and any ApiException is only logged.
     */
    public static void deleteToken2(final Context context) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "HuaWeiPushUtils#deleteHuaWeiToken", new Runnable() {
            @Override
            public void run() {
                try {
                    HmsInstanceId.getInstance(context).deleteToken("YOUR_HUAWEI_APP_ID", "HCM");
                    Log.i("HuaWeiPushUtils", "token deleted successfully");
                } catch (ApiException e) {
                    Log.e("HuaWeiPushUtils", "deleteToken failed." + e);
                }
            }
        });
    }

    private static void onTurnOnPushResult(f result) {
        // Only logs. The true branch of result.b() records completion, and the other records the
        // message of result.e() through NullSafeOps.safeExceptionMessage.
        if (result.b()) {
            PLog.i("HuaWeiPushUtils", "turnOnPush Complete");
        } else {
            PLog.e("HuaWeiPushUtils", "turnOnPush failed: ret=" + NullSafeOps.safeExceptionMessage(result.e()));
        }
    }
}
