/*
 * Carries one response from the network layer: status code, headers map, body bytes and HTTP
 * version, all public and mutable after construction.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * StResponse - 网络请求响应结构体
 * 封装HTTP响应的状态码、头部、正文和版本信息
 */
public class StResponse {
    public int statusCode;                                          // HTTP状态码
    public HashMap<String, ArrayList<String>> headers;      // HTTP响应头部
    public byte[] body;                                             // HTTP响应正文
    /**
     * The constructor always overwrites this empty default, so the field holds whatever was
     * passed, null included.
     */
    public String httpVersion = "";                                 // HTTP协议版本

    /**
     * 构造函数
     * @param statusCode HTTP状态码
     * @param headers HTTP响应头部映射
     * @param body HTTP响应正文
     * @param httpVersion HTTP协议版本字符串
     */
    public StResponse(int statusCode, HashMap<String, ArrayList<String>> headers, byte[] body, String httpVersion){
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.httpVersion = httpVersion;
    }

    /**
     * 重写toString方法，返回响应信息的字符串表示
     * @return 包含响应信息的字符串
     */
    @Override
    public String toString() {
        // Leaves out the body, so logging a response never prints its bytes.
        StringBuffer ret = new StringBuffer();
        ret.append("StResponse{");
        ret.append("statusCode=").append(statusCode);
        ret.append(", headers=").append(headers);
        ret.append(", httpVersion=").append(httpVersion);
        ret.append('}');
        return ret.toString();
    }
}
