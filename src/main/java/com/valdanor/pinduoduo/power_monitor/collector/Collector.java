/*
 * Declares collectors that start, stop and fill sessions through collectData.
 */
package com.valdanor.pinduoduo.power_monitor.collector;

import com.valdanor.pinduoduo.power_monitor.data.PowerSession;

public interface Collector {
    boolean collectData(PowerSession latest, PowerSession base);
    void start();
    void stop();
}
