/*
 * A power feature starts and stops with recording, reports whether it is supported and available,
 * collects a sample into a PowerSession, and computes power from two sessions; the scene hooks do
 * nothing and calcPower returns 0 unless overridden.
 */
package com.valdanor.pinduoduo.power_monitor.feature;

import com.valdanor.pinduoduo.power_monitor.data.PowerRecord;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;

import java.util.Map;

public interface PowerFeature {
    void startRecord(Map<String, String> data);

    void stopRecord(Map<String, String> data);

    boolean isSupported();

    boolean isAvailable();

    default void addScene(String sceneName) {
    }

    default void removeScene(String sceneName) {
    }

    boolean collectData(PowerSession data);

    default double calcPower(PowerSession curSession, PowerSession lastSession, PowerRecord record) {
        return (double)0.0F;
    }
}
