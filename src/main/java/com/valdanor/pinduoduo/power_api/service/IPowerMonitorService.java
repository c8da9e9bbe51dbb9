package com.valdanor.pinduoduo.power_api.service;

import com.valdanor.pinduoduo.power_api.service.config.MonitorParams;
import com.valdanor.router.ModuleService;

/**
 * Router module service; MODULE is the key it is registered and looked up under.
 */
public interface IPowerMonitorService extends ModuleService {


    public static final String MODULE = "power_monitor_service";

    /**
     * 开启一个监控域
     * @param target 监控对象, 当前仅支持 Page 类型的监控对象
     * @param scope 监控域, 类似 module_name
     */
    public boolean startMonitor(MonitorTarget target, String scope);

    /**
     * 开启一个监控域
     * @param target 监控对象, 当前仅支持 Page 类型的监控对象
     * @param label 监控域标签, 类似 module_name
     * @param monitorParams 监控参数对象, 参考 {@link MonitorParams}
     */
    public boolean startMonitor(MonitorTarget target, String label, MonitorParams monitorParams);

    /**
     * 关闭一个监控域
     * @param target 监控对象, 当前仅支持 Page 类型的监控对象
     * @param scope 监控域, 类似 module_name
     */
    public boolean stopMonitor(MonitorTarget target, String scope);
}
