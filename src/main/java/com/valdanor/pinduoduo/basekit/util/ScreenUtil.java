/*
 * Reads screen size, density and bar heights for layout, converts between dp, sp and pixels, and
 * reports whether the screen is on, locked or unlocked. Size getters read DisplayMetrics from a
 * given context or from the application. When a width or height reads as 0 and an AB flag allows
 * it, the V2 methods retry through the activity window and cache the result in static fields.
 * Screen-state queries first use a static status set by a broadcast receiver. Until that status
 * has a value they ask PowerManager and KeyguardManager, and the first such query schedules the
 * receiver's one-time registration.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.utils.IntentSender;

public class ScreenUtil {

    /**
     * These values match the literals returned by getScreenState and the values stored by
     * ScreenStatusReceiver: 0 means on but locked, 1 means off, 2 means unlocked after user
     * present.
     */
    public static final int SCREEN_ON = 0x00000000;

    public static final int SCREEN_OFF = 0x00000001;

    public static final int SCREEN_USER_PRESENT = 0x00000002;

    private static final String TAG = "ScreenUtil";

    /**
     * Cache for getDisplayWidthV2, where -1 means not read yet. It is shared by all contexts and
     * assigned only there, so once non-zero it is returned unchanged even if the display size
     * later changes.
     */
    private static int displayWidth = -1;

    /**
     * Same cache for getDisplayHeightV2, with the same -1 sentinel.
     */
    private static int displayHight = -1;

    /**
     * Last status from ScreenStatusReceiver, null until a broadcast arrives; while null, state
     * queries go to system services.
     */
    private static Integer screenStatus;
    /**
     * Set before the task is scheduled, so later queries do not queue another registration task.
     */
    private static boolean hasListenScreenStatus;

    public static int dip2px(float dipValue) {
        float density = getDisplayDensity();
        // Adding 0.5 before the int cast rounds positive results to the nearest integer: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int)(dipValue * density + 0.5F);
    }

    public static int getDialogWidth() {
        int width = getScreenMin();

        // 85% of the shorter side, e.g. 1080 px gives 918 px, whatever the orientation.
        return (int) (width * 0.85);
    }

    public static float getDisplayDensity() {
        return getDisplayMetrics().density;
    }

    @Deprecated
    public static int getDisplayHeight() {
        return getDisplayMetrics().heightPixels;
    }

    @Deprecated
    public static int getDisplayHeight(Context context) {
        int height = getDisplayMetrics(context).heightPixels;

        // A 0 height goes to the cached window-based fallback only when the AB flag is on;
        // otherwise 0 is returned as is.
        if (height == 0 && isDealWithDisplayMetricsZero()) {
            return getDisplayHeightV2(context);
        } else {
            return height;
        }
    }

    @Deprecated
    public static int getDisplayHeightV2(Context context) {
        // The first call stores whatever the metrics give, even 0, so with the flag on the
        // fallback below runs again on later calls until a non-zero height is found.
        if (displayHight == -1) {
            displayHight = getDisplayMetrics(context).heightPixels;
        }
        if (displayHight == 0 && isDealWithDisplayMetricsZero()) {
            try {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    // API 30+ reads the current window bounds. Older versions use the decor view
                    // height, which leaves the cache unchanged when the view does not exist yet.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        displayHight = activity.getWindow().getWindowManager().getCurrentWindowMetrics().getBounds().height();
                    } else {
                        View view = activity.getWindow().peekDecorView();
                        if (view != null) {
                            displayHight = view.getHeight();
                        }
                    }
                }
            } catch (Throwable th) {
                Logger.e(TAG, "getDisplayHeightV3 error " + th);
            }
            if (displayHight == 0) {
                Logger.e(TAG, "getDisplayHeightV3 error: height is 0!");
            }
        }
        return displayHight;
    }

    @Deprecated
    public static int getDisplayHeightWithCache(Context context) {
        return getDisplayHeightV2(context);
    }

    private static DisplayMetrics getDisplayMetrics() {
        return PddActivityThread.getApplication().getResources().getDisplayMetrics();
    }

    /**
     * A null context logs an error and falls back to the application's metrics instead of
     * throwing.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        if(context == null) {
            Logger.e(TAG, "getDisplayMetrics context is null");
            return PddActivityThread.getApplication().getResources().getDisplayMetrics();
        } else {
            return context.getResources().getDisplayMetrics();
        }
    }

    @Deprecated
    public static int getDisplayWidth() {
        return getDisplayMetrics().widthPixels;
    }

    @Deprecated
    public static int getDisplayWidth(Context context) {
        int width = getDisplayMetrics(context).widthPixels;
        if (width == 0 && isDealWithDisplayMetricsZero()) {
            return getDisplayWidthV2(context);
        } else {
            return width;
        }
    }

    @Deprecated
    public static int getDisplayWidthV2(Context context) {
        // Same caching and retry as getDisplayHeightV2, applied to the width.
        if (displayWidth == -1) {
            displayWidth = getDisplayMetrics(context).widthPixels;
        }

        if (displayWidth == 0 && isDealWithDisplayMetricsZero()) {
            try {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        displayWidth = activity.getWindow().getWindowManager().getCurrentWindowMetrics().getBounds().width();
                    } else {
                        activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
                        View view = activity.getWindow().peekDecorView();
                        if (view != null) {
                            displayWidth = view.getWidth();
                        }
                    }
                }
            } catch (Throwable th) {
                Logger.e(TAG, "getDisplayWidthV3 error " + th);
            }
            if (displayWidth == 0) {
                Logger.e(TAG, "getDisplayHeightV3 error: height is 0!");
            }
        }

        return displayWidth;
    }

    @Deprecated
    public static int getDisplayWidthWithCache(Context context) {
        return getDisplayWidthV2(context);
    }


    public static int getFullScreenHeight(Activity activity) {
        if (activity == null) {
            return getDisplayHeight();
        }
        // getRealMetrics gives the full display size including system bars, unlike the application
        // metrics used when activity is null.
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealMetrics(dm);
        return dm.heightPixels;
    }

    public static int getFullScreenWidth(Activity activity) {
        if (activity == null) {
            return getDisplayWidth();
        }
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealMetrics(dm);
        return dm.widthPixels;
    }

    public static int getNavBarHeight(Context context) {
        // Looks up the framework dimen by name; getIdentifier returns 0 when it is absent, and the
        // method then reports 0.
        Resources res = (context == null ? PddActivityThread.getApplication() : context).getResources();
        int navigationHeightId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (navigationHeightId > 0) {
            return res.getDimensionPixelSize(navigationHeightId);
        } else {
            return 0;
        }
    }

    public static float getScreenHeight() {
        // maxWidth ends up as the longer side, so the result is based on the long side in either
        // orientation.
        float maxWidth = getDisplayHeight();
        float minWidth = getDisplayWidth();

        if (minWidth > maxWidth) {
            maxWidth = minWidth;
        }

        Application context = PddActivityThread.getApplication();
        float statusBarHeight = getStatusBarHeight(context);
        float virtualBarHeight = getNavBarHeight(context);

        // The navigation bar is also subtracted only for a matching manufacturer whose auto-hide
        // setting is not 1 (missing counts as 0). For example, long side 2340, status bar 80 and
        // bar 130 give 2130 instead of 2260.
        if (!TextUtils.isEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.toLowerCase().contains("meizu") &&
                Settings.System.getInt(PddActivityThread.getApplication().getContentResolver(),
                        "mz_smartbar_auto_hide", 0) != 1) {
            return maxWidth - statusBarHeight - virtualBarHeight;
        }

        return maxWidth - statusBarHeight;
    }

    public static int getScreenMax() {
        return Math.max(getDisplayWidth(), getDisplayHeight());
    }

    public static int getScreenMin() {
        return Math.min(getDisplayWidth(), getDisplayHeight());
    }

    public static int getScreenState() {
        if (screenStatus != null) {
            return UnboxGuard.intValue(screenStatus);
        }
        // Schedules the receiver once; this call still answers from the system services below.
        tryRegistSreenStatus();

        // On and locked maps to 0 (SCREEN_ON), on and unlocked to 2 (SCREEN_USER_PRESENT), off to
        // 1 (SCREEN_OFF).
        if (isScreenOn()) {
            if (isScreenLocked()) {
                return 0;
            } else {
                return 2;
            }
        }
        return 1;
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = (context == null ? PddActivityThread.getApplication() : context).getResources();
        int statusHeightId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (statusHeightId > 0) {
            return res.getDimensionPixelSize(statusHeightId);
        } else {
            return 0;
        }
    }

    private static boolean isDealWithDisplayMetricsZero() {
        // This single switch gates all four zero-size fallbacks, with false passed as its default.
        return AbTest.instance().isFlowControl("screen_utils_deal_with_zero_width_6360", false);
    }


    public static boolean isScreenLocked() {
        if (screenStatus != null) {
            // With a cached status, only SCREEN_USER_PRESENT counts as unlocked, so a screen that
            // just turned on reads as locked until the user unlocks.
            return UnboxGuard.intValue(screenStatus) != SCREEN_USER_PRESENT;
        }
        tryRegistSreenStatus();
        try {
            KeyguardManager tKeyguardManager = (KeyguardManager)
                    PddActivityThread.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
            if (tKeyguardManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    return tKeyguardManager.isKeyguardLocked();
                } else {
                    return tKeyguardManager.inKeyguardRestrictedInputMode();
                }
            }
        } catch (Throwable th) {
            Logger.e(TAG, th);
        }

        // A missing service or a thrown query reports unlocked.
        return false;
    }

    public static boolean isScreenOn() {
        if (screenStatus != null) {
            // SCREEN_ON and SCREEN_USER_PRESENT both count as on.
            return UnboxGuard.intValue(screenStatus) != SCREEN_OFF;
        }
        tryRegistSreenStatus();
        try {
            PowerManager tPowerManager = (PowerManager)
                    PddActivityThread.getApplication().getSystemService(Context.POWER_SERVICE);

            return tPowerManager != null && tPowerManager.isScreenOn();
        } catch (Throwable th) {
            Logger.e(TAG, th);
        }
        return false;
    }

    public static int px2dip(float pxValue) {
        float density = getDisplayDensity();
        // Same +0.5 rounding as dip2px: 28 px at density 2.75 gives 10.18 + 0.5, truncated to 10.
        return (int) (pxValue / density + 0.5F);
    }

    public static int px2sp(Context context, float pxValue) {
        // scaledDensity includes the user's font scale, so results follow the system font size;
        // context must not be null.
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    private static void tryRegistSreenStatus() {
        if (hasListenScreenStatus) {
            return;
        }
        hasListenScreenStatus = true;
        // Registration runs on the Tool pool 10 s later, so broadcasts start updating screenStatus
        // only after that delay.
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "ScreenUtil#tryRegistSreenStatus", () -> {
            tryRegistSreenStatusImpl();
        }, 10 * 1000L);
    }

    private static void tryRegistSreenStatusImpl() {
        // When this returns true the receiver is not registered. Because the flag in
        // tryRegistSreenStatus stays set, there is no retry and screenStatus stays null.
        if (AbTest.instance().isFlowControl("ab_cache_screen_status_5880", true)) {
            Logger.i(TAG, "tryRegistSreenStatusImpl ab close");
            return;
        }

        try {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // Listens for screen on, off and user present; the last two strings pass the calling
            // class and method names.
            IntentSender.registerReceiverSafe(
                    NewBaseApplication.getContext(),
                    mScreenStatusReceiver,
                    filter,
                    "com.valdanor.pinduoduo.basekit.util.ScreenUtil",
                    "tryRegistSreenStatusImpl");
        } catch (Throwable th) {
            Logger.e(TAG, "registSreenStatusReceiver th:" + th);
        }
    }

    /**
     * One static instance created at class initialisation, so the same object is registered.
     */
    private static ScreenStatusReceiver mScreenStatusReceiver = new ScreenStatusReceiver();

    static class ScreenStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each of the three actions overwrites screenStatus with its constant; any other
            // action leaves it unchanged.
            if (NullSafeOps.safeStringEquals(Intent.ACTION_SCREEN_ON, intent.getAction())) {
                Logger.i(TAG, "ACTION_SCREEN_ON");
                screenStatus = SCREEN_ON;
            } else if (NullSafeOps.safeStringEquals(Intent.ACTION_SCREEN_OFF, intent.getAction())) {
                Logger.i(TAG, "ACTION_SCREEN_OFF");
                screenStatus = SCREEN_OFF;
            } else if (NullSafeOps.safeStringEquals(Intent.ACTION_USER_PRESENT, intent.getAction())) {
                Logger.i(TAG, "ACTION_USER_PRESENT");
                screenStatus = SCREEN_USER_PRESENT;
            }
        }
    }
}
