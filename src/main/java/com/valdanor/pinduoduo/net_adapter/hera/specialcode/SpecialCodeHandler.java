/*
 * Contract for reacting to a response that carries a special code, given the response, the
 * originating call and the body text.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode;

import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

import okhttp3.Response;

public interface SpecialCodeHandler {
    /**
     * 处理特殊code
     * @param specialCodeContext 上下文
     */
    boolean handle(Response response, QuickCall call, String body, SpecialCodeContext specialCodeContext);
}
