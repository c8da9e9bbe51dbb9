/*
 * Carries a from version and a to version as two longs and passes both to every long-range
 * listener in the ListenerManager. Listeners are called directly, in list order, on the thread
 * that runs accept, and no task is posted. The parcel form is fromVersion then toVersion, and the
 * parcel constructor reads them back in that order.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.LongRangeListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.Iterator;

public class VersionRangeConsumer implements EventDispatcher.EventConsumer {
    public static final Creator<VersionRangeConsumer> CREATOR = new Creator<VersionRangeConsumer>() {
        @Override
        public VersionRangeConsumer createFromParcel(Parcel in) {
            return new VersionRangeConsumer(in);
        }

        @Override
        public VersionRangeConsumer[] newArray(int size) {
            return new VersionRangeConsumer[size];
        }
    };

    private long fromVersion;
    private long toVersion;

    public VersionRangeConsumer(long fromVersion, long toVersion) {
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
    }

    protected VersionRangeConsumer(Parcel in) {
        // The reading order must match writeToParcel, because swapping the two reads would swap
        // the ends of the range.
        this.fromVersion = in.readLong();
        this.toVersion = in.readLong();
    }

    public void dispatchChange(final ListenerManager config) {
        if (config == null) {
            return;
        }
        // Each listener gets the same pair of values; for a range from 3 to 7, every listener
        // receives 3 and 7.
        for (Iterator iterator = NullSafeOps.safeListIterator(config.getLongRangeListeners()); iterator.hasNext(); ) {
            LongRangeListener listener = (LongRangeListener) iterator.next();
            listener.onRangeChange(fromVersion, toVersion);
        }
    }

    @Override
    public void accept(ListenerManager o) {
        dispatchChange(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(fromVersion);
        dest.writeLong(toVersion);
    }

}
