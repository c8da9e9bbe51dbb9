/*
 * Tracks battery charge per scene by keeping a charge-counter mark for each scene and turning the
 * change since that mark into a count at each collection. startRecord subscribes to the event
 * manager and stopRecord unsubscribes, so onEvent runs only between them. When charging begins,
 * onEvent banks each scene's change so far in chargeDiffs. While charging, collectData reports
 * that banked amount and sets the mark to -1. When charging ends, onEvent restarts every mark at
 * the current counter. Each collection also fills in battery temperature and, when enabled,
 * thermal status counts.
 */
package com.valdanor.pinduoduo.power_monitor.feature;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.power.base.util.PowerAbUtils;
import com.valdanor.pinduoduo.power.base.PowerProfile;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.event.Event;
import com.valdanor.pinduoduo.power_monitor.event.EventManager;
import com.valdanor.pinduoduo.power_monitor.event.IEventListener;
import com.valdanor.pinduoduo.power_monitor.event.ThermalStatusManager;
import com.valdanor.pinduoduo.power_monitor.utils.BatteryUtils;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BatteryPowerFeature extends AbstractPowerFeature implements IEventListener {
    /**
     * One charging state for all scenes: addScene and onEvent write it, and collectData reads it
     * to decide whether a change is counted.
     */
    AtomicBoolean charging = new AtomicBoolean();
    /**
     * When true, the charging state is ignored: marks are always taken from the counter, and
     * onEvent returns at once.
     */
    private final boolean simulated = PowerAbUtils.isExcludePluginBattery();

    public BatteryPowerFeature(PowerProfile profile) {
        super(profile);
    }

    @Override
    public void startRecord(Map<String, String> data) {
        super.startRecord(data);
        EventManager.getInstance().addListener(this);
    }

    @Override
    public void stopRecord(Map<String, String> data) {
        super.stopRecord(data);
        EventManager.getInstance().removeListener(this);
    }

    @Override
    public int[] getEventIds() {
        // Only event id 4 is delivered, and onEvent checks the same id before acting.
        return new int[]{4};
    }

    @Override
    protected String getTag() {
        return BatteryPowerFeature.class.getSimpleName();
    }

    @Override
    public void addScene(String scene) {
        super.addScene(scene);
        // Refreshes the shared charging flag, so adding one scene can change how every other scene
        // is counted at the next collection.
        this.charging.set(BatteryUtils.isCharging());
        if (!this.simulated && this.charging.get()) {
            // -1 marks a scene whose start charge is not usable
            NullSafeOps.safeMapPut(this.chargeMarks, scene, Long.valueOf(-1L));
        } else {
            long curCharge = BatteryUtils.getChargeCounter(NewBaseApplication.getContext());
            Logger.i("BatteryPowerFeature", "curCharge == " + curCharge);
            NullSafeOps.safeMapPut(this.chargeMarks, scene, Long.valueOf(curCharge));
        }

        Logger.i("BatteryPowerFeature", "addScene == " + scene + ", isCharging == " + this.charging.get());
    }

    @Override
    public void removeScene(String scene) {
        super.removeScene(scene);
        // Clearing both maps means a scene re-added under the same name starts with no stale mark
        // and no leftover banked amount.
        this.chargeMarks.remove(scene);
        this.chargeDiffs.remove(scene);
    }

    @Override
    public boolean collectData(PowerSession session) {
        long now = BatteryUtils.getChargeCounter(NewBaseApplication.getContext());
        Set<Map.Entry<String, Long>> entrySet = this.chargeMarks.entrySet();
        Iterator iterator = entrySet.iterator();

        // The outer loop runs its body once, since the code after the inner loop always returns.
        while(true) {
            while(iterator.hasNext()) {
                Map.Entry<String, Long> entry = (Map.Entry)iterator.next();
                String flag = (String)entry.getKey();
                Long lastChargeValue = (Long)entry.getValue();
                Long curDiff;
                // The remove happens under the same lock as onEvent's read-and-add, so a banked
                // amount is either consumed here or fully added there, never split.
                synchronized (this.chargeDiffs) {
                    curDiff = this.chargeDiffs.remove(flag);
                }
                long newCharge;
                if (!this.simulated && this.charging.get()) {
                    newCharge = 0L;
                    // While charging, no change is counted, and the mark stays unusable until
                    // onEvent resets it when charging ends.
                    NullSafeOps.safeMapPut(this.chargeMarks, flag, Long.valueOf(-1L));
                } else {
                    newCharge = 0L;
                    // A mark of -1 or 0 is skipped, so that scene reports only its banked amount.
                    // Example: a mark of 3,000,000 and now of 2,950,000 give -50,000.
                    if (lastChargeValue != null && UnboxGuard.unboxLong(lastChargeValue) > 0L) {
                        Logger.i("BatteryPowerFeature", "battery collectData, now == " + now);
                        newCharge = now - UnboxGuard.unboxLong(lastChargeValue);
                    }

                    // Moving the mark to now makes each collection report only the change since
                    // the previous one; ConcurrentHashMap lets this replace values while the entry
                    // set is being iterated.
                    NullSafeOps.safeMapPut(this.chargeMarks, flag, Long.valueOf(now));
                }

                Logger.i("BatteryPowerFeature", "flag == " + flag + ", lastChargeValue == " + lastChargeValue + ", newCharge == " + newCharge);
                Map<String, Long> extraChargeDiffs = session.extraData.extraCounts;
                // Adds the portion saved by onEvent when charging began; that scene's saved portion
                // was taken out of chargeDiffs when it was read above.
                long add = curDiff == null ? 0L : UnboxGuard.unboxLong(curDiff);
                NullSafeOps.safeMapPut(extraChargeDiffs, flag, Long.valueOf(add + newCharge));
                // enabled is set only when at least one scene has a mark.
                session.extraData.enabled = true;
            }

            session.extraData.temperature = BatteryUtils.getBatteryTemperature();
            // Thermal counts are copied only when the power feature flag is on; temperature is
            // always filled in.
            if (PowerUtils.isPowerFeatureEnabled()) {
                session.extraData.emergencyCount = ThermalStatusManager.getInstance().getEmergencyCount();
                session.extraData.criticalCount = ThermalStatusManager.getInstance().getCriticalCount();
                session.extraData.severeCount = ThermalStatusManager.getInstance().getSevereCount();
                Logger.i("BatteryPowerFeature", "cur emergencyCnt == " + session.extraData.emergencyCount + ", criticalCnt ==" + session.extraData.criticalCount + ", serveCnt == " + session.extraData.severeCount);
            }

            Logger.i("BatteryPowerFeature", "battery collect temperature == " + session.extraData.temperature + ", chargeDiff == " + session.extraData.extraCounts);
            return true;
        }
    }

    @Override
    public void onEvent(Event event) {
        if (event.id == 4) {
            if (this.simulated) {
                return;
            }

            Logger.i("BatteryPowerFeature", "onEvent == " + event);
            // An iValue of 0 is taken as charging, and any other value as not charging.
            this.charging.set(event.iValue == 0);
            long curCharge = BatteryUtils.getChargeCounter(NewBaseApplication.getContext());
            Set<Map.Entry<String, Long>> entrySet = this.chargeMarks.entrySet();
            Iterator iterator = entrySet.iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, Long> entry = (Map.Entry)iterator.next();
                String flag = (String)entry.getKey();
                Long chargeValue = (Long)entry.getValue();
                if (this.charging.get()) {
                    synchronized (this.chargeDiffs) {
                        Long curDiff = (Long)NullSafeOps.safeMapGet(this.chargeDiffs, flag);
                        // Banks curCharge minus the mark on top of any amount already banked,
                        // leaving the mark itself unchanged. For example, a mark of 3,000,000 and
                        // a counter of 2,980,000 bank -20,000. Scenes whose mark is -1 bank
                        // nothing.
                        if (chargeValue != null && UnboxGuard.unboxLong(chargeValue) > 0L) {
                            Map<String, Long> stringLongMap = this.chargeDiffs;
                            long add = curDiff == null ? 0L : UnboxGuard.unboxLong(curDiff);
                            NullSafeOps.safeMapPut(stringLongMap, flag, Long.valueOf(add + curCharge - UnboxGuard.unboxLong(chargeValue)));
                        }
                    }
                } else {
                    // When charging stops, every mark, including -1 ones, restarts from the
                    // current counter, so the charge gained while charging is not counted.
                    NullSafeOps.safeMapPut(this.chargeMarks, flag, Long.valueOf(curCharge));
                }
            }
        }

    }
}
