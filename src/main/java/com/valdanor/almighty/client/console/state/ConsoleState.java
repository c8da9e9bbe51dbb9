/*
 * Five boolean flags that are written to an Android Parcel and read back from it, one byte per
 * flag. Only enabled has a getter, and AlmightyConsole checks it in init.
 */
package com.valdanor.almighty.client.console.state;

import android.os.Parcel;

import cc.dorteza.ipcinvoker.extension.f;

public class ConsoleState implements f {
    private boolean firstFlag;
    private boolean traceEnabled;
    private boolean thirdFlag;
    private boolean enabled;
    private boolean fifthFlag;

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void readFromParcel(Parcel source) {
        // Reads in the same order writeToParcel writes, and any non-zero byte counts as true.
        // Reordering either method would shift every later flag.
        firstFlag = source.readByte() != 0;
        traceEnabled = source.readByte() != 0;
        thirdFlag = source.readByte() != 0;
        enabled = source.readByte() != 0;
        fifthFlag = source.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest) {
        // Writes 1 or 0 for each flag, five bytes in all, in the fixed order readFromParcel
        // expects.
        dest.writeByte((byte) (firstFlag ? 1 : 0));
        dest.writeByte((byte) (traceEnabled ? 1 : 0));
        dest.writeByte((byte) (thirdFlag ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (fifthFlag ? 1 : 0));
    }
}
