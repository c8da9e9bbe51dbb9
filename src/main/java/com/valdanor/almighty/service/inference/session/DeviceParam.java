/*
 * Describes a compute device by id, accelerator type and precision, using the Accelerator and
 * Priority enums from ExecutionOptions. This class has no setters and no constructor arguments, so
 * all three fields start null.
 */
package com.valdanor.almighty.service.inference.session;

import com.valdanor.almighty.service.inference.option.ExecutionOptions.Accelerator;
import com.valdanor.almighty.service.inference.option.ExecutionOptions.Priority;

/**
 * 设备类型
 */
public class DeviceParam {
    /**
     * 设备ID
     */
    private String deviceId;

    /**
     * 设备计算类型
     */
    private Accelerator device;

    /**
     * 设备精度
     */
    private Priority precision;

    public String getDeviceId() {
        return deviceId;
    }

    public Accelerator getDevice() {
        return device;
    }

    @Override
    public String toString() {
        // With every field null this prints DeviceParam{id='null', device=null, precision=null};
        // precision has no getter and can only be seen through this string.
        return "DeviceParam{" +
                "id='" + deviceId + '\'' +
                ", device=" + device +
                ", precision=" + precision +
                '}';
    }
}
