/*
 * Parcelable record of a plugin event: a plugin id, whether the plugin is being created or
 * destroyed, and a hot-update flag. The action travels as its int code and is turned back into an
 * enum by fromCode. The id, action and flag are written and read in the same order.
 */
package com.valdanor.almighty.container;

import android.os.Parcel;
import android.os.Parcelable;

public class PluginStatus implements Parcelable {
    public enum PluginAction {
        CREATE(0),
        DESTROY(1);
        public final int code;

        PluginAction(int code) {
            this.code = code;
        }

        /**
         * Maps 0 to CREATE and every other value to DESTROY, so an unknown code such as 5 reads
         * back as DESTROY.
         */
        public static PluginAction fromCode(int value) {
            switch (value) {
                case 0:
                    return CREATE;
                default:
                    return DESTROY;
            }
        }
    }

    private String pluginId;
    private PluginAction action;
    private boolean hotUpdate;

    protected PluginStatus(Parcel in) {
        this.pluginId = in.readString();
        this.action = PluginAction.fromCode(in.readInt());
        this.hotUpdate = in.readByte() != 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pluginId);
        // action must be non-null here, since its code field is read directly.
        dest.writeInt(action.code);
        // The flag is stored as one byte, and the constructor treats any nonzero byte as true.
        dest.writeByte((byte) (hotUpdate ? 1 : 0));
    }

    @Override
    public String toString() {
        return "PluginStatus{" +
                "id='" + pluginId + '\'' +
                ", action=" + action +
                ", hotUpdate=" + hotUpdate +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PluginStatus> CREATOR = new Creator<PluginStatus>() {
        @Override
        public PluginStatus createFromParcel(Parcel source) {
            return new PluginStatus(source);
        }

        @Override
        public PluginStatus[] newArray(int size) {
            return new PluginStatus[size];
        }
    };
}
