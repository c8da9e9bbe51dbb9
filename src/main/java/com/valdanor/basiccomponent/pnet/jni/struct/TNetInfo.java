/*
 * Pairs a network type code with a network ID string that starts empty.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * TNetInfo - 网络信息结构体
 * 封装网络类型和网络ID信息
 */
public class TNetInfo {
    public int netType;                                                 // 网络类型枚举值
    public String networkID = "";                                       // 网络ID
}
