/*
 * Screen-state receiver that lets the screen-off period act as a poll host: a screen-off broadcast
 * registers it with PollUnifiedDialogDelegate and starts polling, a screen-on broadcast
 * unregisters it, each only when AppInfo.isPda() is true. isPageVisible reports the screen-off
 * flag, optionally confirmed by PowerManager, so the delegate picks this host while the screen is
 * dark.
 */
package com.valdanor.station.base.poll_dialog;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 监听屏幕亮灭，熄屏时作为轮询弹窗的宿主，用于播放语音
 */
public class ScreenOffAudioPlayer extends BroadcastReceiver implements PollDialogHost {
    public static boolean enabled = false;
    /**
     * Last screen state from broadcasts; starts false, so the host is not visible until a
     * screen-off broadcast arrives.
     */
    private boolean screenOff = false;

    private Map<String, String> pageParams = new HashMap<>();
    protected String pageId;

    public ScreenOffAudioPlayer() {
        // page_sn is the fixed value from getPageSn, so getPageParams always has a sn to build
        // page_id from.
        NullSafeOps.safeMapPut(pageParams, "page_sn", getPageSn());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (NullSafeOps.safeStringEquals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
            // 屏幕熄灭
            PLog.d("ScreenOffAudioPlayer", "Screen turned off");
            // 处理屏幕熄灭后的逻辑
            screenOff = true;
            applyScreenState(true);
        } else if (NullSafeOps.safeStringEquals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
            // 屏幕点亮
            PLog.d("ScreenOffAudioPlayer", "Screen turned on");
            // 处理屏幕点亮后的逻辑
            screenOff = false;
            applyScreenState(false);
        }
    }

    private void applyScreenState(boolean screenState) {
        if (AppInfo.isPda()) {
            if (screenState) {
                PollUnifiedDialogDelegate.getInstance().registerHost(this);
                PollUnifiedDialogDelegate.getInstance().startPolling();
            } else {
                PollUnifiedDialogDelegate.getInstance().unregisterHost(this);
            }
        }
    }

    @Override
    public @Nullable Map<String, String> getPageParams() {
        // Same lazy rule as the fragment's getHeaders: page_id is page_sn plus a generated track
        // id, built on the first call and reused.
        if (!pageParams.containsKey("page_id")) {
            String sn = NullSafeOps.safeMapGet(pageParams, "page_sn");
            String pageName = NullSafeOps.safeMapGet(pageParams, "page_name");
            if (!TextUtils.isEmpty(sn)) {
                pageId = sn + com.melvetor.android.common.stat.EventTracker.generateTrackId();
            } else if (!TextUtils.isEmpty(pageName)) {
                pageId = pageName + com.melvetor.android.common.stat.EventTracker.generateTrackId();
            }

            if (!TextUtils.isEmpty(pageId)) {
                NullSafeOps.safeMapPut(pageParams, "page_id", pageId);
            }
        }
        return pageParams;
    }

    @Override
    public boolean isPageVisible() {
        boolean result = screenOff;
        boolean screenLocked = isScreenLocked(PddActivityThread.getApplication());
        // With this switch on, the flag must also agree with a non-interactive PowerManager; the
        // PowerManager query runs even when the switch is off.
        if (AbTest.isTrue("ab_force_verify_screenoff_50900", false)) {
            result = result && screenLocked;
        }
        return result;
    }

    /**
     * 获取当前页面的sn
     */
    @Override
    public @NonNull String getPageSn() {
        return "139512";
    }

    public boolean isScreenLocked(Context context) {
        PowerManager powerManager = (PowerManager) NullSafeOps.safeGetSystemService(context, Context.POWER_SERVICE);
        // True whenever the device is not interactive; with the screen on, even on a lock screen,
        // this returns false.
        return !powerManager.isInteractive();
    }
}
