package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * TProtocolVersion - HTTP协议版本枚举
 * 定义支持的HTTP协议版本，包括HTTP/1.1、HTTP/2.0和HTTP/3
 */
public enum TProtocolVersion {
    /**
     * 0 marks unknown, and the rest match the HTTP major version, except HTTP/1.1 is 1.
     */
    kProtocolUnknown(0),      // 未知协议版本
    kProtocolHttp1_1(1),      // HTTP/1.1
    kProtocolHttp2_0(2),      // HTTP/2.0
    kProtocolHttp3(3);        // HTTP/3

    /**
     * The field is final here, while the other enums in this package use a mutable field with a
     * default that the constructor always overwrites.
     */
    private final int value;  // 协议版本值

    /**
     * 构造函数
     * @param value 协议版本值
     */
    private TProtocolVersion(int value) {
        this.value = value;
    }

    /**
     * 获取协议版本值
     * @return 协议版本值
     */
    public int value() {
        return value;
    }
}
