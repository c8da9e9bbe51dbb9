package com.valdanor.pinduoduo.arch.config.bean;

/**
 * The config module's view of an MMKV result (code, value read, whether a write took): the
 * storage layer's MMKVDataWithCode with setters, so a store can fill one in.
 */
public class MMKVDataWithCode extends com.tencent.mmkv.MMKVDataWithCode {

    public void setCode(int code) {
        this.code = code;
    }

    public void setResponseData(Object responseData) {
        this.responseData = responseData;
    }

    public void setPutDataState(boolean putDataState) {
        this.putDataState = putDataState;
    }
}
