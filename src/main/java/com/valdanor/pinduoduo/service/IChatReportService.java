/*
 * Routed contract that reports, as a string map, the case of a global notification finding no
 * Activity.
 */
package com.valdanor.pinduoduo.service;

import com.valdanor.router.ModuleService;

import java.util.Map;

public interface IChatReportService extends ModuleService {

    String TAG = "chat_IChatReportService";
    //上报全局通知拿到的Activity为null的情况
    void reportGlobalNotificationGetNullActivity(Map<String, String> map);

}
