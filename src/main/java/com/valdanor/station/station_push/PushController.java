/*
 * Sends each push operation to the vendor push helper that matches the device ROM. Xiaomi, Oppo,
 * Vivo and Huawei are checked in that order, so at most one branch runs. Initialisation, binding
 * and token reporting go through vendor helpers and PushReportUtils; unbinding also resets the
 * badge. A tapped notification arrives as an intent: the target URL is read from vendor-specific
 * extras, reported as a deep link, opened through RouteNavigator, and its _x_ query parameters are
 * sent as a tracking event. On other ROMs these methods do nothing, apart from the badge reset on
 * unbind.
 */
package com.valdanor.station.station_push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvetor.android.common.stat.EventStat;
import com.android.efix.EfixPatchProxy;
import com.huawei.hms.aaid.init.AutoInitHelper;
import com.tencent.mars.xlog.PLog;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.event.EventManager;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.biztools.badge.AppNotificationUtils;
import com.valdanor.station.biztools.deeplink.DeepLinkReport;
import com.valdanor.station.station_push.huawei.HuaweiPushUtils;
import com.valdanor.station.station_push.oppo.OppoPushInit;
import com.valdanor.station.station_push.vivo.VivoPushInit;
import com.valdanor.station.station_push.xiaomi.XiaoMiPushInit;
import com.valdanor.station.util.StationBaseUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 初始化Push
 * 上报Push token等
 */
public class PushController {
    /**
     * Only the first matching ROM check runs; on any other ROM no push SDK is initialised.
     */
    public static void initPush(Context context) {
        PLog.i("MsgPushController", "pushInit, brand:" + StationBaseUtils.getRomName());
        if (RomOsUtil.isXiaomi()) {
            XiaoMiPushInit.initPush(context);
        } else if (RomOsUtil.isOppo()) {
            OppoPushInit.initPush(context);
        } else if (RomOsUtil.isVivo()) {
            VivoPushInit.initPush(context);
        } else if (RomOsUtil.isHuawei()) {
            HuaweiPushUtils.initPush(context);
        }
    }

    /**
     * Huawei re-runs its initPush here, while the other vendors report or fetch their registration
     * id; NoticeService calls this on login and when the permission state changes.
     */
    public static void bindPush(Context context) {
        PLog.i("MsgPushController", "pushAction");
        if (RomOsUtil.isXiaomi()) {
            XiaoMiPushInit.reportRegId(context);
        } else if (RomOsUtil.isOppo()) {
            OppoPushInit.fetchRegisterId(context);
        } else if (RomOsUtil.isVivo()) {
            VivoPushInit.reportRegId(context);
        } else if (RomOsUtil.isHuawei()) {
            HuaweiPushUtils.initPush(context);
        }
    }

    /**
     * An empty ROM name stops the report with an error log; otherwise only the four supported ROMs
     * forward the token, tagged with that name as the manufacturer.
     */
    public static void reportToken(final String token, final Context context) {
        String brandType = StationBaseUtils.getRomName();
        PLog.i("MsgPushController", "reportToken brand: " + brandType);
        if (TextUtils.isEmpty(brandType)) {
            PLog.e("MsgPushController", "reportToken return brand is null");
        } else {
            if (RomOsUtil.isXiaomi() || RomOsUtil.isOppo() || RomOsUtil.isHuawei() || RomOsUtil.isVivo()) {
                PushReportUtils.reportToken(brandType, token, context);
            }
        }
    }

    /**
     * Xiaomi and Oppo unbind on the server; Huawei deletes its token locally; Vivo does nothing.
     * The app icon badge is cleared (count 0) on every ROM.
     */
    public static void unbindPush() {
        if (RomOsUtil.isXiaomi() || RomOsUtil.isOppo()) {
            PushReportUtils.reportUnbindToken();
        } else if (RomOsUtil.isHuawei()) {
            HuaweiPushUtils.deleteToken2(NewBaseApplication.getContext());
        }
        AppNotificationUtils.refreshBadge(0, NewBaseApplication.getContext());
    }

    public static void handlePushIntent(Intent intent, Context context) {
        // When the proxy reports the call as intercepted, the method returns before reading the
        // intent.
        if (EfixPatchProxy.proxy(intent, context, 2865).intercepted) {
            return;
        }
        if (intent == null) {
            return;
        }

        // url stays null when no branch finds one, and reportPushParams then sends nothing.
        String url = null;
        // MIUI carries the payload as a MiPushMessage under key_message, whose content is JSON
        // with a url field; a parse or navigation exception is printed and skips the rest of the
        // branch.
        if (RomOsUtil.isMiui()) {
            Bundle bundle = intent.getExtras();
            Object obj = bundle != null ? bundle.get("key_message") : null;
            if (obj != null) {
                MiPushMessage miPushMessage = (MiPushMessage) obj;
                String content = miPushMessage.getContent();
                PLog.i("MsgPushController", "xiaomi push content" + content);
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    url = jsonObject.optString("url");
                    DeepLinkReport.reportDeepLink("push_notification", url, RomOsUtil.getRomName(), null);
                    RouteNavigator.getInstance().navigateWithMonitor(context, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (RomOsUtil.isOppo() || RomOsUtil.isVivo()) {
            Bundle extras = intent.getExtras();
            // Oppo and Vivo put the url directly into the extras; navigation runs only when the
            // key is present.
            if (extras != null && extras.containsKey("url")) {
                url = extras.getString("url");
                PLog.i("MsgPushController", "oppo push url" + url);
                DeepLinkReport.reportDeepLink("push_notification", url, RomOsUtil.getRomName(), null);
                RouteNavigator.getInstance().navigateWithMonitor(context, url);
            }
        } else if  (RomOsUtil.isHuawei()){
            url = intent.getStringExtra("url");
            PLog.i("MsgPushController", "huawei push intent  url:" + url);
            // Huawei reads url as a string extra and navigates only when it is non-empty.
            if(!TextUtils.isEmpty(url)){
                DeepLinkReport.reportDeepLink("push_notification", url, RomOsUtil.getRomName(), null);
                RouteNavigator.getInstance().navigateWithMonitor(context, url);
            }
        }
        // Runs after whichever branch ran, so the _x_ tracking parameters of the same url are
        // reported once per handled intent.
        reportPushParams(url, "app_push");
    }

    /**
     * 推送事件统计
     *
     * @param name Track埋点事件key
     * @param map  Track埋点上报的参数
     */
    public static void reportPushEvent(String name, Map<String, String> map) {
        // Empty maps are skipped, so a url without _x_ parameters produces no event.
        if (!map.isEmpty()) {
            EventManager.newBuilder().setOp(EventStat.OpType.EVENT.code()).setSubOp(name).addParams(map).send();
            PLog.i("MsgPushController", map.toString());
        }
    }

    /**
     * 提取_x_前缀 参数 进行上报
     *
     * @param url         透传链接
     * @param reportEvent 上报事件
     */
    public static void reportPushParams(String url, String reportEvent) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                return;
            }
            Set<String> names = uri.getQueryParameterNames();
            if (names != null || names.size() > 0) {
                HashMap<String, String> eventMap = new HashMap<>();
                for (String element : names) {
                    // Keeps only parameters whose names start with _x_; e.g. ?a=1&_x_src=push
                    // reports {_x_src=push} under the given event name.
                    if (element.startsWith("_x_")) {
                        PLog.i("MsgPushController", "name=%s,parameter=%s", element, UriParamGuard.getQueryParameterSafe(uri, element));
                        NullSafeOps.safeHashMapPut(eventMap, element, UriParamGuard.getQueryParameterSafe(uri, element));
                    }
                }
                reportPushEvent(reportEvent, eventMap);
            }
        }
    }


    /**
     * 是否是从通知跳转过来的
     */
    public static boolean isFromNotification(Intent intent) {
        // Reports whether the launch intent came from a tapped push notification.
        if (intent == null) {
            return false;
        }

        // On MIUI the flag is the boolean fromNotification inside the MiPushMessage JSON; content
        // that cannot be parsed is logged and ends in false.
        if (RomOsUtil.isMiui()) {
            Bundle bundle = intent.getExtras();
            Object obj = bundle != null ? bundle.get("key_message") : null;
            if (obj != null) {
                MiPushMessage miPushMessage = (MiPushMessage) obj;
                String content = miPushMessage.getContent();
                PLog.i("MsgPushController", "xiaomi push content" + content);
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    return jsonObject.optBoolean("fromNotification");
                } catch (Exception e) {
                    Logger.i("MsgPushController", "fromNotification", e);

                }
            }
        } else if (RomOsUtil.isOppo() || RomOsUtil.isVivo() || RomOsUtil.isHuawei()) {
            // The other vendors pass the flag as a string extra that must equal "true"; any other
            // value, or none, reads as false.
            return TextUtils.equals("true", intent.getStringExtra("fromNotification"));
        }

        return false;
    }

    /**
     * Calls AutoInitHelper only on Huawei ROMs; elsewhere it does nothing.
     */
    public static void initAutoInit(Context context) {
        if (RomOsUtil.isHuawei()) {
            AutoInitHelper.doAutoInit(context);
        }
    }

}
