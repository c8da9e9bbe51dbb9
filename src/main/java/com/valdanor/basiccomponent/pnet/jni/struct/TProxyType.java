package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 *@brief 代理类型
 */
public enum TProxyType {
    /**
     * The numbers cross the native boundary, so these values must stay stable. StTransMetricsData
     * records proxyType as a String, not as this enum's value.
     */
    kProxyDirect(0),       // 无代理
    kProxyHttp(1),         // HTTP代理
    kProxySocks(2),        // Socks代理
    kProxyHttpTunnel(3),   // HTTP隧道代理
    kProxyOther(4);        // 其他代理类型

    private int value = 0;  // 枚举值

    /**
     * 构造函数
     * @param value 枚举值
     */
    private TProxyType(int value) {
        this.value = value;
    }

    /**
     * 获取枚举值
     * @return 枚举值
     */
    public int getValue() {
        return value;
    }
}
