/*
 * Supplies the default relative endpoint paths for the chat open API. The HTTP call classes read
 * them through IHttpCallService.getCallApi(), so an implementation can override any single path
 * and keep the defaults for the rest.
 */
package com.valdanor.pinduoduo.datasdk.service.httpcall;

public interface CallApi {

    /**
     * The sync path: SyncDataFromRemote pulls the synced data from here.
     */
    default String getSyncInboxPath() {
        return "/openapi/prairie/chat/inbox/sync";
    }

    default String getMarkDeletePath() {
        return "/openapi/prairie/chat/conv/markDelete";
    }

    default String getSendMessagePath() {
        return "/openapi/prairie/chat/message/sendMessage";
    }

    default String getMarkReadPath() {
        return "/openapi/prairie/chat/conv/markRead";
    }

    default String getHistoryMessagePath() {
        return "/openapi/prairie/chat/message/getHistoryMessage";
    }
}
