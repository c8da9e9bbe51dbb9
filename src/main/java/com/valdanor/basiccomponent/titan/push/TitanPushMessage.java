/*
 * Mutable text push message that can be passed as a Parcelable, for example inside a Bundle or an
 * Intent. writeToParcel and the Parcel constructor must handle the same four fields in the same
 * order: bizType, subBizType, msgId, msgBody.
 */
package com.valdanor.basiccomponent.titan.push;

import android.os.Parcel;
import android.os.Parcelable;

public class TitanPushMessage implements Parcelable {
    public int    bizType;
    public int    subBizType;
    public String msgId;
    public String msgBody;

    /**
     * Leaves bizType and subBizType at 0 and both strings null until the fields are assigned.
     */
    public TitanPushMessage() {

    }

    public TitanPushMessage(int bizType, int subBizType, String msgId, String msgBody) {
        this.bizType = bizType;
        this.subBizType = subBizType;
        this.msgId = msgId;
        this.msgBody = msgBody;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; reordering either side would
     * assign values to the wrong fields.
     */
    protected TitanPushMessage(Parcel in) {
        bizType = in.readInt();
        subBizType = in.readInt();
        msgId = in.readString();
        msgBody = in.readString();
    }

    public static final Creator<TitanPushMessage> CREATOR = new Creator<TitanPushMessage>() {
        @Override
        public TitanPushMessage createFromParcel(Parcel in) {
            return new TitanPushMessage(in);
        }

        @Override
        public TitanPushMessage[] newArray(int size) {
            return new TitanPushMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Unlike TitanPushBinaryMessage, the output includes the body, so dispatcher log lines print
     * the full message text.
     */
    @Override
    public String toString() {
        return "TitanPushMessage{" +
                "bizType=" + bizType +
                ", subBizType=" + subBizType +
                ", msgId='" + msgId + '\'' +
                ", msgBody='" + msgBody + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bizType);
        dest.writeInt(subBizType);
        dest.writeString(msgId);
        dest.writeString(msgBody);
    }
}
