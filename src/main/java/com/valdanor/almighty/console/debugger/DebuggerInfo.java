/*
 * Carries six debugging flags through a Parcel, writing each as one byte: 1 for true, 0 for false.
 * writeToParcel and the Parcel constructor handle the fields in the same fixed order, because
 * Parcel data holds no field names. CREATOR is the hook Android uses to rebuild the object on the
 * receiving side. Only the native and Java flags have getters.
 */
package com.valdanor.almighty.console.debugger;

import android.os.Parcel;
import android.os.Parcelable;

public class DebuggerInfo implements Parcelable {
    private boolean debugEnabled;
    private boolean waitForDebugger;
    private boolean profileEnabled;
    private boolean nativeDebug;
    private boolean traceEnabled;
    private boolean javaDebug;

    public boolean getNativeDebug() {
        return nativeDebug;
    }

    public boolean getJavaDebug() {
        return javaDebug;
    }

    /**
     * Leaves every flag false.
     */
    public DebuggerInfo() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.debugEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.waitForDebugger ? (byte) 1 : (byte) 0);
        dest.writeByte(this.profileEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.nativeDebug ? (byte) 1 : (byte) 0);
        dest.writeByte(this.traceEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.javaDebug ? (byte) 1 : (byte) 0);
    }

    /**
     * Any nonzero byte reads as true. The read order mirrors writeToParcel exactly, so reordering
     * one side without the other shifts every later flag onto the wrong field.
     */
    protected DebuggerInfo(Parcel in) {
        this.debugEnabled = in.readByte() != 0;
        this.waitForDebugger = in.readByte() != 0;
        this.profileEnabled = in.readByte() != 0;
        this.nativeDebug = in.readByte() != 0;
        this.traceEnabled = in.readByte() != 0;
        this.javaDebug = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DebuggerInfo> CREATOR = new Creator<DebuggerInfo>() {
        @Override
        public DebuggerInfo createFromParcel(Parcel source) {
            return new DebuggerInfo(source);
        }

        @Override
        public DebuggerInfo[] newArray(int size) {
            return new DebuggerInfo[size];
        }
    };
}
