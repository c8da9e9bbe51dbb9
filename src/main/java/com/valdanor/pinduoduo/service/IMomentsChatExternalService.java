package com.valdanor.pinduoduo.service;

import com.valdanor.router.ModuleService;

/**
 * Module service for sending messages from moments into chat.
 */
public interface IMomentsChatExternalService extends ModuleService {

    /**
     * @param mallId   mallId
     * @param callback 是否成功的回调
     */
    void sendLandLordMessage(String mallId, ReplyCallback<Boolean> callback);

}
