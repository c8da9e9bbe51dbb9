/*
 * Holds one multicast message: a business type, a group id and a list of payload items. Gson names
 * map it to JSON, and Parcelable lets it pass through an Android Parcel. The Parcel constructor
 * reads in exactly the order writeToParcel writes: int, then string, then typed list. The item
 * list is rebuilt through TitanMulticastMsgItem.CREATOR.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TitanMulticastMsg implements Parcelable {
    @SerializedName("biz_type")
    int bizType;
    @SerializedName("group_id")
    String groupId;
    @SerializedName("payload_list")
    ArrayList<TitanMulticastMsgItem> msgList;

    public TitanMulticastMsg(int bizType, String groupId, ArrayList<TitanMulticastMsgItem> msgList) {
        this.bizType = bizType;
        this.groupId = groupId;
        this.msgList = msgList;
    }

    public TitanMulticastMsg(Parcel in) {
        bizType = in.readInt();
        groupId = in.readString();
        // createTypedArrayList returns null when writeTypedList was given a null list, so msgList
        // can be null after unparceling.
        msgList = in.createTypedArrayList(TitanMulticastMsgItem.CREATOR);
    }

    public int getBizType() {
        return bizType;
    }

    public String getGroupId() {
        return groupId;
    }

    public ArrayList<TitanMulticastMsgItem> getMsgList() {
        return msgList;
    }

    @Override
    public String toString() {
        return "TitanMulticastMsg{" +
                "bizType=" + bizType +
                ", groupId='" + groupId + '\'' +
                ", msgList=" + (msgList != null ? msgList.toString() : "null") +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bizType);
        dest.writeString(groupId);
        // Must stay in step with the Parcel constructor; a new field has to be written and read at
        // the same position in both.
        dest.writeTypedList(msgList);
    }

    public static final Creator<TitanMulticastMsg> CREATOR = new Creator<TitanMulticastMsg>() {
        @Override
        public TitanMulticastMsg createFromParcel(Parcel in) {
            return new TitanMulticastMsg(in);
        }

        @Override
        public TitanMulticastMsg[] newArray(int size) {
            return new TitanMulticastMsg[size];
        }
    };
}
