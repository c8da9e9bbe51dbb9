/*
 * Re-sends a chat message by storing it locally with status 0 and then handing it to
 * ResendManager. resend wraps one store attempt, logs and reports any exception, and schedules
 * sending only when the message ended with a row id. resendAfterUpdate removes the stored row and
 * its temp record, posts a deleted event, then resends a fresh copy without an id so it is stored
 * as a new row.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.MessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.TempMessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.MessagePO;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.TempMessagePO;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.convert.MessageConvert;
import com.valdanor.pinduoduo.datasdk.service.node.message.resend.ResendManager;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.service.util.MsgHelper;

import java.util.Collections;

public class ResendMessageNode {

    private Context context;

    private String uid;

    private MessageDao messageDao;

    private TempMessageDao tempMessageDao;

    public ResendMessageNode(Context context, String uid) {
        this.context = context;
        this.uid = uid;
        this.messageDao = new MessageDao(context, uid);
        this.tempMessageDao = new TempMessageDao(context, uid);
    }

    private boolean sendMessageOnce(Message message) {
        if (message == null) return false;
        // A message without a clientMsgId gets a new local id before storing.
        if (TextUtils.isEmpty(message.getClientMsgId())) message.setClientMsgId(MsgHelper.createLocalMsgId());
        message.setStatus(0);
        // With no id the message goes through updateAndNotify, which inserts a row and copies back
        // its id. With an id it goes through insertAndNotify, which updates the existing row.
        if (message.getId() == null) {
            new MessageUpdateNode(context, uid).updateAndNotify(message);
        } else {
            new MessageUpdateNode(context, uid).insertAndNotify(message);
        }
        DataSdkLogger.info("msg_queue_msg_auto_resend_queue", "sendMessage id is " + message.getId());
        // Success means the message holds an id after storing. For a new message that requires
        // insert3 to return a positive id.
        return message.getId() != null;
    }

    private void removeTempMessage(Message message) {
        // 删除对应的临时message
        TempMessagePO tempMessagePO = tempMessageDao.getByLocalId(UnboxGuard.unbox(message.getId()));
        if (tempMessagePO != null) tempMessageDao.delete4(tempMessagePO);
    }

    public void resend(Message message) {
        boolean sendSuccess = false;
        try {
            sendSuccess = sendMessageOnce(message);
        } catch (Exception e) {
            DataSdkLogger.error("msg_queue_msg_auto_resend_queue", Log.getStackTraceString(e));
            // The exception is logged and reported, then swallowed, so sendSuccess stays false and
            // nothing is handed to ResendManager.
            CrashPlugin.getInstance().reportHandled(e);
        }

        if (sendSuccess) {
            ResendManager.getInstance(context, uid).resend(message);
        }
    }

    public void resendAfterUpdate(Message message) {
        // Messages that were never stored are ignored, since there is no row or temp record to
        // remove.
        if (message.getId() == null) return;
        MessagePO messagePO = MessageConvert.toMessagePO(uid, message);
        // Deletion and temp cleanup use the original message, whose id is still set. The temp
        // lookup depends on that id.
        messageDao.delete3(messagePO);
        removeTempMessage(message);
        SdkInstance.getInstance(uid).getMessageSyncService().postDeletedEvent(Collections.singletonList(message));
        Message deleteMessage = MessageConvert.toMessageFromPO(uid, messagePO);
        // Clearing the id sends the copy through the insert path in sendMessageOnce, so it comes
        // back as a new row with a new id.
        deleteMessage.setId(null);
        resend(deleteMessage);
    }
}
