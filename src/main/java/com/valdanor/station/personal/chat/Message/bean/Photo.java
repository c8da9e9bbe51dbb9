/*
 * Parcelable image record identified by msgId or, when that is empty, by a numeric id.
 * writeToParcel and the Parcel constructor move the same ten fields in the same order. step and
 * downloading are not parceled, so they come back as 0 and false after a round trip.
 */
package com.valdanor.station.personal.chat.Message.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class Photo implements Parcelable {

    protected int type;
    protected String msgId;
    protected String uri;
    protected String thumbData;
    protected int step;
    protected boolean downloading;
    protected ImageSize size;
    protected long offset = 0;
    protected int flags;

    protected int version = 1;

    private long id;
    protected long timestamp;

    public Photo() {
    }

    /**
     * Reads must mirror writeToParcel field for field; moving, adding or dropping one read without
     * the matching write misaligns every later read.
     */
    protected Photo(Parcel in) {
        type = in.readInt();
        msgId = in.readString();
        uri = in.readString();
        id = in.readLong();
        size = (ImageSize)in.readSerializable();
        thumbData = in.readString();
        timestamp = in.readLong();
        flags = in.readInt();
        offset = in.readLong();
        version = in.readInt();
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Photo photo = (Photo) o;

        // When both msgIds are empty (null or ""), the numeric id decides, so two photos with no
        // msgId and id 5 are equal. Otherwise msgId alone decides, so a photo with msgId "a" never
        // equals one without a msgId.
        if (TextUtils.isEmpty(msgId) && TextUtils.isEmpty(photo.msgId)) {
            return id == photo.id;
        } else {
            return TextUtils.equals(msgId, photo.msgId);
        }
    }

    @Override
    public int hashCode() {
        // Only msgId feeds the hash and id plays no part; a null msgId hashes to 0.
        return msgId != null ? NullSafeOps.safeStringHashCode(msgId) : 0;
    }

    @Override
    public String toString() {
        return "Photo{" +
                "type=" + type +
                ", size=" + size +
                ", msgId='" + msgId + '\'' +
                ", uri='" + uri + '\'' +
                ", thumb_data='" + thumbData + '\'' +
                ", id=" + id +
                ", step=" + step +
                ", downloading=" + downloading +
                ", ts=" + timestamp +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(msgId);
        dest.writeString(uri);
        dest.writeLong(id);
        dest.writeSerializable(size);
        dest.writeString(thumbData);
        dest.writeLong(timestamp);
        // this.flags is the field; the flags parameter is the Parcelable write-flags argument and
        // is not stored.
        dest.writeInt(this.flags);
        dest.writeLong(offset);
        dest.writeInt(version);
    }
}
