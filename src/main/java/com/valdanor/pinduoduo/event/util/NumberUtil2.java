/*
 * Parses a decimal string into a long, falling back to a caller-supplied default.
 */
package com.valdanor.pinduoduo.event.util;

import android.text.TextUtils;

import com.valdanor.pinduoduo.event.log.EventLogger;

public class NumberUtil2 {

    /**
     * 1. str为空返回defVal
     * 2. 解析失败返回defVal, 打印日志
     *
     * @param str 数字字符串
     * @param defVal 解析失败时的默认值
     *
     * @return 解析后的数字
     */
    public static long parseLongOrDefault(String str, long defVal) {
        // Because result starts at defVal, an out-of-range input such as "9223372036854775808"
        // also makes parseLong throw and yields the default.
        long result = defVal;
        if (!TextUtils.isEmpty(str)) {
            try {
                result = Long.parseLong(str);
            } catch (NumberFormatException e) {
                EventLogger.warnf("Event.NumberUtil", "invalid long str %s", str);
            }
        }

        return result;
    }

}
