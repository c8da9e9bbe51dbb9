/*
 * Declares only the request body for changing a conversation's top flag, keyed by uid or id.
 */
package com.valdanor.pinduoduo.datasdk.service.httpcall;

public class ConvTopHttpCall {

    public static class Request {

        public String convUid;

        public String convId;

        public int chatTypeId;

        public boolean top;


    }
}
