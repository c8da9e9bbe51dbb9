/*
 * Carries an AB version change from curVersion to newVersion as an EventDispatcher event that can
 * be flattened into an Android Parcel and rebuilt. In accept, it reports both numbers to each AB
 * version listener held by a ListenerManager. Listeners run directly on the thread calling accept,
 * in iteration order.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.AbVersionListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.Iterator;

public class AbVersionConsumer implements EventDispatcher.EventConsumer {

    private long curVersion;
    private long newVersion;

    public AbVersionConsumer(long curVersion, long newVersion) {
        this.curVersion = curVersion;
        this.newVersion = newVersion;
    }

    /**
     * Reads the two longs in the same order writeToParcel writes them, curVersion first; swapping
     * either side would exchange the old and new versions.
     */
    protected AbVersionConsumer(Parcel in) {
        curVersion = in.readLong();
        newVersion = in.readLong();
    }

    public static final Parcelable.Creator<AbVersionConsumer> CREATOR = new Parcelable.Creator<AbVersionConsumer>() {
        @Override
        public AbVersionConsumer createFromParcel(Parcel in) {
            return new AbVersionConsumer(in);
        }

        @Override
        public AbVersionConsumer[] newArray(int size) {
            return new AbVersionConsumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(curVersion);
        dest.writeLong(newVersion);
    }

    @Override
    public void accept(ListenerManager listenerManager) {
        // A null manager means there is nothing to notify, so accept returns without calling
        // anyone.
        if (listenerManager == null) {
            return;
        }
        Iterator iterator = SafeCalls.iterator(listenerManager.getAbVersionListeners());
        while (iterator.hasNext()) {
            ((AbVersionListener) iterator.next()).onAbVersionChange(curVersion, newVersion);
        }
    }
}
