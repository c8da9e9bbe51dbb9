/*
 * Produces stable pseudo-random sample values for percentage and per-ten-thousand gating. The
 * value is the MD5 digest of an id, today's date and a salt, turned into a number by its hash code
 * modulo the range. The id is the session id when one exists; otherwise it is the trace id or, if
 * that is empty, the current time. Results are cached per salt and range in one of two maps,
 * chosen by whether a session id was present. Repeated calls in a process therefore return the
 * same value. A failed digest yields -1.
 */
package com.valdanor.basiccomponent.cdn.util;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.settings.CdnConfigFacade;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class SamplingUtil {
    /**
     * Values computed without a session id, keyed by "salt|maxValue".
     */
    private static final ConcurrentHashMap<String, Integer> androidIdSamples = new ConcurrentHashMap<>();
    /**
     * Values computed with a session id, keyed by "salt|maxValue".
     */
    private static final ConcurrentHashMap<String, Integer> sessionIdSamples = new ConcurrentHashMap<>();

    /**
     * The value lies in 0..99, so rate 10 passes ten of the hundred buckets. A -1 from a failed
     * digest passes for any rate of zero or more.
     */
    public static boolean isInSample(int rate) {
        return getPercentSample("") < rate;
    }

    /**
     * Uses salt "ten_thousand_" and range 0..9999, so its cache entries are separate from
     * isInSample's. For example, rate 25 passes 0.25% of buckets.
     */
    public static boolean isInTenThousandSample(int rate) {
        return getTenThousandSample("ten_thousand_") < rate;
    }

    /**
     * maxValue must be positive: if nothing is cached for the key, zero makes the modulo throw
     * ArithmeticException.
     */
    public static int getRandomValue(String salt, int maxValue) {
        if (salt == null) {
            throw new IllegalArgumentException("salt must be not null");
        }
        String sessionId = CdnConfigFacade.getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            return getRandomByAndroidId(salt, maxValue);
        } else {
            return getRandomBySessionId(sessionId, salt, maxValue);
        }
    }

    private static int getPercentSample(String salt) {
        String sessionId = CdnConfigFacade.getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            return getRandomByAndroidId(salt, 100);
        } else {
            return getRandomBySessionId(sessionId, salt, 100);
        }
    }

    private static int getTenThousandSample(String salt) {
        String sessionId = CdnConfigFacade.getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            return getRandomByAndroidId(salt, 10000);
        } else {
            return getRandomBySessionId(sessionId, salt, 10000);
        }
    }

    private static int getRandomByAndroidId(String salt, int maxValue) {
        if (salt == null) {
            return -1;
        }

        // The cache is keyed by salt and maxValue, so the first date used for a salt sticks
        // for the process, even after midnight.
        ConcurrentHashMap<String, Integer> cachedSamples = androidIdSamples;
        String cacheKey = salt + "|" + maxValue;
        Integer existValue = (Integer) NullSafeOps.safeConcurrentMapGet(cachedSamples, cacheKey);
        if (existValue != null) {
            return UnboxGuard.unboxInteger(existValue);
        }

        String traceId = CdnConfigFacade.getTraceId();
        String base;
        if (TextUtils.isEmpty(traceId)) {
            // With no trace id, the current time makes the input differ on each computation. The
            // cache still keeps the first result for the process.
            base = String.valueOf(System.currentTimeMillis());
        } else {
            base = traceId;
        }

        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // this code can run concurrently.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String text = base + format.format(new Date()) + salt;
        String digest = MD5Utils.digest(text);
        if (!TextUtils.isEmpty(digest)) {
            // The modulo is taken before abs, which keeps the result in 0..maxValue-1 even for
            // Integer.MIN_VALUE. For example, hash -12345 with maxValue 100 gives -45, then 45.
            int randomValue = Math.abs(NullSafeOps.safeStringHashCode(digest) % maxValue);
            NullSafeOps.safeConcurrentMapPut(cachedSamples, cacheKey, randomValue);
            Logger.i("Cdn.SamplingUtil", "getRandomValueByAndroidId, salt: %s, randomValue: %d", salt, randomValue);
            return randomValue;
        }

        return -1;
    }

    private static int getRandomBySessionId(String sessionId, String salt, int maxValue) {
        if (salt == null) {
            return -1;
        }

        ConcurrentHashMap<String, Integer> cachedSamples = sessionIdSamples;
        // The key does not include sessionId, so a value computed for one session id is returned
        // even if the session id later changes.
        String cacheKey = salt + "|" + maxValue;
        Integer existValue = (Integer) NullSafeOps.safeConcurrentMapGet(cachedSamples, cacheKey);
        if (existValue != null) {
            return UnboxGuard.unboxInteger(existValue);
        }

        String base = sessionId;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String text = base + format.format(new Date()) + salt;
        String digest = MD5Utils.digest(text);
        if (!TextUtils.isEmpty(digest)) {
            int randomValue = Math.abs(NullSafeOps.safeStringHashCode(digest) % maxValue);
            NullSafeOps.safeConcurrentMapPut(cachedSamples, cacheKey, randomValue);
            Logger.i("Cdn.SamplingUtil", "getRandomValueByAcmeId, salt: %s, randomValue: %d", salt, randomValue);
            return randomValue;
        }

        return -1;
    }

}
