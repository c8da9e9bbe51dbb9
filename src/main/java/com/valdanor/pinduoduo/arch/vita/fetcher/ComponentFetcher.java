/*
 * Declares how components are fetched: a FetchReq goes in, and the FetchResp comes back through a
 * Callback rather than as a return value.
 */
package com.valdanor.pinduoduo.arch.vita.fetcher;

import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.callback.Callback;

public interface ComponentFetcher {
    void fetch(FetchReq fetchReq, Callback<FetchResp> cb);
}
