/*
 * Upload strategy that records every state it sees and, for level 4 or higher, stores power frames
 * at most once per sampleCount seconds.
 */
package com.valdanor.pinduoduo.power_monitor.strategy;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.power_monitor.data.PowerStack;
import com.valdanor.pinduoduo.power_monitor.data.PowerState;
import com.valdanor.pinduoduo.power_monitor.frame.PowerFrameReporter;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;

public class PowerExceptionUploadStrategy extends PowerUploadStrategy {
    /**
     * Static, so the latest state is shared across all instances; it is set on every call,
     * whatever the level.
     */
    public static PowerState lastPowerData;
    /**
     * Starts at 0, so the first level-4 call uploads once the elapsed-seconds clock reaches
     * sampleCount.
     */
    private long lastUploadTime;

    @Override
    public int execute(PowerState data) {
        Logger.i("PowerExceptionUploadStrategy", "execute == " + data);
        lastPowerData = data;
        if (data.level >= 3) {
            PowerStack powerData = new PowerStack(data);
            Logger.i("PowerExceptionUploadStrategy", powerData.toString());
            // Example: with sampleCount 300 and a last upload at 1000, the next upload can happen
            // at 1300 or later.
            if (data.level >= 4) {
                long currentTime = PowerUtils.getElapsedRealtimeSeconds();
                // sampleCount (the calc window) is used here as the minimum gap between uploads, in the units of
                // PowerUtils.getCurrentTime. Returns 1 only when an upload happened.
                if (currentTime - this.lastUploadTime >= data.sampleCount) {
                    this.lastUploadTime = currentTime;
                    PowerFrameReporter.storePowerFrameList(powerData);
                    return 1;
                }
            }
        }

        return 0;
    }
}
