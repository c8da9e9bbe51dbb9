/*
 * One AB flag as the server sends it: key, boolean value, type, hit reason and an
 * incremental-update flag, under one-letter JSON names that ABItemTypeAdapter reads by hand.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

import com.google.gson.annotations.SerializedName;

public class ABItem {
    @SerializedName("k")
    public String key;
    @SerializedName("v")
    public boolean value;
    /**
     * ABWorker.isItemChanged treats type 2 as an incremental item.
     */
    @SerializedName("t")
    public int type;
    /**
     * 命中AB的原因
     */
    @SerializedName("h")
    public String reason;
    /**
     * 对应的KEY是否在增量更新中
     */
    @SerializedName("p")
    public int updateFlag = -1;

    @Override
    public String toString() {
        return "ABItem{" +
                "key='" + key + '\'' +
                ", value=" + value +
                ", type=" + type +
                ", reason='" + reason + '\'' +
                ", updateFlag=" + updateFlag +
                '}';
    }
}
