/*
 * Runs each registered upload strategy on a power state and collects each strategy's integer
 * result under its key. The constructor registers a single strategy under "rhino". dispatch always
 * reaches dispatchPowerLevel because isEnabled returns true.
 */
package com.valdanor.pinduoduo.power_monitor.frame;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.power_monitor.data.PowerState;
import com.valdanor.pinduoduo.power_monitor.strategy.PowerExceptionUploadStrategy;
import com.valdanor.pinduoduo.power_monitor.strategy.PowerUploadStrategy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StrategyManager {
    /**
     * A concurrent map, so it can be iterated during dispatch while other threads add entries.
     */
    private final Map<String, PowerUploadStrategy> strategies = new ConcurrentHashMap();

    public StrategyManager() {
        registerStrategies();
    }

    private boolean isEnabled() {
        return true;
    }

    private Map<String, Integer> dispatchPowerLevel(PowerState powerState) {
        Logger.i("StrategyManager", "dispatchPowerLevel == " + powerState);
        Map<String, Integer> retSummary = new HashMap<>();
        if (strategies.isEmpty()) {
            return retSummary;
        }
        // Each strategy runs once per dispatch. Iteration order is unspecified, so the summary
        // map's order carries no meaning.
        for (Map.Entry<String, PowerUploadStrategy> entry : strategies.entrySet()) {
            if (entry.getValue() != null) {
                Integer res = entry.getValue().execute(powerState);
                NullSafeOps.safeMapPut(retSummary, entry.getKey(), res);
            }
        }
        if (!retSummary.isEmpty()) {
            Logger.i("StrategyManager", " exec ret: %s", retSummary.toString());
        }
        return retSummary;
    }

    private void registerStrategies() {
        NullSafeOps.safeMapPut(strategies, "rhino", new PowerExceptionUploadStrategy());
    }

    /**
     * Always returns a new map, which is empty when no strategy is registered.
     */
    public Map<String, Integer> dispatch(PowerState powerState) {
        Map<String, Integer> retSummary = new HashMap<>();
        if (!isEnabled()) {
            return retSummary;
        }
        return dispatchPowerLevel(powerState);
    }
}
