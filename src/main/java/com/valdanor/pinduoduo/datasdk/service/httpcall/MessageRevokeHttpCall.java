/*
 * Holds an account id and the request body for revoking one message, which names the conversation
 * by user or id and the message by msgId.
 */
package com.valdanor.pinduoduo.datasdk.service.httpcall;

import com.valdanor.pinduoduo.datasdk.model.User;

public class MessageRevokeHttpCall {

    private String accountId;

    public MessageRevokeHttpCall(String accountId) {
        this.accountId = accountId;
    }

    public static class Request {

        public User convUser;

        public String convId;

        public int chatTypeId;

        public String msgId;


    }

}
