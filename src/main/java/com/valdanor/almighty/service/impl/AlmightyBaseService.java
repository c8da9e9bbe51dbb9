/*
 * Gives services a shared Parcel form. writeToParcel writes name and then tag, and the Parcel
 * constructor reads them back in that same order. The SdkBridge reference is never written, so a
 * rebuilt copy has a null bridge. describeContents always returns 0.
 */
package com.valdanor.almighty.service.impl;

import android.os.Parcel;

import com.valdanor.almighty.sdk.SdkBridge;
import com.valdanor.almighty.service.AlmightyService;

/**
 * 用于公共序列化数据
 */
public abstract class AlmightyBaseService implements AlmightyService {

    protected String name;
    protected String tag;
    /**
     * 该字段属于进程内部使用，不进行序列化
     */
    private SdkBridge sdkBridge;

    protected AlmightyBaseService(Parcel in) {
        name = in.readString();
        tag = in.readString();
    }

    /**
     * Leaves tag null until setTag is called; whatever tag holds is written to the Parcel as is.
     */
    public AlmightyBaseService(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(tag);
    }

    public SdkBridge getSdkBridge() {
        return sdkBridge;
    }

    public void setSdkBridge(SdkBridge sdkBridge) {
        this.sdkBridge = sdkBridge;
    }

    @Override
    public String name() {
        return name;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
