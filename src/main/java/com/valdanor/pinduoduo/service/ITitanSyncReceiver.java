/*
 * Routed contract that returns the TitanSync message list as strings.
 */
package com.valdanor.pinduoduo.service;

import com.valdanor.router.ModuleService;

import java.util.List;

public interface ITitanSyncReceiver extends ModuleService {

    String TAG = "ITitanSyncReceiver";

    /**
     * 获取TitanSync消息列表
     *
     * @return TitanSync消息列表
     */
    List<String> getMessages();

}
