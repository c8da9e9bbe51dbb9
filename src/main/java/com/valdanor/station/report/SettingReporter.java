/*
 * Sends settings-page events as tag maps to PmmReportUtil under group 92719. Each public method
 * builds a map of name, event, status and, optionally, error_code or close_type, then hands it to
 * sendReport. sendReport adds is_lego set to "0", drops null values and empty error_code or
 * close_type values, then logs the result and reports it. Every method first calls EfixPatchProxy
 * and returns without reporting when that call reports handled.
 */
package com.valdanor.station.report;

import com.android.efix.EfixPatchProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 设置页上报类
 */
public class SettingReporter {

    /**
     * 页面渲染完成上报
     */
    public static void reportRender(String name) {
        if (EfixPatchProxy.invoke1WithNull(name, 1382).handled) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "name", name);
        NullSafeOps.safeMapPut(map, "event", "render");
        // Render reports are always marked success; there is no failure variant.
        NullSafeOps.safeMapPut(map, "status", "success");
        sendReport(map);
    }


    /**
     * 页面加载上报
     */
    public static void reportPageLoad(String name, boolean status, String errorCode) {
        if (EfixPatchProxy.invoke3WithNull(name, status ? (byte) 1 : (byte) 0, errorCode, 1384).handled) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "name", name);
        NullSafeOps.safeMapPut(map, "event", "page_load");
        // The boolean becomes "success" or "fail", and errorCode survives only if non-empty. For
        // example, ("x", false, "") sends name=x, event=page_load, status=fail and no error_code.
        NullSafeOps.safeMapPut(map, "status", status ? "success" : "fail");
        NullSafeOps.safeMapPut(map, "error_code", errorCode);
        sendReport(map);
    }


    /**
     * Same shape as reportPageLoad, with event "popup_load".
     */
    public static void reportPopupLoad(String name, boolean status, String errorCode) {
        if (EfixPatchProxy.invoke3WithNull(name, status ? (byte) 1 : (byte) 0, errorCode, 1386).handled) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "name", name);
        NullSafeOps.safeMapPut(map, "event", "popup_load");
        NullSafeOps.safeMapPut(map, "status", status ? "success" : "fail");
        NullSafeOps.safeMapPut(map, "error_code", errorCode);
        sendReport(map);
    }

    /**
     * 弹窗事件上报
     */
    public static void reportPopupEvent(String name, String eventType) {
        if (EfixPatchProxy.invoke2WithNull(name, eventType, 1388).handled) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "name", name);
        // The event code is built from the caller's type, so eventType "click" sends
        // "popup_click"; a null eventType yields "popup_null" through string concatenation.
        NullSafeOps.safeMapPut(map, "event", "popup_" + eventType);
        NullSafeOps.safeMapPut(map, "status", "success");
        sendReport(map);
    }

    /**
     * close_self_post 事件上报
     */
    public static void reportCloseSelfPost(String status, String errorCode) {
        if (EfixPatchProxy.invoke2WithNull(status, errorCode, 1390).handled) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        // The remaining methods fix name to "station_setting" and take status as a free string
        // rather than a boolean.
        NullSafeOps.safeMapPut(map, "name", "station_setting");
        NullSafeOps.safeMapPut(map, "event", "close_self_post");
        NullSafeOps.safeMapPut(map, "status", status);
        NullSafeOps.safeMapPut(map, "error_code", errorCode);
        sendReport(map);
    }

    /**
     * 关闭功能（带原因选择）上报
     */
    public static void reportCloseWithReason(String status, String closeType, String errorCode) {
        if (EfixPatchProxy.invoke3WithNull(status, closeType, errorCode, 1392).handled) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "name", "station_setting");
        NullSafeOps.safeMapPut(map, "event", "close_with_reason");
        NullSafeOps.safeMapPut(map, "status", status);
        // Like error_code, close_type is dropped by sendReport when it is null or empty.
        NullSafeOps.safeMapPut(map, "close_type", closeType);
        NullSafeOps.safeMapPut(map, "error_code", errorCode);
        sendReport(map);
    }

    /**
     * 开启线上退单上报
     */
    public static void reportOnlineReturnOpen(String status, String errorCode) {
        if (EfixPatchProxy.invoke2WithNull(status, errorCode, 1394).handled) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "name", "station_setting");
        NullSafeOps.safeMapPut(map, "event", "online_return_open");
        NullSafeOps.safeMapPut(map, "status", status);
        NullSafeOps.safeMapPut(map, "error_code", errorCode);
        sendReport(map);
    }

    /**
     * contract 事件上报
     */
    public static void reportContract(String status) {
        if (EfixPatchProxy.invoke1WithNull(status, 1396).handled) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "name", "station_setting");
        NullSafeOps.safeMapPut(map, "event", "contract");
        NullSafeOps.safeMapPut(map, "status", status);
        sendReport(map);
    }


    private static void sendReport(Map<String, String> tags) {
        if (EfixPatchProxy.invoke1WithNull(tags, 1380).handled) {
            return;
        }
        // A fresh map is built, so the caller's map is left unchanged; is_lego is put first, so a
        // caller key named is_lego would overwrite it.
        Map<String, String> mTags = new HashMap<>();
        NullSafeOps.safeMapPut(mTags, "is_lego", "0");
        if (tags != null) {
            Iterator<Map.Entry<String, String>> entries = tags.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // error_code and close_type are optional, so an empty string counts as missing;
                // every other key keeps empty values and drops only null.
                if (NullSafeOps.safeStringEquals("error_code", key) || NullSafeOps.safeStringEquals("close_type", key)) {
                    if (value != null && !value.isEmpty()) {
                        NullSafeOps.safeMapPut(mTags, key, value);
                    }
                } else {
                    if (value != null) {
                        NullSafeOps.safeMapPut(mTags, key, value);
                    }
                }
            }
        }
        Logger.i("SettingReport", "stationReport groupId:92719, tags:" + mTags);
        // The second map is empty and the last two arguments are null, so this call passes no
        // values beyond the tags.
        PmmReportUtil.reportPmmAll(92719, mTags, new HashMap<>(), null, null);
    }
}
