/*
 * Fans sync events out to every registered SDK identifier, delivering an event only to identifiers
 * whose configured sequence type equals the event's. Received data can reach both the message
 * store and the conversation store of one identifier, because the two checks are independent. A
 * finish signal only updates message read status.
 */
package com.valdanor.pinduoduo.datasdk;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.service.ISDKOpenPointService;
import com.valdanor.pinduoduo.datasdk.sync.IConsumerSyncDataService;
import com.valdanor.router.Router;

import java.util.Iterator;
import java.util.List;

public class ConsumerSyncDataService implements IConsumerSyncDataService {
    /**
     * Looked up through the router on every call, so identifiers registered later are picked up by
     * the next event.
     */
    private List<String> getAllIdentifierList() {
        return Router.build("chat_sdk_open_point_service").getModuleService(ISDKOpenPointService.class).getAllIdentifierList();
    }

    /**
     * Compares against the conversation sequence type, which is checked separately from the
     * message sequence type.
     */
    private void syncConversation(String identifier,int seqType,String data){
        if (SdkInstance.getInstance(identifier).getOpenPointService().getConvSeqType(identifier) == seqType) {
            SdkInstance.getInstance(identifier).getConversationSyncService().syncConversations(seqType, data);
        }
    }

    private void syncMessage(String identifier,int seqType,String data,int length){
        if (SdkInstance.getInstance(identifier).getOpenPointService().getMsgSeqType(identifier) ==seqType) {
            SdkInstance.getInstance(identifier).getMessageSyncService().updateMessageStatus(seqType, data, length);
        }
    }

    @Override
    public void onSyncDataFinish(int seqType, boolean isFinish) {
        List<String> identifierList = getAllIdentifierList();
        Iterator iterator = NullSafeOps.safeListIterator(identifierList);
        while (iterator.hasNext()) {
            String identifier = (String) iterator.next();
            if (SdkInstance.getInstance(identifier).getOpenPointService().getMsgSeqType(identifier) == seqType) {
                SdkInstance.getInstance(identifier).getMessageSyncService().updateReadStatus(seqType, isFinish);
            }
        }
    }

    /**
     * For example, with identifiers a and b, where a's message type is 3 and b's conversation type
     * is 3, seqType 3 updates a's message status and syncs b's conversations.
     */
    @Override
    public boolean syncDataReceived(int seqType, String data, int length) {
        List<String> identifierList = getAllIdentifierList();
        Iterator iterator = NullSafeOps.safeListIterator(identifierList);
        while (iterator.hasNext()) {
            String identifier = (String) iterator.next();
            syncMessage(identifier,seqType,data,length);

            syncConversation(identifier,seqType,data);
        }

        // True is returned even when no identifier matched.
        return true;
    }
}
