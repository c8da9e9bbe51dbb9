/*
 * Static helpers that read typed query parameters from a Uri, falling back to false or a caller
 * default when the Uri or value is missing.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.lego.log.LegoLog;

public class UrlParamUtils {

    /**
     * 判断url上的某参数值是不是"true"
     *
     * @param uri   url地址
     * @param param 参数名
     * @return 判断url上的某参数值是不是"true"
     */
    public static boolean getBooleanParam(Uri uri, String param) {
        if (uri == null) {
            return false;
        }
        // The match is exact and case-sensitive, so "TRUE" or "1" gives false.
        return TextUtils.equals(UriParamGuard.getQueryParameter(uri, param), "true");
    }


    /**
     * 获取Int类型参数值
     * @param uri url地址
     * @param param 参数名
     * @param defaultVal 参数获取失败时的默认值
     * @return 参数的整形值
     */
    public static int getIntParam(Uri uri, String param, int defaultVal) {
        if (uri == null) {
            return defaultVal;
        }

        String val = UriParamGuard.getQueryParameter(uri, param);
        try {
            // Absent or empty values return defaultVal, as do unparsable ones such as "abc", which
            // are also logged.
            if (!TextUtils.isEmpty(val)) {
                return Integer.parseInt(val);
            }
        } catch (Exception e) {
            LegoLog.info("UrlUtils", "getInt error: " + param);
        }

        return defaultVal;

    }
}
