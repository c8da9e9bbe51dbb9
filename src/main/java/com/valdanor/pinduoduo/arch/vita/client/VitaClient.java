/*
 * Declares the asynchronous component client, whose fetch and query each report through Callback
 * an int code plus a response. SUCCESS is 0 and every error code is negative.
 */
package com.valdanor.pinduoduo.arch.vita.client;

public interface VitaClient {

    enum Env {
        ONLINE_PROD("online_prod"),
        ONLINE_TEST("online_test"),
        HTJ_PROD("htj_prod"),
        HTJ_TEST("htj_test");

        private final String value;

        Env(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * DefaultVitaClient passes a null payload with every negative code and a non-null response
     * only with SUCCESS.
     */
    int SUCCESS = 0;
    int ERROR_REQUEST_URL = -1;
    int ERROR_RESPONSE_ILLEGAL = -2;
    int ERROR_REQUEST_FAILURE = -3;
    int ERROR_ILLEGAL_REQUEST = -4;

    interface Callback<T> {
        void onCallback(int code, T t);
    }

    /**
     * Fetch the remote component info.
     *
     * @param req      contains the components to fetch.
     * @param callback listener
     */
    void fetch(FetchReq req, Callback<FetchResp> callback);

    void query(QueryReq req, Callback<QueryResp> callback);
}
