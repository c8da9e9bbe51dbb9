/*
 * Holds two integer intervals and carries them across an Android Parcel, writing fgInterval and
 * then bgInterval and reading them back in that order.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

public class StHeartbeatConfig implements Parcelable {
    /**
     * These fields are package-private, so code outside this package can set them only through the
     * constructors and can see them only through toString or the Parcel.
     */
    int fgInterval;
    int bgInterval;

    public StHeartbeatConfig(int fgInterval, int bgInterval) {
        this.fgInterval = fgInterval;
        this.bgInterval = bgInterval;
    }

    /**
     * The read order must match writeToParcel.
     */
    protected StHeartbeatConfig(Parcel in) {
        fgInterval = in.readInt();
        bgInterval = in.readInt();
    }

    public static final Creator<StHeartbeatConfig> CREATOR = new Creator<StHeartbeatConfig>() {
        @Override
        public StHeartbeatConfig createFromParcel(Parcel in) {
            return new StHeartbeatConfig(in);
        }

        @Override
        public StHeartbeatConfig[] newArray(int size) {
            return new StHeartbeatConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fgInterval);
        dest.writeInt(bgInterval);
    }

    @Override
    public String toString() {
        return "StHeartbeatConfig{" +
                "fgInterval=" + fgInterval +
                ", bgInterval=" + bgInterval +
                '}';
    }
}
