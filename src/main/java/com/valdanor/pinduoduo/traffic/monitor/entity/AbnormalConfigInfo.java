/*
 * Holds one named monitoring setting: a monitoring time in milliseconds, a traffic amount in KB, a
 * report interval and a maximum MMKV length. The constructor sets all five without checks, and
 * each field has a getter and a setter.
 */
package com.valdanor.pinduoduo.traffic.monitor.entity;

public class AbnormalConfigInfo {

    private String abnormalName;

    private Long monitorTimeMillis;

    private Long monitorTrafficKb;

    private Long reportInterval;

    private Long mmkvMaxLength;

    /**
     * All numeric values are boxed Long, so null is accepted, and unboxing a null into long throws
     * NullPointerException.
     */
    public AbnormalConfigInfo(String abnormalName, Long monitorTimeMillis, Long monitorTrafficKb, Long reportInterval, Long mmkvMaxLength) {
        this.abnormalName = abnormalName;
        this.monitorTimeMillis = monitorTimeMillis;
        this.monitorTrafficKb = monitorTrafficKb;
        this.reportInterval = reportInterval;
        this.mmkvMaxLength = mmkvMaxLength;
    }

    public String getAbnormalName() {
        return abnormalName;
    }

    public void setAbnormalName(String abnormalName) {
        this.abnormalName = abnormalName;
    }

    public Long getMonitorTimeMillis() {
        return monitorTimeMillis;
    }

    public void setMonitorTimeMillis(Long monitorTimeMillis) {
        this.monitorTimeMillis = monitorTimeMillis;
    }

    /**
     * getMonitorKb and setMonitorKb read and write the monitorTrafficKb field.
     */
    public Long getMonitorKb() {
        return monitorTrafficKb;
    }

    public void setMonitorKb(Long monitorKb) {
        this.monitorTrafficKb = monitorKb;
    }

    public Long getReportInterval() {
        return reportInterval;
    }

    public void setReportInterval(Long reportInterval) {
        this.reportInterval = reportInterval;
    }

    public Long getMmkvMaxLength() {
        return mmkvMaxLength;
    }

    public void setMmkvMaxLength(Long mmkvMaxLength) {
        this.mmkvMaxLength = mmkvMaxLength;
    }
}
