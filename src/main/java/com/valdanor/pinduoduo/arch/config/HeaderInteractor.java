package com.valdanor.pinduoduo.arch.config;

/**
 * 解析请求的头部数据，通常是一些行为状态的数据
 */
public interface HeaderInteractor {

    /**
     * 获取请求头部key, 如anti_content
     */
    String name();

    /**
     * 获取请求头部value, 如risk_content, anti_content, 可能为空
     */
    String value();

    /**
     * 请求回来的头部数据会通过该方法回调
     *
     * @param header 头部数据中，该key对应的value
     */
    void onIncoming(String header);
}
