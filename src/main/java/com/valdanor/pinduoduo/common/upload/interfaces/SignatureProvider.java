package com.valdanor.pinduoduo.common.upload.interfaces;

import java.util.Map;

/**
 * 自定义签名定制
 */
public interface SignatureProvider {
    /**
     * 自定义签名服务地址
     */
    String getSignatureUrl();

    /**
     * 自定义扩展业务方签名头信息
     */
    Map<String, String> getHeaders();
}
