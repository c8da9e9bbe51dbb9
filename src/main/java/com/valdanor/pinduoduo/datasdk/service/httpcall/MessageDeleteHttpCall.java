/*
 * Holds an account id and the request body for deleting one message, which names the conversation
 * by user or id and the message by msgId.
 */
package com.valdanor.pinduoduo.datasdk.service.httpcall;

import com.valdanor.pinduoduo.datasdk.model.User;

public class MessageDeleteHttpCall {

    private String accountId;

    public MessageDeleteHttpCall(String accountId) {
        this.accountId = accountId;
    }

    public static class Request {

        public User convUser;
        public String convId;
        public String msgId;
        public int chatTypeId;
    }
}
