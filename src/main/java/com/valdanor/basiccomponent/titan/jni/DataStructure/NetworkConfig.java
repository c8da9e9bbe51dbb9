/*
 * Wraps an array of HostNetConfig so the whole set crosses a Parcel as one object.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkConfig implements Parcelable {
    /**
     * May be null, since both writeTypedArray and createTypedArray accept a null array.
     */
    public HostNetConfig[] hostNetConfigs;

    public NetworkConfig(HostNetConfig[] hostNetConfigs) {
        this.hostNetConfigs = hostNetConfigs;
    }

    protected NetworkConfig(Parcel in) {
        // Rebuilds each element through HostNetConfig.CREATOR; a null array written by
        // writeTypedArray comes back as null rather than empty.
        hostNetConfigs = in.createTypedArray(HostNetConfig.CREATOR);
    }

    public static final Creator<NetworkConfig> CREATOR = new Creator<NetworkConfig>() {
        @Override
        public NetworkConfig createFromParcel(Parcel in) {
            return new NetworkConfig(in);
        }

        @Override
        public NetworkConfig[] newArray(int size) {
            return new NetworkConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the array with writeTypedArray, which the reader must read back the same
        // way.
        dest.writeTypedArray(hostNetConfigs, flags);
    }
}
