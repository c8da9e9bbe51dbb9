/*
 * Holds four integer settings and carries them across an Android Parcel. writeToParcel writes
 * fgTime, bgTime, failCount and banInterval as ints in that order, and the Parcel constructor,
 * reached through CREATOR, reads them back in the same order.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

public class StBannerConfig implements Parcelable {
    public int fgTime;
    public int bgTime ;
    public int failCount;
    public int banInterval;

    public StBannerConfig(int fgTime, int bgTime, int failCount, int banInterval) {
        this.fgTime = fgTime;
        this.bgTime = bgTime;
        this.failCount = failCount;
        this.banInterval = banInterval;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. All four are ints, so
     * swapping two reads would silently swap their values instead of failing.
     */
    protected StBannerConfig(Parcel in) {
        fgTime = in.readInt();
        bgTime = in.readInt();
        failCount = in.readInt();
        banInterval = in.readInt();
    }

    public static final Creator<StBannerConfig> CREATOR = new Creator<StBannerConfig>() {
        @Override
        public StBannerConfig createFromParcel(Parcel in) {
            return new StBannerConfig(in);
        }

        @Override
        public StBannerConfig[] newArray(int size) {
            return new StBannerConfig[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fgTime);
        dest.writeInt(bgTime);
        dest.writeInt(failCount);
        dest.writeInt(banInterval);
    }

    @Override
    public String toString() {
        return "StBannerConfig{" +
                "fgTime=" + fgTime +
                ", bgTime=" + bgTime +
                ", failCount=" + failCount +
                ", banInterval=" + banInterval +
                '}';
    }
}
