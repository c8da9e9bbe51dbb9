/*
 * Holds the app's current screen, charging, background and system-mode state as one process-wide
 * instance, together with power-window sizes and thresholds. The constructor seeds the state from
 * live device queries and computes the window values once. Afterwards the setters are driven by
 * state-change events. The threshold getters re-read PowerConfig on every call, so config updates
 * take effect without rebuilding the instance. Doze is derived rather than stored: it needs system
 * mode 1, screen off and not charging all at once.
 */
package com.valdanor.pinduoduo.power_monitor.stats;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.concurrent.locks.ReentrantLock;

public class AppStateMonitor {
    private static final String TAG = "AppState";
    /**
     * Set when the class is initialised, which happens on the first getInstance call, so
     * getElapsedSinceStart measures from that point and not from any later moment.
     */
    private static final long startTime = PowerUtils.getElapsedRealtimeSeconds();
    private final double powerLimit;
    private long bgStartTime;
    private long lastRecordTime = 0L;
    private boolean screenOff, charging, background;
    private int sysMode;
    private int screenSwitchCount, bgSwitchCount;
    private final int calcWindow, maxCounterSize, calcInterval;

    private static volatile AppStateMonitor instance;
    private static final ReentrantLock instanceLock =new ReentrantLock();
    /**
     * Double-checked locking on a volatile field; the second null check stops two threads that
     * both saw null from building two instances.
     */
    public static AppStateMonitor getInstance() {
        if (null == instance) {
            instanceLock.lock();
            if (null == instance) {
                instance = new AppStateMonitor();
            }
            instanceLock.unlock();
        }
        return instance;
    }

    public void setScreenOff(boolean off) {
        screenOff = off;
        // Counts every call, including repeats of the same value, so the count is the number of
        // reports rather than the number of real changes.
        screenSwitchCount ++;
    }

    public int getScreenSwitchCount() {
        return screenSwitchCount;
    }

    public void setBackground(boolean is) {
        background = is;
        // Any call counts, so hasBackgroundSwitch turns true after the first setBackground even
        // when it passes false.
        bgSwitchCount ++;
        if (background) {
            // Only entering background moves bgStartTime; leaving it keeps the last start time.
            bgStartTime = PowerUtils.getElapsedRealtimeSeconds();
        }
    }

    /**
     * Any mode other than 1 is stored as 0. The log runs whenever the argument differs from the
     * stored value, even if the stored value ends up unchanged, e.g. passing 2 while at 0.
     */
    public void setSysMode(int mode) {
        if (mode != sysMode) {
            if (mode == 1) {
                sysMode = 1;
            } else {
                sysMode = 0;
            }
            Logger.i(TAG, "update sys mode : " + (isDozeMode() ? "doze" : "normal"));
        }
    }

    public double getPowerThreshold() {
        // The threshold follows the current screen state and falls back to 5.0 when the key is
        // absent.
        String key = screenOff ? "TotalPowerThresholdScreenOff" : "TotalPowerThresholdScreenOn";
        return PowerConfig.getInstance().getDouble(key, 5.0);
    }

    public boolean isScreenOff() {
        return screenOff;
    }

    public void setCharging(boolean is) {
        this.charging = is;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isBackground() {
        return background;
    }

    public boolean isDozeMode() {
        return sysMode == 1 && screenOff && !charging;
    }

    public double getPowerLimit() {
        return powerLimit;
    }

    public boolean hasBackgroundSwitch() {
        return bgSwitchCount > 0;
    }

    public void setLastRecordTime(long time) {
        lastRecordTime = time;
    }

    public long getNetWakeThreshold() {
        return PowerConfig.getInstance().getLong("TotalNetWakeThreshold", 32 * 3000L);
    }

    public long getBgStartTime() {
        return bgStartTime;
    }

    public int getCalcWindow() {
        return calcWindow;
    }

    public int getCalcInterval() {
        return calcInterval;
    }

    public long getElapsedSinceStart() {
        return PowerUtils.getElapsedRealtimeSeconds() - startTime;
    }

    public int getAlarmThreshold() {
        return PowerConfig.getInstance().getInt("TotalAlarmThreshold", 12);
    }

    public int getSensorThreshold() {
        return PowerConfig.getInstance().getInt("TotalSensorThreshold", 37);
    }

    public int getNetSendThreshold() {
        return PowerConfig.getInstance().getInt("TotalNetSendThreshold", 12);
    }

    public int getWakelockThreshold() {
        return PowerConfig.getInstance().getInt("TotalWakelockThreshold", 37);
    }

    public int getOppoNetWakeThreshold() {
        return PowerConfig.getInstance().getInt("TotalOppoNetWakeThreshold", 5);
    }

    public int getOppoNetWakeAvgThreshold() {
        return PowerConfig.getInstance().getInt("TotalOppoNetWakeAvgThreshold", 180);
    }

    private AppStateMonitor() {
        // The window has a floor of 120, the step count a floor of 1 so the division never divides
        // by zero, and the interval a floor of 45. With defaults 300 / 2 gives an interval of 150;
        // a window of 120 with 10 steps gives 12, which is raised to 45.
        calcWindow = Math.max(PowerConfig.getInstance().getInt("ps_calc_window", 300), 120);
        int calcStep = PowerConfig.getInstance().getInt("ps_calc_window_steps", 2);
        calcStep = Math.max(calcStep, 1);
        int interval = calcWindow / calcStep;
        maxCounterSize = PowerConfig.getInstance().getInt("max_counter_size", 5);
        calcInterval = Math.max(interval, 45);
        bgStartTime = PowerUtils.getElapsedRealtimeSeconds();

        charging = PowerUtils.isBatteryCharging(NewBaseApplication.getContext());
        screenOff = !ScreenUtil.isScreenOn();
        background = !PowerUtils.isAppForeground();
        // The initial system mode is 1 only when the screen is off and the device is not charging,
        // matching the isDozeMode condition.
        sysMode = screenOff && !charging ? 1 : 0;

        // Fixed at construction and always based on the screen-off threshold, whatever the screen
        // state. It scales the threshold by window / 3600, e.g. 5.0 * 300 / 3600 ≈ 0.417.
        powerLimit = PowerConfig.getInstance().getDouble("TotalPowerThresholdScreenOff", 5.0)
                * calcWindow / 3600;

        Logger.i(TAG, "init screen " + screenOff + ", charging " + charging
                + ", bg " + background
                + ", window " + calcWindow + ", steps " + calcStep + ", intv " + calcInterval);
    }

}
