/*
 * Declares only a request body naming a conversation, by user or by id, together with its shield
 * flag.
 */
package com.valdanor.pinduoduo.datasdk.service.httpcall;

import com.valdanor.pinduoduo.datasdk.model.User;

public class ConvUnDisturbHttpCall {

    public static class Request {

        public User convUser;

        public String convId;

        public int chatTypeId;

        public boolean shield;

    }

}
