/*
 * Collects timing points for the send home page render and sends them as one metric event. A
 * caller gets the shared instance and marks the render start. It then records timestamps, explicit
 * durations and string extras by key. reportRender turns each timestamp into an offset from the
 * start, merges in the durations and sends everything with fixed tags through PmmReportUtil. Each
 * method first asks EfixPatchProxy whether the call is handled and returns early if so. All state
 * lives in one singleton, and reset must run before a second render can be reported.
 */
package com.valdanor.station.send.report;

import android.os.SystemClock;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.send.config.SendConfig;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面渲染计时器 - 收集各阶段耗时，最终统一上报
 *
 */
public class RenderTimer {

    /**
     * Key to the elapsedRealtime millis at the moment it was marked; these are turned into offsets
     * from renderStartTime only at report time.
     */
    private Map<String, Long> startTimes;
    /**
     * Caller-supplied durations, sent as given; without refresh a key is accepted here only if it
     * is in neither this map nor startTimes.
     */
    private Map<String, Long> durations;
    /**
     * String tags sent with the report; for each recorded timestamp or duration it also holds key
     * + "_flag" = "1", so the report shows which metrics were set.
     */
    private Map<String, String> extraParams;
    /**
     * Zero means no render has started: reportRender sends nothing until markRenderStart sets it.
     */
    private long renderStartTime;
    /**
     * Set by reportRender and cleared only by reset, so one render reports at most once.
     */
    private boolean reported;

    private RenderTimer() {
        if (EfixPatchProxy.proxyInstance(this, 2659).handled) {
            return;
        }
        startTimes = new HashMap<>();
        durations = new HashMap<>();
        extraParams = new HashMap<>();
        renderStartTime = 0;
        reported = false;
    }

    /**
     * Holder idiom: the JVM initializes this class once, on first access from getInstance, so the
     * timer is created lazily without locking.
     */
    private static final class InstanceHolder {
        private static final RenderTimer INSTANCE;

        static {
            // When the proxy handles the static initializer, INSTANCE stays null and getInstance
            // returns null unless its own proxy call supplies an object.
            if (!EfixPatchProxy.proxyStatic(2623).handled) {
                INSTANCE = new RenderTimer();
            } else {
                INSTANCE = null;
            }
        }
    }

    public static RenderTimer getInstance() {
        PatchResult patchResult = EfixPatchProxy.proxyStatic(2662);
        if (patchResult.handled) {
            return (RenderTimer) patchResult.result;
        }
        return InstanceHolder.INSTANCE;
    }

    /**
     * Maps the logged-in user's biz type to a tag: 1 gives "city", 2 gives "coDelivery", and any
     * other value or any exception while reading the session gives an empty string.
     */
    private String getBizLine() {
        String bizLine = "";
        PatchResult patchResult = EfixPatchProxy.proxyInstance(this, 2688);
        if (patchResult.handled) {
            return (String) patchResult.result;
        }

        try {
            int loginBizType = AppSession.getInstance().getUserInfo().getBizType();
            if (loginBizType == 1) {
                bizLine = "city";
            } else if (loginBizType == 2) {
                bizLine = "coDelivery";
            }
        } catch (Exception e) {
            bizLine = "";
        }
        return bizLine;
    }

    // ========== 渲染开始 ==========

    /**
     * 开始渲染计时
     */
    public void startRender() {
        if (EfixPatchProxy.proxyInstance(this, 2664).handled) {
            return;
        }
        markRenderStart();
    }

    public void markRenderStart() {
        if (EfixPatchProxy.proxyInstance(this, 2666).handled) {
            return;
        }
        // Only the first call after construction or reset sets the start; calls at 1000 ms and
        // then 1200 ms keep 1000.
        if (renderStartTime == 0) {
            renderStartTime = SystemClock.elapsedRealtime();
        }
    }

    // ========== 时间戳记录 ==========

    /**
     * 记录时间戳 - 第一次赋值有效
     */
    public void markTimestamp(String key) {
        if (EfixPatchProxy.proxyInstanceOneArg(key, this, 2668).handled) {
            return;
        }
        recordTimestamp(key, false);
    }

    /**
     * 记录时间戳
     *
     * @param refresh true=强制刷新，false=仅第一次有效
     */
    public void recordTimestamp(String key, boolean refresh) {
        if (EfixPatchProxy.proxyInstanceTwoArgs(key, refresh ? (byte) 1 : (byte) 0, this, 2669).handled) {
            return;
        }
        if (refresh) {
            NullSafeOps.safeMapPut(startTimes, key, SystemClock.elapsedRealtime());
            NullSafeOps.safeMapPut(extraParams, key + "_flag", "1");
        } else if (!startTimes.containsKey(key) && !durations.containsKey(key)) {
            NullSafeOps.safeMapPut(startTimes, key, SystemClock.elapsedRealtime());
            NullSafeOps.safeMapPut(extraParams, key + "_flag", "1");
        }
    }

    // ========== 耗时记录 ==========

    /**
     * 记录耗时（不可强制刷新）
     */
    public void recordDuration(String key, long duration) {
        if (EfixPatchProxy.proxyInstanceTwoArgs(key, duration, this, 2672).handled) {
            return;
        }
        recordDurationInternal(key, duration, false);
    }

    /**
     * 记录耗时
     *
     * @param refresh true=强制刷新，false=仅第一次有效
     */
    public void recordDurationInternal(String key, long duration, boolean refresh) {
        if (EfixPatchProxy.proxyInstanceThreeArgs(key, duration, refresh ? (byte) 1 : (byte) 0, this, 2673).handled) {
            return;
        }
        if (refresh) {
            // Drops any timestamp under the same key, so a refreshed key is held only as a
            // duration.
            startTimes.remove(key);
            NullSafeOps.safeMapPut(durations, key, duration);
            NullSafeOps.safeMapPut(extraParams, key + "_flag", "1");
        } else if (!startTimes.containsKey(key) && !durations.containsKey(key)) {
            NullSafeOps.safeMapPut(durations, key, duration);
            NullSafeOps.safeMapPut(extraParams, key + "_flag", "1");
        }
    }

    // ========== 额外参数 ==========

    /**
     * 记录额外参数 - 第一次赋值有效
     */
    public void recordExtra(String key, String value) {
        if (EfixPatchProxy.proxyInstanceTwoArgs(key, value, this, 2677).handled) {
            return;
        }
        recordExtraInternal(key, value, false);
    }

    public void recordExtraInternal(String key, String value, boolean refresh) {
        if (EfixPatchProxy.proxyInstanceThreeArgs(key, value, refresh ? (byte) 1 : (byte) 0, this, 2679).handled) {
            return;
        }
        if (refresh) {
            NullSafeOps.safeMapPut(extraParams, key, value);
            return;
        }
        // Without refresh the first value wins: recordExtra("a", "x") then recordExtra("a", "y")
        // keeps "x" until a report or reset clears the map.
        if (extraParams.containsKey(key)) return;
        NullSafeOps.safeMapPut(extraParams, key, value);
    }

    /**
     * 记录从 startKey 时间戳到现在的耗时
     */
    public void recordDurationSince(String key, String startKey) {
        if (EfixPatchProxy.proxyInstanceTwoArgs(key, startKey, this, 2680).handled) {
            return;
        }
        Long start = (Long) NullSafeOps.safeMapGet(startTimes, startKey);
        // Nothing is recorded if the start key was never marked or was already cleared by a report
        // or reset.
        if (start == null) return;
        // This goes through recordDuration, so an existing key is kept; a start marked at 2000 ms
        // with now at 2450 ms records 450.
        recordDuration(key, SystemClock.elapsedRealtime() - UnboxGuard.unboxLong(start));
    }

    /**
     * 记录有图渲染结束并上报
     */
    public void reportRenderWithImage() {
        if (EfixPatchProxy.proxyInstance(this, 2681).handled) {
            return;
        }
        // After a report this does nothing until reset, so later image callbacks add nothing.
        if (reported) return;
        markTimestamp("end_render_with_image");
        reportRender();
    }

    /**
     * 记录无图渲染结束及其来源，不触发上报
     */
    public void reportRenderWithoutImage(String source) {
        if (EfixPatchProxy.proxyInstanceOneArg(source, this, 2682).handled) {
            return;
        }
        if (reported) return;
        // Stores the source and end time for a later reportRenderWithImage or reportRender to
        // send; both keep the first value, so only the earliest source survives.
        recordExtra("end_render_without_image_source", source);
        markTimestamp("end_render_without_image");
    }

    /**
     * 上报渲染结果 - 确保只上报一次，上报后清空数据
     */
    public void reportRender() {
        if (EfixPatchProxy.proxyInstance(this, 2684).handled) {
            return;
        }
        // Without a start there is no base for offsets, so nothing is sent and reported stays
        // false, which lets a later call report once the start is marked.
        if (renderStartTime == 0) return;
        if (reported) return;

        // Set before the payload is built, so later calls return at the check above.
        reported = true;

        Map<String, Long> allDurations = new HashMap<>();

        // Each timestamp becomes an offset from the start: a start at 1000 ms and a mark at 1350
        // ms gives 350, and marks taken before markRenderStart give negative values.
        for (Map.Entry<String, Long> entry : startTimes.entrySet()) {
            NullSafeOps.safeMapPut(allDurations, entry.getKey(), UnboxGuard.unboxLong(entry.getValue()) - renderStartTime);
        }

        // Durations are added after the offsets, so if a key is in both maps the durations value
        // is sent.
        allDurations.putAll(durations);

        // 上报（scene 区分场景）
        HashMap<String, String> stringVals = new HashMap<>(extraParams);
        // These fixed tags are put after the extras are copied, so they replace any extra of the
        // same name.
        NullSafeOps.safeMapPut(stringVals, "scene", "send_home_page_render");
        NullSafeOps.safeMapPut(stringVals, "is_lego", "0");
        NullSafeOps.safeMapPut(stringVals, "biz_line", getBizLine());
        NullSafeOps.safeMapPut(stringVals, "is_village", SendConfig.isVillageMode() ? "1" : "0");

        // 直接传递 allDurations，不需要复制
        PmmReportUtil.reportPmmAll(92277, stringVals, new HashMap<>(), allDurations, null);

        // 清空数据
        startTimes.clear();
        // Only the collected data is cleared; renderStartTime and reported stay as they are, so
        // nothing more is reported until reset.
        durations.clear();
        extraParams.clear();
    }

    /**
     * 重置计时器 - 用于新的渲染流程
     */
    public void reset() {
        if (EfixPatchProxy.proxyInstance(this, 2690).handled) {
            return;
        }
        startTimes.clear();
        durations.clear();
        extraParams.clear();
        // Clearing the start and the reported flag lets markRenderStart and reportRender work
        // again for the next render.
        renderStartTime = 0L;
        reported = false;
    }
}
