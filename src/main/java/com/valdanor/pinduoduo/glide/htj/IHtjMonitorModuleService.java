/*
 * Router module service whose route key is the constant below; getHtjMonitor returns an
 * HtjMonitor.
 */
package com.valdanor.pinduoduo.glide.htj;

import com.valdanor.router.ModuleService;

public interface IHtjMonitorModuleService extends ModuleService {
    String ROUTE_MODULE_SERVICE_IMAGE_HTJ_MONITOR = "route_module_service_image_htj_monitor";

    HtjMonitor getHtjMonitor();
}
