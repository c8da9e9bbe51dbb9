/*
 * Turns a rate on a 0 to 10000 scale into hit or miss by testing whether a value from 0 to 9999 is
 * below the rate. The deterministic methods build a salt from an identity (pid, uid or a
 * per-process UUID), a time segment and an optional fixed salt. They then hash the MD5 digest with
 * String.hashCode modulo 10000 and cache the value per salt, so one identity gets the same answer
 * throughout a time segment. isRandomHit instead draws a new value on each call.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.pmm.PMMReport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SamplingUtil {

    /**
     * One entry per distinct salt, with no eviction, so each new time segment adds entries.
     */
    private static final ConcurrentHashMap<String, Integer> randomValueCache = new ConcurrentHashMap<>();

    /**
     * 当用户身份标识missing的情况下，使用随机盐值
     */
    private static final String randomSalt = UUID.randomUUID().toString();

    /**
     * 当前是否命中随机采样
     *
     * @param rate     采样率
     * @return 采样结果
     */
    public static boolean isRandomHit(int rate) {
        // A rate of 10000 always hits, 0 never hits, and calls are independent of one another.
        return new Random().nextInt(10000) < rate;
    }

    /**
     * 按天采样
     *
     * @param rate     采样率
     * @return 采样结果
     */
    public static boolean isInDaySampling(int rate) {
        // A null fixedSalt gives the salt "<pid>#<day>". The global and custom gates append
        // "global" and "custom", so their values differ from this one and from each other.
        int tenThousandRandomValue = getTenThousandRandomValue(null, "pid", "$DAY");

        return tenThousandRandomValue < rate;
    }

    /**
     * 自定义事件采样
     *
     * @param rate     采样率
     * @return 采样结果
     */
    public static boolean isInCustomSampling(int rate) {
        int tenThousandRandomValue = getTenThousandRandomValue("custom", "pid", "$DAY");
        return tenThousandRandomValue < rate;
    }

    /**
     * 全局采样
     *
     * @param rate     采样率
     * @return 采样结果
     */
    public static boolean isInGlobalSampling(int rate) {
        int tenThousandRandomValue = getTenThousandRandomValue("global", "pid", "$DAY");
        return tenThousandRandomValue < rate;
    }

    /**
     * 标准采样方式
     *
     * @param rate         采样率
     * @param fixedSalt    固定盐值字符串
     * @param identity     用户身份标识符
     * @param variableSalt 时间片段类型
     * @return 采样结果
     */
    public static boolean isInSampling(int rate, String fixedSalt, String identity, String variableSalt) {
        int tenThousandRandomValue = getTenThousandRandomValue(fixedSalt, identity, variableSalt);
        return tenThousandRandomValue < rate;
    }

    /**
     * 由身份标识、时间片段与固定盐值拼接成盐值，取MD5的hash对10000取模
     *
     * @param fixedSalt    固定盐值字符串
     * @param identity     用户身份标识符
     * @param variableSalt 时间片段类型
     * @return 0～9999随机值
     */
    private static int getTenThousandRandomValue(String fixedSalt, String identity, String variableSalt) {

        String salt = getIdentity(identity); // 用户身份标识
        String timeSeg = getTimeSegment(variableSalt); // 时间片段
        String completeSalt;
        // An empty fixedSalt drops the third segment, e.g. "<id>#<day>" instead of
        // "<id>#<day>#global".
        if (TextUtils.isEmpty(fixedSalt)) {
            completeSalt = salt + "#" + timeSeg;
        } else {
            completeSalt = salt + "#" + timeSeg + "#" + fixedSalt;
        }

        int tenThousandRandomValue = getRandomValueFromCache(completeSalt);
        Logger.v("PddReport.SamplingUtil", "getTenThousandRandomValue, completeSalt:%s, tenThousandRandomValue:%d", completeSalt, tenThousandRandomValue);
        return tenThousandRandomValue;
    }

    /**
     * 从内存缓存中获取盐值对应的随机值，未命中时计算并缓存
     */
    private static int getRandomValueFromCache(String salt) {
        try {
            Integer cacheRandomValue = (Integer) NullSafeOps.safeConcurrentMapGet(randomValueCache, salt);
            if (cacheRandomValue != null) {
                return cacheRandomValue;
            }

            // The salt is upper-cased first, so salts that differ only in case share a value.
            String randomSaltStr = MD5Utils.digest(salt.toUpperCase()); // 伪随机算法
            if (!TextUtils.isEmpty(randomSaltStr)) {
                // Taking the modulo first keeps the result between -9999 and 9999, and abs then
                // gives 0 to 9999.
                cacheRandomValue = Math.abs(randomSaltStr.hashCode() % 10000);

                randomValueCache.put(salt, cacheRandomValue);
                Logger.i("PddReport.SamplingUtil", "getRandomValueFromCache, salt: %s, randomValue: %d", salt, cacheRandomValue);
                return cacheRandomValue;
            }
        } catch (Throwable e) {
            Logger.w("PddReport.SamplingUtil", "getRandomValueFromCache throw " + e.toString());
        }

        // The fallback 0 is below any positive rate, so a failed digest counts as a hit and is not
        // cached.
        return 0;
    }

    private static String getIdentity(String identity) {
        String pid = PMMReport.getInstance().getPid();
        String uid = PMMReport.getInstance().getUid();

        // "uid" switches to the uid even when it is empty, which then falls back to randomSalt.
        // "uid&pid" uses the uid only if it is non-empty. Any other identity keeps the pid.
        if (NullSafeOps.safeStringEquals("uid", identity) ||
                (NullSafeOps.safeStringEquals("uid&pid", identity) && !TextUtils.isEmpty(uid))) {
            pid = uid;
        }

        return TextUtils.isEmpty(pid) ? randomSalt : pid;
    }

    private static String getTimeSegment(String variableSalt) {
        String timeSeg = "";
        try {
            if (TextUtils.isEmpty(variableSalt)) {
                // A null or empty variableSalt means a daily segment.
                return formatTime("yyyy-MM-dd");
            }

            switch (variableSalt) {
                case "$EMPTY":
                    // No time segment, so the value stays fixed for an identity indefinitely.
                    return "";
                case "$HOUR": // 小时粒度时间片段
                    return formatTime("yyyy-MM-dd-HH");
                case "$WEEK": // 周粒度时间片段
                    // Capital W is week-in-month in SimpleDateFormat, so the segment changes at
                    // week boundaries and at every month change.
                    return formatTime("yyyy-MM-WW");
                case "$DAY":
                default: // 天粒度时间片段
                    return formatTime("yyyy-MM-dd");
            }
        } catch (Throwable e) {
        }

        // Reached only if formatting throws, returning the same empty segment as "$EMPTY".
        return timeSeg;
    }

    private static String formatTime(String rule) {
        // The segment follows the device's default locale and time zone applied to
        // TimeStamp.getRealLocalTimeV2().
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(rule, Locale.getDefault());
        return simpleDateFormat.format(new Date(TimeStamp.getRealLocalTimeV2()));
    }
}
