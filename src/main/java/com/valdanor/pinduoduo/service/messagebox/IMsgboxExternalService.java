/*
 * Routed contract for the message box store, covering lookup by cid, unread counts per uid,
 * read-status updates by cid or primary id, and paged unread queries.
 */
package com.valdanor.pinduoduo.service.messagebox;

import com.valdanor.router.ModuleService;

import java.util.List;

public interface IMsgboxExternalService extends ModuleService {

    String ROUTE_APP_CHAT_MESSAGE_BOX_SERVICE = "route_app_chat_message_box_service";

    /**
     * 消息盒子收到新推送消息事件
     */
    String APP_CHAT_MESSAGEBOX_NEW_MSG_ARRIVE_EVENT = "app_chat_messagebox_new_msg_arrive_event";

    /**
     * By default this does nothing, so implementations need not support time-triggered messages.
     */
    default void addTimeTriggerMessage(String messageId) {
    }

    MsgboxEntity getMsgBoxMessageByCid(String cid);

    long getMsgBoxMessageUnreadCount(String uid);

    boolean updatePushNotificationReadStatusByCid(String cid, int readStatus);

    boolean updateMsgBoxMessageReadStatusById(String primaryId, int readStatus);

    List<MsgboxEntity> getMsgBoxMessageUnreadMsg(int currentMsgGroup, int limit, int pageLevel);

}
