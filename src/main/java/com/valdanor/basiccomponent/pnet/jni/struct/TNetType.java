package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * TNetType - 网络类型枚举
 * 定义系统支持的网络类型，包括未知、无网络、WiFi、移动网络等
 */
public enum TNetType {
    /**
     * Unknown is -1 so that 0 can mean no network. Mobile (100) and Other (200) lie outside the
     * 2–5 generation range.
     */
    kNetTypeUnknown(-1),      // 未知网络类型
    kNetTypeNoNet(0),         // 无网络
    kNetTypeWifi(1),          // WiFi网络
    kNetType2G(2),            // 2G网络
    kNetType3G(3),            // 3G网络
    kNetType4G(4),            // 4G网络
    kNetType5G(5),            // 5G网络
    kNetTypeMobile(100),      // 移动网络
    kNetTypeOther(200);       // 其他网络类型

    private int value = 0;    // 枚举值

    /**
     * 构造函数
     * @param value 网络类型值
     */
    private TNetType(int value) {
        this.value = value;
    }

    /**
     * 获取网络类型值
     * @return 网络类型值
     */
    public int value() {
        return this.value;
    }
}
