/*
 * Base strategy: execute does no work and returns 0, meaning no upload.
 */
package com.valdanor.pinduoduo.power_monitor.strategy;

import com.valdanor.pinduoduo.power_monitor.data.PowerState;

public class PowerUploadStrategy {

    public int execute(PowerState powerData) {
        return 0;
    }
}
