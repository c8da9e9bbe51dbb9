/*
 * Routed contract that returns messages as a list of strings and accepts the MsgGlobalReceiver
 * that receives messages.
 */
package com.valdanor.pinduoduo.service;

import com.valdanor.router.ModuleService;

import java.util.List;

public interface IMallChatReceiverInterface extends ModuleService {

    String TAG = "IMallChatReceiverInterface";

    /**
     * 获取消息列表
     *
     * @return 消息列表
     */
    List<String> getMessages();

    /**
     * 设置MsgGlobalReceiver
     *
     * @param msgGlobalReceiver 用于接收消息的interface
     */
    void setMsgGlobalReceiver(MsgGlobalReceiver msgGlobalReceiver);

}
