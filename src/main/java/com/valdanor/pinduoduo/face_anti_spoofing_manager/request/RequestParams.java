/*
 * Parameter map that gets a fresh req_id on construction, accepts chained puts, and serializes to
 * JSON in toString.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.request;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {
    private final HashMap<String, Object> params = new HashMap<>();
    public RequestParams() {
        NullSafeOps.safeHashMapPut(params, "req_id", generateRequestId());
    }

    private String generateRequestId(){
        // Joins the StringUtil.get32UUID() result, a hyphen and the current epoch milliseconds.
        return StringUtil.get32UUID()+"-"+System.currentTimeMillis();
    }

    public RequestParams put(String key, Object value){
        NullSafeOps.safeHashMapPut(params, key, value);
        return this;
    }

    public String getRequestId(){
        return getString("req_id");
    }

    public String getServiceCode(){
        return getString("service_code");
    }

    public String getString(String key){
        Object res = NullSafeOps.safeHashMapGet(params, key);
        // A missing key gives the text "null" through String.valueOf. Non-string values such as
        // Integer 5 come back as "5".
        return res instanceof String ? (String) res : String.valueOf(res);
    }

    @Override
    public String toString(){
        // Serializes a shallow copy of the map rather than the live one.
        return JSONFormatUtils.toJson((Map<String, Object>) params.clone());
    }
}
