package com.valdanor.pinduoduo.common.upload.interfaces;

/**
 * 上传使用的域名提供者
 */
public interface HostProvider {

    /**
     * 默认域名
     */
    String getHost();

    /**
     * 用户未登录时，返回用于签名时使用的域名；上传域名为空时也用作兜底
     */
    String getUnLoginHost();

    /**
     * 备用域名
     */
    String getBackupHost();

}
