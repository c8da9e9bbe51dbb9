/*
 * Tracks foreground time per scene flag and charges screen.on average power for it. The inherited
 * chargeMarks holds, for each flag, the time its current foreground stretch began, or -1 while the
 * app is in the background. chargeDiffs banks foreground time that was closed off by a switch to
 * background. onEvent updates both on event id 1, collectData turns them into per-flag durations
 * in the session's wakeStats, and calcPower converts the current record's scene duration into
 * hours multiplied by screen.on. The listener is registered in startRecord and removed in
 * stopRecord.
 */
package com.valdanor.pinduoduo.power_monitor.feature;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.power.base.PowerProfile;
import com.valdanor.pinduoduo.power_monitor.data.PowerCounters;
import com.valdanor.pinduoduo.power_monitor.data.PowerRecord;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.event.Event;
import com.valdanor.pinduoduo.power_monitor.event.EventManager;
import com.valdanor.pinduoduo.power_monitor.event.IEventListener;

import java.util.Map;

public class ScreenPowerFeature extends AbstractPowerFeature implements IEventListener {
    public ScreenPowerFeature(PowerProfile powerProfile) {
        super(powerProfile);
    }

    /**
     * Set from the app state in addScene and from event id 1 in onEvent; collectData reads it to
     * decide whether an open stretch exists.
     */
    boolean isBackground = false;

    @Override
    public void startRecord(Map<String, String> scenes) {
        super.startRecord(scenes);
        EventManager.getInstance().addListener(this);
    }

    @Override
    public void stopRecord(Map<String, String> sceneParams) {
        super.stopRecord(sceneParams);
        EventManager.getInstance().removeListener(this);
    }

    @Override
    public int[] getEventIds() {
        // Only event id 1 is requested, and onEvent also ignores any other id.
        return new int[]{1};
    }

    @Override
    public boolean isAvailable() {
        // Logged on every check; calcPower calls it on every calculation.
        boolean screenAverageAvailable = profile.getAveragePower("screen.on") > 0;
        Logger.i("ScreenPowerFeature", "screenAverageAvailable == " + screenAverageAvailable);
        return screenAverageAvailable;
    }

    @Override
    protected String getTag() {
        return ScreenPowerFeature.class.getSimpleName();
    }

    @Override
    public void addScene(String sceneFlag) {
        super.addScene(sceneFlag);

        // Re-read for every added scene. This also changes how collectData and onEvent treat all
        // of the flags already present.
        isBackground = !AppUtils.isForeground(PddActivityThread.getApplication());
        Logger.i("ScreenPowerFeature", "addScene == " + sceneFlag + ", isBg == " + isBackground);

        if (!isBackground) {
            // A positive mark means an open foreground stretch; -1 fails the > 0 checks in
            // collectData and onEvent, so no stretch is counted from it.
            NullSafeOps.safeMapPut(chargeMarks, sceneFlag, System.currentTimeMillis());
        } else {
            NullSafeOps.safeMapPut(chargeMarks, sceneFlag, -1L);
        }
    }

    @Override
    public void removeScene(String sceneFlag) {
        super.removeScene(sceneFlag);

        // Removes both the mark and the banked time so that later collects stop reporting this
        // flag.
        chargeMarks.remove(sceneFlag);
        chargeDiffs.remove(sceneFlag);
    }

    @Override
    public boolean collectData(PowerSession relevantData) {
        Logger.i("ScreenPowerFeature", "screen collectData, sceneLastData == " + chargeMarks);
        if (!isSupported()) {
            return false;
        }

        long timeMs = System.currentTimeMillis();
        long curCount;

        // Each scene's time is the current open stretch plus the banked stretches. The mark then
        // moves to now so the next collect counts from here, and each scene's bank is taken out
        // as it is read.
        for (Map.Entry<String, Long> entry : chargeMarks.entrySet()) {
            String flag = entry.getKey();
            Long lastTimeData = entry.getValue();
            Long diffData;
            // Synchronized with onEvent's updates to chargeDiffs, so banked time is either read
            // here or added after the removal, never lost in between.
            synchronized (chargeDiffs) {
                diffData = chargeDiffs.remove(flag);
            }
            long newTime = 0L;

            // In the background there is no open stretch, so the flag reports only its banked time
            // and its mark stays -1.
            if (isBackground) {
                NullSafeOps.safeMapPut(chargeMarks, flag, -1L);
            } else {
                // Example: mark 10,000, now 70,000 and bank 5,000 give newTime 60,000 and curCount
                // 65,000.
                if (lastTimeData != null && UnboxGuard.unboxLong(lastTimeData) > 0) {
                    newTime = timeMs - UnboxGuard.unboxLong(lastTimeData);
                }
                NullSafeOps.safeMapPut(chargeMarks, flag, timeMs);
            }

            Logger.i("ScreenPowerFeature", "flag == " + flag + ", lastFgTime == " + lastTimeData + ", newFgTime == " + newTime + ", diffData == " + diffData);
            curCount = newTime + (diffData == null ? 0L : UnboxGuard.unboxLong(diffData));
            // The duration is in ms, keyed by flag. enabled is set only when at least one flag
            // exists, so with no scenes it keeps its previous value.
            NullSafeOps.safeMapPut(relevantData.wakeStats.durationByName, flag, curCount);
            relevantData.wakeStats.enabled = true;
        }

        Logger.i("ScreenPowerFeature", "screen collect screenTime == %s", relevantData.wakeStats.durationByName);
        return true;
    }

    @Override
    public double calcPower(PowerSession curRt, PowerSession preRt, PowerRecord curRecord) {
        if (!isAvailable()) {
            return 0.0;
        }

        PowerCounters curScreenData = curRt.wakeStats;
        if (!curScreenData.enabled) {
            Logger.i("ScreenPowerFeature", "calc return by not collected");
            return 0.0;
        }

        double screenAverage = profile.getAveragePower("screen.on");
        String sceneFlag = curRecord.getSceneFlag();

        // Despite its name, this holds the duration in ms written by collectData, not a start
        // time.
        Long lastStartedTime = (Long) NullSafeOps.safeMapGet(curScreenData.durationByName, sceneFlag);
        Logger.i("ScreenPowerFeature", "sceneFlag == " + sceneFlag + ", fgTime == " + lastStartedTime);

        Logger.i("ScreenPowerFeature", "sceneFgTimeMap == " + curScreenData.durationByName);

        double consumeTime = 0;
        double power = 0;
        // If the scene has no duration, 0 is returned and screenPower is left unchanged.
        if (lastStartedTime != null) {
            // Example: 65,000 ms is about 0.018 h; with a screen.on value of 100 the power is
            // about 1.8.
            consumeTime = UnboxGuard.unboxLong(lastStartedTime) / 1000.0 / 3600.0;
            power = screenAverage * consumeTime;
            curRecord.screenPower = power;
        }
        Logger.i("ScreenPowerFeature", "screen average == %s, time == %s, power == %s", screenAverage, consumeTime, power);
        return power;
    }

    @Override
    public void onEvent(Event event) {
        if (event.id != 1) {
            return;
        }

        // iValue 1 means background; any other value is treated as foreground.
        isBackground = event.iValue == 1;
        Logger.i("ScreenPowerFeature", "switch isBg == " + isBackground);

        long currentTimeMillis = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : chargeMarks.entrySet()) {
            String flag = entry.getKey();
            Long lastFgTime = entry.getValue();
            if (isBackground) {
                synchronized (chargeDiffs) {
                    Long diffData = (Long) NullSafeOps.safeMapGet(chargeDiffs, flag);

                    // 如果有一次已加入计算的前台时间，保存下来。
                    if (lastFgTime != null && UnboxGuard.unboxLong(lastFgTime) > 0) {
                        // Example: mark 10,000, switch at 40,000 and no bank leave 30,000 banked
                        // for the next collect.
                        NullSafeOps.safeMapPut(chargeDiffs, flag, (diffData != null ? UnboxGuard.unboxLong(diffData) : 0L) + (currentTimeMillis - UnboxGuard.unboxLong(lastFgTime)));
                    }
                }
            } else {
                // Back in the foreground, every flag's stretch restarts now, including flags whose
                // mark was -1.
                NullSafeOps.safeMapPut(chargeMarks, flag, currentTimeMillis);
            }
        }
    }
}
