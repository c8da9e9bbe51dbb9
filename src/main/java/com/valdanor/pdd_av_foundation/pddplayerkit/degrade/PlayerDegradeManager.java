/*
 * Tracks playback failures in process-wide counters and turns them into degrade decisions. HEVC
 * and software-HEVC exception counts are compared with configured limits, RTC errors are counted
 * against a limit and can be cleared after an expiry window, and a plain flag records a forced
 * degrade. The single instance is built lazily, and its constructor reads all the limits once into
 * final fields, so later config changes do not reach it. Callers record failures through the
 * record methods and ask the is methods before choosing a playback path.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.degrade;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 播放器降级管理
 */
public class PlayerDegradeManager {
    private static volatile PlayerDegradeManager instance;

    // HEVC 异常次数及上限
    private final AtomicInteger hevcExceptionCount = new AtomicInteger(0);
    /**
     * Read once in the constructor, default 3; with limit 3, HEVC stays allowed for counts 0 to 3
     * and is refused from the fourth recorded exception on.
     */
    private final int hevcExceptionLimit;

    // 软解 HEVC 异常次数及上限
    private final AtomicInteger swHevcExceptionCount = new AtomicInteger(0);
    private final int swHevcExceptionLimit;

    // rtc降级策略
    private final int rtcDegradeErrLimit;           //错误上限
    private final int rtcDegradeExpireTime;         //过期时间
    private int rtcErrorCount = 0;                  //错误次数
    private long lastRtcErrorTime = 0;              //最后一次错误时间
    private boolean rtcErrorAbEnabled;              //ab开关

    // 强制降级标记
    private boolean forceDegrade = false;

    private PlayerDegradeManager() {
        String hevcExceptionNum = ExpConfigShell.getInstance().getExtraConfig("live.hevc_exception_num", "3");
        hevcExceptionLimit = NumberUtilsShell.getInstance().getInt(hevcExceptionNum, 3);

        String swHevcExceptionNum = ExpConfigShell.getInstance().getExtraConfig("live.max_sw_hevc_exception_count", "3");
        swHevcExceptionLimit = NumberUtilsShell.getInstance().getInt(swHevcExceptionNum, 3);

        String rtcDegradeErrLimitStr = ExpConfigShell.getInstance().getConfig("rtc_degrade_err_cnt", "3");
        rtcDegradeErrLimit = NumberUtilsShell.getInstance().getInt(rtcDegradeErrLimitStr, 3);
        String rtcDegradeExpireTimeStr = ExpConfigShell.getInstance().getConfig("rtc_degrade_expire_time", "1800000");
        // The expiry is in milliseconds; the fallback 30*60*1000 equals the string default
        // 1800000, which is thirty minutes.
        rtcDegradeExpireTime = NumberUtilsShell.getInstance().getInt(rtcDegradeExpireTimeStr, 30*60*1000);

        // With this switch on, recordRtcError stops counting at the error limit; with it off the
        // count keeps growing past it.
        rtcErrorAbEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_add_rtc_err_0699", false);
    }

    /**
     * Double-checked locking on the volatile field creates one instance even when several threads
     * call this first.
     */
    public static PlayerDegradeManager getInstance() {
        if (instance == null) {
            synchronized (PlayerDegradeManager.class) {
                if (instance == null) {
                    instance = new PlayerDegradeManager();
                }
            }
        }
        return instance;
    }

    public void recordHevcException() {
        // The count may pass the limit by one, which is what makes isHevcAllowed false; after that
        // further calls leave it unchanged. With limit 3 the count goes 1, 2, 3, 4 and then stays
        // at 4.
        if (hevcExceptionCount.get() > hevcExceptionLimit) {
            return;
        }
        hevcExceptionCount.incrementAndGet();
    }

    /**
     * Failures counted by recordSwHevcException also make this false, not only those counted by
     * recordHevcException.
     */
    public boolean isHevcAllowed() {
        // 两类 HEVC 异常次数都未超过上限
        return hevcExceptionCount.get() <= hevcExceptionLimit && swHevcExceptionCount.get() <= swHevcExceptionLimit;
    }

    public void recordSwHevcException() {
        if (swHevcExceptionCount.get() > swHevcExceptionLimit) {
            return;
        }
        swHevcExceptionCount.incrementAndGet();
    }

    public boolean isSwHevcAllowed() {
        return swHevcExceptionCount.get() <= swHevcExceptionLimit;
    }

    // 降级策略
    public void setForceDegrade(boolean forceDegrade) {
        this.forceDegrade = forceDegrade;
    }
    public boolean isForceDegrade() {
        return forceDegrade;
    }

    // rtc降级策略
    public void recordRtcError() {
        // Each counted error moves lastRtcErrorTime forward, which restarts the expiry window used
        // by resetRtcErrors; in the capped branch, errors past the limit leave the time unchanged.
        if (rtcErrorAbEnabled) {
            if (rtcErrorCount < rtcDegradeErrLimit) {
                lastRtcErrorTime = System.currentTimeMillis();
                rtcErrorCount++;
            }
        } else {
            lastRtcErrorTime = System.currentTimeMillis();
            rtcErrorCount++;
        }
    }

    public void resetRtcErrors(boolean isForce) {
        // 如果是强制重置，直接清空错误计数
        if (isForce) {
            rtcErrorCount = 0;
        } else {
            // 否则，只有在 lastRtcErrorTime 不为 0 且已经过了过期时间，才重置

            if (lastRtcErrorTime != 0 && System.currentTimeMillis() - lastRtcErrorTime > rtcDegradeExpireTime) {
                rtcErrorCount = 0;
            }
        }
    }

    public boolean isRtcDegraded() {
        // With the default limit 3, the third counted error degrades RTC until a reset brings the
        // count back to zero.
        return rtcErrorCount >= rtcDegradeErrLimit;
    }

}
