/*
 * Response record extending TitanResponse that adds an HTTP-style status, multi-valued headers and
 * raw body bytes.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * titan响应结构体
 */
public class TitanUriResponse extends TitanResponse {

    private static final String TAG = "TitanResponse";

    public int statusCode;
    public HashMap<String, ArrayList<String>> headers;
    public byte[] body;

    public TitanUriResponse(){}

    /**
     * Also sets the inherited bizCode and bizErrMsg; headers and body are stored as the given
     * references.
     */
    public TitanUriResponse(int bizCode, String bizErrMsg, int statusCode,
                            HashMap<String, ArrayList<String>> headers, byte[] body) {
        this.bizCode = bizCode;
        this.bizErrMsg = bizErrMsg;
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }


    /**
     * Prints only statusCode and headers; body and the inherited fields are left out.
     */
    @Override
    public String toString() {
        StringBuffer msg = new StringBuffer();
        msg.append("TitanUriResponse{");
        msg.append("statusCode=").append(statusCode);
        msg.append(", headers=").append(headers);
        msg.append('}');
        return msg.toString();
    }
}
