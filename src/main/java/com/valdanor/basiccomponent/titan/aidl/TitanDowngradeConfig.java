/*
 * Parcelable holder for a boolean flag and a map from strings to booleans, carried between
 * processes. writeToParcel writes the flag as one byte and then the map as a Serializable, and the
 * Parcel constructor, reached through CREATOR, reads them back in that order.
 */
package com.valdanor.basiccomponent.titan.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class TitanDowngradeConfig implements Parcelable {
    public boolean                         isSessionDowngrade;
    public HashMap<String, Boolean>        taskDowngradeConfig;

    public TitanDowngradeConfig() {
    }

    protected TitanDowngradeConfig(Parcel in) {
        // Any nonzero byte reads back as true, while writeToParcel only writes 1 or 0.
        isSessionDowngrade = in.readByte() != 0;
        // The cast relies on writeToParcel having put the HashMap field at this position.
        taskDowngradeConfig = (HashMap) in.readSerializable();
    }

    public static final Creator<TitanDowngradeConfig> CREATOR = new Creator<TitanDowngradeConfig>() {
        @Override
        public TitanDowngradeConfig createFromParcel(Parcel in) {
            return new TitanDowngradeConfig(in);
        }

        @Override
        public TitanDowngradeConfig[] newArray(int size) {
            return new TitanDowngradeConfig[size];
        }
    };


    @Override
    public String toString() {
        return "TitanDowngradeConfig{" +
                "isSessionDowngrade=" + isSessionDowngrade +
                ", taskDowngradeConfig=" + taskDowngradeConfig +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor: the byte flag first, then the map.
        dest.writeByte((byte) (isSessionDowngrade ? 1 : 0));
        dest.writeSerializable(taskDowngradeConfig);
    }
}
