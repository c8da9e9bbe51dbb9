/*
 * Carries a list of changed keys and, for each key, posts every simple callback registered for it
 * in the ListenerManager. Each registration is a pair whose Boolean chooses the UI thread when
 * true and the compute pool otherwise. The key list is written as a count followed by the strings
 * and is read back in the same order, so a consumer rebuilt from a parcel notifies the same keys.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.util.Pair;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.SimpleCallback;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ABKeyChangeConsumer extends BaseConsumer implements EventDispatcher.EventConsumer {
    public static final Creator<ABKeyChangeConsumer> CREATOR = new Creator<ABKeyChangeConsumer>() {
        @Override
        public ABKeyChangeConsumer createFromParcel(Parcel in) {
            return new ABKeyChangeConsumer(in);
        }

        @Override
        public ABKeyChangeConsumer[] newArray(int size) {
            return new ABKeyChangeConsumer[size];
        }
    };

    private List<String> keys;

    protected ABKeyChangeConsumer(Parcel in) {
        // Reads exactly the count written by writeToParcel, then that many strings. A count of
        // zero yields an empty list, which dispatchChange treats as nothing to do.
        int size = in.readInt();
        List<String> keys = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            keys.add(in.readString());
        }
        this.keys = keys;
    }

    public ABKeyChangeConsumer(List<String> keys) {
        this.keys = keys;
    }

    public void dispatchChange(ListenerManager config) {
        if (config == null) {
            return;
        }
        // An empty key list returns here. For keys [a, b] with two callbacks on a and none on b,
        // exactly two tasks are posted.
        if (keys.isEmpty()) {
            return;
        }

        for (Iterator keyIterator = NullSafeOps.safeListIterator(keys); keyIterator.hasNext(); ) {
            final String key = (String) keyIterator.next();
            for (Iterator listeners = NullSafeOps.safeListIterator(config.getSimpleCallbackListeners(key)); listeners.hasNext(); ) {
                final Pair<Boolean, SimpleCallback> pair = (Pair<Boolean, SimpleCallback>) listeners.next();

                // The flag in pair.first selects the UI or compute thread. The callback in
                // pair.second runs later on that thread, not during this loop.
                dispatch(UnboxGuard.unboxBoolean(pair.first), new Runnable() {
                    @Override
                    public void run() {
                        pair.second.execute();
                    }
                }, "");
            }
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
        dest.writeInt(NullSafeOps.safeListSize(keys));
        for (Iterator iterator = NullSafeOps.safeListIterator(keys); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            dest.writeString(key);
        }
    }

}
