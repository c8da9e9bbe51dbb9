package com.valdanor.basiccomponent.cdn.interceptor;

/**
 * url 重定向接口
 */
public interface UrlRewriter {

    /**
     * 改写 url 链路
     */
    String rewrite(String url);

}
