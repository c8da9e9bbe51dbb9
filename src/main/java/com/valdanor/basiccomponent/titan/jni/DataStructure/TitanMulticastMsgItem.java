/*
 * A single multicast payload string with its offset, mapped to JSON through Gson names and carried
 * in a Parcel as a string followed by a long.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TitanMulticastMsgItem implements Parcelable {
    @SerializedName("payload")
    String payload;
    @SerializedName("offset")
    long offset;

    /**
     * Protected, so code outside the package and subclasses reaches it through CREATOR. It reads
     * payload then offset, the same order writeToParcel uses.
     */
    protected TitanMulticastMsgItem(Parcel in) {
        payload = in.readString();
        offset = in.readLong();
    }

    public TitanMulticastMsgItem(String payload, long offset) {
        this.payload = payload;
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * The only mutator: payload can be replaced after construction while offset stays fixed.
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "TitanMulticastMsgItem{" +
                "payload='" + payload + '\'' +
                ", offset=" + offset +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(payload);
        dest.writeLong(offset);
    }

    public static final Creator<TitanMulticastMsgItem> CREATOR = new Creator<TitanMulticastMsgItem>() {
        @Override
        public TitanMulticastMsgItem createFromParcel(Parcel in) {
            return new TitanMulticastMsgItem(in);
        }

        @Override
        public TitanMulticastMsgItem[] newArray(int size) {
            return new TitanMulticastMsgItem[size];
        }
    };
}
