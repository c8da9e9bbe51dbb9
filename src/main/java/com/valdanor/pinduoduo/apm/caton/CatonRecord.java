/*
 * Builds the stall snapshot handed to listeners, taking its label, detail and times from the issue
 * record. The deviceId field is filled with the device benchmark level as a string.
 */
package com.valdanor.pinduoduo.apm.caton;

import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;

public class CatonRecord {

    private String label;
    private String detail;
    private long endTime;
    private long beginTime;
    private String deviceId;

    public CatonRecord(String label, String detail, long beginTime, long endTime) {
        this.label = label;
        this.endTime = endTime;
        this.beginTime = beginTime;
        this.detail = detail;
        this.deviceId = String.valueOf(DeviceUtil2.getDeviceBenchmarkLevel(PapmContext.getInstance().getApplication()));
    }
}
