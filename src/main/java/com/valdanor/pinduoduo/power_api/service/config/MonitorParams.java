/*
 * Mutable option object for startMonitor. Its single timer-collection flag starts false and
 * changes only through the setter.
 */
package com.valdanor.pinduoduo.power_api.service.config;

public class MonitorParams {
    private boolean needTimerColl = false;

    public MonitorParams() {
    }

    public boolean isNeedTimerColl() {
        return needTimerColl;
    }

    public void setNeedTimerColl(boolean needTimerColl) {
        this.needTimerColl = needTimerColl;
    }

    @Override
    public String toString() {
        return "MonitorParams{" +
                "enableTimerColl=" + needTimerColl +
                '}';
    }
}
