/*
 * Calls h.b with the Xiaomi app ID and key, then builds a logger whose a method writes to Log.i
 * and whose b method writes to PLog.e with the stack trace. It then reports the value from h.v to
 * PushController, and only after that passes the logger to g.a.
 */
package com.valdanor.station.station_push.xiaomi;

import android.content.Context;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.xiaomi.mipush.sdk.g;
import com.xiaomi.mipush.sdk.h;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.station_push.PushController;

public class XiaoMiPushInit {
    public static void initPush(Context context) {
        h.b(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        PLog.i("XiaoMiInitTask", "init");
        com.xiaomi.a.a.a.a_2 newLogger = new com.xiaomi.a.a.a.a_2() {
            @Override
            public void a(String content) {
                Log.i("XiaoMiInitTask", content);
            }

            @Override
            public void b(String content, Throwable t) {
                PLog.e("XiaoMiInitTask", content + ",\nerror:" + Log.getStackTraceString(t));
            }
        };
        // reportRegId gets AppContextProvider's context, not the context passed into initPush.
        reportRegId(AppContextProvider.getContext());
        g.a(context, newLogger);
    }

    public static void reportRegId(Context context){
        // Whatever h.v returns goes to PushController with no empty check, unlike the Huawei path.
        String regId = h.v(context);
        PushController.reportToken(regId, context);
    }
}
