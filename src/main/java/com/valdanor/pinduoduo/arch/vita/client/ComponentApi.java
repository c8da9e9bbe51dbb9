/*
 * Declares the query and fetch calls, each answering through a ResultCallback that receives an int
 * error code and a typed response.
 */
package com.valdanor.pinduoduo.arch.vita.client;

public interface ComponentApi {
  enum Environment2 {
    ONLINE_PROD("online_prod"),
    ONLINE_TEST("online_test"),
    HTJ_PROD("htj_prod"),
    HTJ_TEST("htj_test");

    private final String value;

    Environment2(String v) {
      value = v;
    }

    /**
     * Returns the lowercase string bound to the constant, e.g. HTJ_TEST gives "htj_test".
     */
    public String getValue() {
      return value;
    }
  }
  /**
   * 查询感知
   *
   * @param queryReq 感知请求
   * @param callback 查询结果回调
   */
  void query(QueryReq queryReq, ResultCallback<QueryResp> callback);

  void fetch(FetchReq fetchReq, ResultCallback<FetchResp> callback);

  interface ResultCallback<T> {
    void onCallback(int errorCode, T result);
  }
}
