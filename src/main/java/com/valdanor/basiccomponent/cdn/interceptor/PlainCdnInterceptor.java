/*
 * Hands the work to StrategyManager.resolveIpUrl, passing the URL, the host parsed from it, null
 * and the current domain, and returns that pair as it is.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.config.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;

/*****
 * 裸请求 cdn 链路的拦截器
 *
 *********/
public class PlainCdnInterceptor implements UrlInterceptor {
    @Override
    public Pair<Boolean, String> intercept(String bizKey, String url, String usingDomain) {
        String host = UrlUtil.getHost(url);
        return StrategyManager.getInstance().resolveIpUrl(url, host, null, usingDomain);
    }
}
