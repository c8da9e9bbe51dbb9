/*
 * Reports the outcome of one connection attempt. errcode is zero on success or one of the negative
 * constants, alongside host, addresses, IP type and proxy type. The extra string map starts null.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.HashMap;

public class StConnectProfile {
    //连接成功
    public static final int CONNECT_SUCCESS = 0;
    //连接超时
    public static final int CONNECT_TIMEOUT = -1;
    //连接发生socket 错误
    public static final int CONNECT_SOCKET_ERROR = -2;
    //连接结果
    public int errcode = 0;
    //连接接入时前后台
    public boolean foreground = false;
    //连接目标domain
    public String host = "";
    //连接响应的平台lb交付ip
    public String responseCip = "";
    //连接响应的平台lb交付vip
    public String vip = "";
    //连接ip类型
    public int ipType = 0;
    //非0，带代理
    public int proxyType = 0;
    //nova扩展字段，连接相关的异常扩展
    public HashMap<String, String> novaExtraData;
}
