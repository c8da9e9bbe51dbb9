package com.valdanor.pinduoduo.basekit.message;

/**
 * 消息事件的接收器.
 * @see MessageCenter2#registerReceiver(MessageReceiver, String)
 * @see MessageCenter2#registerReceivers(MessageReceiver, List)
 */
public interface MessageReceiver {

    /**
     * 提供新的消息对象
     *
     * @param message 包含消息名称和相关数据的消息
     */
    void onReceive(JsonMessage message);

}
