/*
 * Turns a raw push payload into a message object and carries it between Android components as a
 * Parcelable. The static parse method reads the JSON fields, Base64-decodes the "content" string,
 * passes the bytes through GzipUtils.decompress and fills a new instance through its setters. The
 * Parcel constructor and writeToParcel must keep the same field order, and equals and hashCode
 * compare the same four fields.
 */
package com.valdanor.basiccomponent.titan.inbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.GzipUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message is parsed from JSON with the keys "type", optional "sub_type", "offset"
 * and "content", where content is Base64 encoded compressed data.
 */
public class InboxMessage implements Parcelable {
    private static final String TAG = "InboxMessage";

    private int type;
    /**
     * Stays -1 after parse when the JSON has no "sub_type" key.
     */
    private int subType;
    private long offset;
    private String content;

    public InboxMessage() {
    }

    /**
     * Reads in the exact order writeToParcel writes: int type, int subType, long offset, then
     * content.
     */
    protected InboxMessage(Parcel in) {
        type = in.readInt();
        subType = in.readInt();
        offset = in.readLong();
        content = in.readString();
    }

    public static final Creator<InboxMessage> CREATOR = new Creator<InboxMessage>() {
        @Override
        public InboxMessage createFromParcel(Parcel in) {
            return new InboxMessage(in);
        }

        @Override
        public InboxMessage[] newArray(int size) {
            return new InboxMessage[size];
        }
    };

    /**
     * Returns null for null data, for JSON that lacks any of "type", "offset" or "content" or
     * cannot be parsed, and for content that GzipUtils.decompress returns null for.
     */
    public static InboxMessage parse(byte[] data) {
        if (data == null) return null;

        // The bytes are decoded with the platform default charset.
        String json = new String(data);
        int type, subType = -1;
        long offset;
        String content;
        try {
            JSONObject message = new JSONObject(json);
            type = message.getInt("type");
            if (message.has("sub_type")) subType = message.getInt("sub_type");
            offset = message.getLong("offset");
            content = message.getString("content");
        } catch (JSONException e) {
            Logger.e(TAG, "JSONException e:%s, msg:%s", e.toString(), json);
            return null;
        }

        // Content is Base64-decoded with Base64.DEFAULT, then the decoded bytes go to
        // GzipUtils.decompress.
        byte[] binary = GzipUtils.decompress(Base64.decode(content, Base64.DEFAULT));
        if (binary == null) {
            Logger.w(TAG, "unzip error, content:%s", content);
            return null;
        }

        InboxMessage inboxMessage = new InboxMessage();
        inboxMessage.setType(type);
        inboxMessage.setSubType(subType);
        inboxMessage.setOffset(offset);
        // The decompressed bytes also become a String with the platform default charset.
        inboxMessage.setContent(new String(binary));
        return inboxMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InboxMessage that = (InboxMessage) o;

        if (type != that.type) return false;
        if (subType != that.subType) return false;
        if (offset != that.offset) return false;
        // A null content equals only a null content; otherwise the strings are compared through
        // NullSafeOps.
        return content != null ? NullSafeOps.safeStringEquals(content, that.content) : that.content == null;
    }

    public String getContent() {
        return content;
    }

    public long getOffset() {
        return offset;
    }

    public int getSubType() {
        return subType;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Example: type 1, subType -1, offset 5, content null gives 1, then 31*1-1=30, then
        // 31*30+5=935, then 31*935+0=28985.
        int result = type;
        result = 31 * result + subType;
        // Folds the 64-bit offset into an int by XOR of its high and low halves, e.g. 0x100000002
        // becomes 1^2=3.
        result = 31 * result + (int) (offset ^ (offset >>> 32));
        result = 31 * result + (content != null ? NullSafeOps.safeStringHashCode(content) : 0);
        return result;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "InboxMessage{" +
                "type=" + type +
                ", subType=" + subType +
                ", offset=" + offset +
                ", content='" + content + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(subType);
        dest.writeLong(offset);
        dest.writeString(content);
    }
}
