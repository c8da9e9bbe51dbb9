package com.valdanor.pinduoduo.dynamic_so;

/**
 * 动态 so 功能提供者。
 */
public interface DynamicSoProvider {

    /**
     * @return provider 名称
     */
    String getProviderName();
}
