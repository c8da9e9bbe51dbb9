/*
 * Describes a package for passing through a Parcel: name, version name and code, patch version,
 * state, timestamp, signature, type, extra string pairs, and enabled and installed flags.
 * writeToParcel and the Parcel constructor handle these fields in one fixed order, which both
 * sides must keep. The nested StartCondition is a separate Parcelable holding a single mode int;
 * PkgInfo itself neither stores nor writes one.
 */
package com.valdanor.almighty.pkg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class PkgInfo implements Parcelable {
    public static class StartCondition implements Parcelable {
        /**
         * Is 2 for a default-constructed instance; an unparceled one takes whatever mode was
         * written.
         */
        private int mode = 2;

        public StartCondition() {
        }

        public StartCondition(Parcel in) {
            this.mode = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.mode);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<StartCondition> CREATOR = new Creator<StartCondition>() {
            @Override
            public StartCondition createFromParcel(Parcel source) {
                return new StartCondition(source);
            }

            @Override
            public StartCondition[] newArray(int size) {
                return new StartCondition[size];
            }
        };
    }

    private String packageName;
    private String versionName;
    private int versionCode;
    private int patchVersion;
    private int state;
    /**
     * Written with writeLong, so the read side must use readLong or every later field is misread.
     */
    private long timestamp;
    private String signature;
    private int type;
    private Map<String, String> extras;
    /**
     * Is true for a new instance; unparceling overwrites it with the stored byte.
     */
    private boolean enabled = true;
    private boolean installed;

    public PkgInfo() {
    }

    protected PkgInfo(Parcel in) {
        this.packageName = in.readString();
        this.versionName = in.readString();
        this.versionCode = in.readInt();
        this.patchVersion = in.readInt();
        this.state = in.readInt();
        this.timestamp = in.readLong();
        this.signature = in.readString();
        this.type = in.readInt();
        // Rebuilds the map that writeMap stored, loading its entries with this class's class
        // loader.
        this.extras = in.readHashMap(getClass().getClassLoader());
        this.enabled = in.readByte() != 0;
        this.installed = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeString(this.versionName);
        dest.writeInt(this.versionCode);
        dest.writeInt(this.patchVersion);
        dest.writeInt(this.state);
        dest.writeLong(this.timestamp);
        dest.writeString(this.signature);
        dest.writeInt(this.type);
        // Sits between type and enabled, matching the read order in the Parcel constructor.
        dest.writeMap(this.extras);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeByte((byte) (this.installed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PkgInfo> CREATOR = new Creator<PkgInfo>() {
        @Override
        public PkgInfo createFromParcel(Parcel source) {
            return new PkgInfo(source);
        }

        @Override
        public PkgInfo[] newArray(int size) {
            return new PkgInfo[size];
        }
    };
}
