/*
 * Lazily created singleton that listens on MessageCenter2 for login-status and foreground changes
 * and sends markRead on to a MessageListRequester. onReceive only logs login changes; it receives
 * foreground changes and ignores them.
 */
package com.valdanor.station.msg.service;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.station.msg.adapter.MessageEventListener;

import java.util.Arrays;

/**
 * 消息中心model
 */
public class MsgService implements MessageReceiver {

    /**
     * Being volatile means the double-checked lock in getInstance cannot hand another thread a
     * partly built instance.
     */
    private volatile static MsgService instance;

    private MessageListRequester markReadModel;


    /**
     * Registration happens in the constructor, so receivers are attached the first time
     * getInstance is called.
     */
    private MsgService(){
        registerMessageListeners();
        markReadModel = new MessageListRequester();
    }

    public static MsgService getInstance() {

        if(instance == null){
            synchronized (MsgService.class) {
                if(instance == null) {
                    instance = new MsgService();

                }
            }
        }

        return instance;
    }

    private void registerMessageListeners() {
        MessageCenter2.getInstance().registerReceivers(this, Arrays.asList("message_login_status_changed", "app_foreground_changed"));
    }

    /**
     * Issues the list-item request with the given tab, id as cursor and page item type; the reply
     * reaches the listener through onItemEvent.
     */
    public void markRead(String tabId, long id, int pageItemType, MessageEventListener listener) {
        if(markReadModel == null) {
            PLog.e("MsgService", "markReadModel is null, tabId=" + tabId +", id=" + id);
            return;
        }
        markReadModel.fetchMessageItems(tabId, id, pageItemType, listener);
    }



    @Override
    public void onReceive(JsonMessage jsonMessage) {

        if (NullSafeOps.safeStringEquals(jsonMessage.name, "message_login_status_changed")) {
            PLog.i("MsgService", "receiver log changed" + jsonMessage.data);

        }

    }

}
