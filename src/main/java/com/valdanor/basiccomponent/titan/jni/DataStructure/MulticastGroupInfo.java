/*
 * Membership in one multicast group, given by biz type and group id, with a sync flag; it can be
 * written to and rebuilt from a Parcel.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class MulticastGroupInfo implements Parcelable {
    public int bizType = -1;
    public String groupId;
    public boolean needSync;

    public MulticastGroupInfo(int bizType, String groupId, boolean needSync) {
        this.bizType = bizType;
        this.groupId = groupId;
        this.needSync = needSync;
    }

    protected MulticastGroupInfo(Parcel in) {
        this.bizType = in.readInt();
        this.groupId = in.readString();
        // needSync travels as an int, not a byte: only 1 reads back as true, matching the 1 or 0
        // that writeToParcel writes.
        this.needSync = in.readInt() == 1;
    }

    public static final Creator<MulticastGroupInfo> CREATOR = new Creator<MulticastGroupInfo>() {
        @Override
        public MulticastGroupInfo createFromParcel(Parcel in) {
            return new MulticastGroupInfo(in);
        }

        @Override
        public MulticastGroupInfo[] newArray(int size) {
            return new MulticastGroupInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a getClass check, so a subclass instance can compare equal
        // to this one.
        if (!(o instanceof MulticastGroupInfo)) return false;

        MulticastGroupInfo that = (MulticastGroupInfo) o;

        if (bizType != that.bizType) return false;
        if (needSync != that.needSync) return false;
        return groupId != null ? NullSafeOps.safeStringEquals(groupId, that.groupId) : that.groupId == null;
    }

    @Override
    public int hashCode() {
        // Combines bizType, the groupId hash and needSync with multiplier 31. Example: bizType 3,
        // groupId null, needSync true gives 3, then 93, then 2884.
        int result = bizType;
        result = 31 * result + (groupId != null ? NullSafeOps.safeStringHashCode(groupId) : 0);
        result = 31 * result + (needSync ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MulticastGroupInfo{" +
                "bizType=" + bizType +
                ", groupId='" + groupId + '\'' +
                ", needSync=" + needSync +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes bizType, then groupId, then needSync; the Parcel constructor reads them back in
        // this order.
        dest.writeInt(this.bizType);
        dest.writeString(groupId);
        dest.writeInt(this.needSync ? 1 : 0);
    }
}
