/*
 * Parcelable pair of integers, state and version, written and read in that order.
 */
package com.valdanor.almighty.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PluginState implements Parcelable {
    /**
     * Creator that rebuilds instances through the Parcel constructor; newArray returns null-filled
     * arrays.
     */
    public static final Parcelable.Creator<PluginState> CREATOR = new Parcelable.Creator<PluginState>() {

        @Override
        public PluginState createFromParcel(Parcel parcel) {
            return readState(parcel);
        }

        @Override
        public PluginState[] newArray(int size) {
            return newStateArray(size);
        }

        public PluginState readState(Parcel parcel) {
            return new PluginState(parcel);
        }

        public PluginState[] newStateArray(int size) {
            return new PluginState[size];
        }
    };
    private int state;
    private int version;

    /**
     * Defaults both state and version to zero.
     */
    public PluginState() {
        this(0, 0);
    }

    public PluginState(int state, int version) {
        this.state = state;
        this.version = version;
    }

    /**
     * Must read state before version to match writeToParcel; swapping one side would silently
     * exchange the two values.
     */
    protected PluginState(Parcel parcel) {
        this.state = parcel.readInt();
        this.version = parcel.readInt();
    }

    /**
     * Zero, because nothing special such as a file descriptor is written.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.state);
        parcel.writeInt(this.version);
    }

    public String toString() {
        return "PluginState{state=" + this.state + ", version=" + this.version + '}';
    }
}
