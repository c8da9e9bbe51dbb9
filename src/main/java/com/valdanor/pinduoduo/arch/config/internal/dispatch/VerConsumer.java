/*
 * Carries a version string and an int type as a Parcel-capable EventDispatcher event. In accept,
 * it calls onVerChanged(type, ver) on each non-null global listener of a ListenerManager. These
 * calls run directly on the thread calling accept, unlike ConfigConsumer, which schedules its
 * global callbacks as IO tasks.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.Iterator;

public class VerConsumer implements EventDispatcher.EventConsumer {

    private String ver;
    private int type;

    public VerConsumer(String ver, int type) {
        this.ver = ver;
        this.type = type;
    }

    /**
     * Reads ver then type, the order writeToParcel writes them; the string and the int must stay
     * in this order for the data to line up.
     */
    protected VerConsumer(Parcel in) {
        ver = in.readString();
        type = in.readInt();
    }

    public static final Parcelable.Creator<VerConsumer> CREATOR = new Parcelable.Creator<VerConsumer>() {
        @Override
        public VerConsumer createFromParcel(Parcel in) {
            return new VerConsumer(in);
        }

        @Override
        public VerConsumer[] newArray(int size) {
            return new VerConsumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ver);
        dest.writeInt(type);
    }

    @Override
    public void accept(ListenerManager listenerManager) {
        // Returns when there is no manager or no global-listener collection, so either absence is
        // a no-op.
        if (listenerManager == null || listenerManager.getGlobalListeners() == null) {
            return;
        }
        Iterator iterator = SafeCalls.iterator(listenerManager.getGlobalListeners());
        while (iterator.hasNext()) {
            GlobalListener gl = (GlobalListener) iterator.next();
            if (gl == null) {
                continue;
            }
            gl.onVerChanged(type, ver);
        }
    }
}
