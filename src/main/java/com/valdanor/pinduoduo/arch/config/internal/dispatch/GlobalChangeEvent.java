/*
 * Carries a config error, made of a key and an integer type, to every non-null global listener a
 * ListenerManager holds, and can be written to and rebuilt from a Parcel. A dispatcher hands a
 * ListenerManager to accept, which forwards it to notifyListeners. The parcel constructor and
 * writeToParcel must keep the same field order: key, then type.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.Iterator;

public class GlobalChangeEvent implements EventDispatcher.EventConsumer{
    private String key;
    private int type;

    public GlobalChangeEvent(String key, int type) {
        this.key = key;
        this.type = type;
    }

    /**
     * Returns at once when the manager or its global listener list is null. Otherwise it calls
     * onConfigError on each listener, passing type before key.
     */
    public void notifyListeners(ListenerManager listenerManager) {
        if (listenerManager == null || listenerManager.getGlobalListeners() == null) {
            return;
        }
        Iterator iterator = NullSafeOps.safeListIterator(listenerManager.getGlobalListeners());
        while (iterator.hasNext()) {
            GlobalListener globalListener = (GlobalListener) iterator.next();
            // Null entries in the listener list are skipped instead of being called.
            if (globalListener == null) {
                continue;
            }
            globalListener.onConfigError(type, key);
        }
    }

    @Override
    public void accept(ListenerManager pick) {
        notifyListeners(pick);
    }


    /**
     * Reads the fields in the order writeToParcel wrote them. Swapping the reads would read the
     * string where the int was written.
     */
    protected GlobalChangeEvent(Parcel in) {
        key = in.readString();
        type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<GlobalChangeEvent> CREATOR = new Parcelable.Creator<GlobalChangeEvent>() {
        @Override
        public GlobalChangeEvent createFromParcel(Parcel in) {
            return new GlobalChangeEvent(in);
        }

        @Override
        public GlobalChangeEvent[] newArray(int size) {
            return new GlobalChangeEvent[size];
        }
    };
}
