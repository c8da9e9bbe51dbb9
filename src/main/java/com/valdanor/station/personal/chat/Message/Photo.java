/*
 * Photo holds the state of one image chat message and passes it between Android components as a
 * Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * so a field added to one must be added to the other at the same position. Equality and hashing
 * are keyed on msgId, with localId as a fallback.
 */
package com.valdanor.station.personal.chat.Message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.personal.chat.Message.bean.ImageSize;

public class Photo implements Parcelable {
    protected int        type;
    protected ImageSize  size;
    protected String     msgId;
    protected String     uri;
    protected String     thumbData;
    protected long       timestamp;
    protected int        step;
    //下载状态
    protected boolean    downloading;
    //上传状态
    protected int uploadState;
    protected long updateTime = 0;
    protected int sendStatus = 1;
    private long   localId;

    public Photo() {
    }

    /**
     * CREATOR is the entry point Android uses to rebuild a Photo from a Parcel, so it must stay
     * public static and be named CREATOR.
     */
    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    /**
     * The step and downloading fields are never parceled, so a rebuilt Photo always has step 0 and
     * downloading false.
     */
    protected Photo(Parcel in) {
        this.type = in.readInt();
        this.msgId = in.readString();
        this.uri = in.readString();
        this.localId = in.readLong();
        this.size = (ImageSize) in.readSerializable();
        this.thumbData = in.readString();
        this.timestamp = in.readLong();
        this.uploadState = in.readInt();
        this.updateTime = in.readLong();
        this.sendStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.msgId);
        dest.writeString(this.uri);
        dest.writeLong(this.localId);
        dest.writeSerializable(this.size);
        dest.writeString(this.thumbData);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.uploadState);
        dest.writeLong(this.updateTime);
        dest.writeInt(this.sendStatus);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Photo r = (Photo) o;

        // When both msgIds are null or empty, localId decides equality. If only one is empty,
        // TextUtils.equals returns false, so a message without a msgId never matches one that has
        // a msgId.
        if (TextUtils.isEmpty(msgId) && TextUtils.isEmpty(r.msgId)) {
            return localId == r.localId;
        }

        return TextUtils.equals(msgId, r.msgId);
    }

    @Override
    public int hashCode() {
        // The hash uses only msgId, and a null msgId hashes to 0.
        return msgId != null ? SafeCalls.hashCode(msgId) : 0;
    }

    @Override
    public String toString() {
        return "Photo{" +
                "type=" + type +
                ", size=" + size +
                ", msgId='" + msgId + '\'' +
                ", uri='" + uri + '\'' +
                ", thumb_data='" + thumbData + '\'' +
                ", id=" + localId +
                ", step=" + step +
                ", downloading=" + downloading +
                ", ts=" + timestamp +
                '}';
    }
}
