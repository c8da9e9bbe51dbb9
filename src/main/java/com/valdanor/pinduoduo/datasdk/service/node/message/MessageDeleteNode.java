/*
 * Deletes one local message and spreads that deletion to the rest of the SDK. The persisted row is
 * removed first, then any temp row stored under the same local id. A deleted event is then posted
 * through the message sync service of the SdkInstance, and finally ConversationUpdateNode is told.
 * The identifier passed at construction selects the DAOs, the HTTP call object and the
 * SdkInstance, so one node serves one account.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.MessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.TempMessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.MessagePO;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.TempMessagePO;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.convert.MessageConvert;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.service.httpcall.MessageDeleteHttpCall;
import com.valdanor.pinduoduo.datasdk.service.node.ConversationUpdateNode;

import java.util.Collections;

public class MessageDeleteNode {

    private Context context;

    private String identifier;
    private MessageDao messageDao;
    private TempMessageDao tempMessageDao;
    private MessageDeleteHttpCall deleteHttpCall;

    public MessageDeleteNode(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;

        messageDao = new MessageDao(context, identifier);
        tempMessageDao = new TempMessageDao(context, identifier);
        deleteHttpCall = new MessageDeleteHttpCall(identifier);

    }

    /**
     * Temp rows are matched by the message's local id (getId), not its server msgId; having no
     * temp row is normal and is skipped.
     */
    private void deleteTempMessage(Message message) {
        TempMessagePO tempMessagePO = tempMessageDao.getByLocalId(UnboxGuard.unboxLong(message.getId()));
        if (tempMessagePO != null) {
            tempMessageDao.delete4(tempMessagePO);
        }
    }


    public void delete(Message message) {
        // Without a local id there is nothing to key the row or temp lookups on, so the call logs
        // and returns before any side effect.
        if (message == null || message.getId() == null) {
            DataSdkLogger.error("MessageDeleteNode", "MessageDeleteNode delete msg Id null");
            return;
        }

        MessagePO messagePO = MessageConvert.toMessagePO(identifier, message);
        // The count only feeds the log below; the temp delete, the event and the conversation
        // update still run when no row was removed.
        long count = messageDao.delete3(messagePO);
        deleteTempMessage(message);
        SdkInstance.getInstance(identifier).getMessageSyncService().postDeletedEvent(Collections.singletonList(message));
        DataSdkLogger.info("MessageDeleteNode", "MessageDeleteNode delete msg  " + message.getId() + " result " + (count > 0));
        // The conversation update runs last, after storage and the event, through a new node
        // created for each call.
        new ConversationUpdateNode(context, identifier).onMessageDeleted(message);
    }

}
