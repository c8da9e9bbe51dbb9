/*
 * Carries a list of experiment keys and posts onExpKeyChange to every listener registered for each
 * key in the ListenerManager. Each pair's Boolean chooses the UI thread when true and the compute
 * pool otherwise. Publishing this consumer through EventDispatcher also triggers an AB data
 * refresh before the broadcast. The parcel form is a count followed by the keys in list order.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.util.Pair;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExpAbKeyChangeConsumer extends BaseConsumer implements EventDispatcher.EventConsumer {
    public static final Creator<ExpAbKeyChangeConsumer> CREATOR = new Creator<ExpAbKeyChangeConsumer>() {
        @Override
        public ExpAbKeyChangeConsumer createFromParcel(Parcel in) {
            return new ExpAbKeyChangeConsumer(in);
        }

        @Override
        public ExpAbKeyChangeConsumer[] newArray(int size) {
            return new ExpAbKeyChangeConsumer[size];
        }
    };

    private List<String> keys;

    protected ExpAbKeyChangeConsumer(Parcel in) {
        // Mirrors writeToParcel: a list of n keys is written as n and then n strings, so reading n
        // strings restores the list in the same order.
        int size = in.readInt();
        List<String> keys = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            keys.add(in.readString());
        }
        this.keys = keys;
    }

    public ExpAbKeyChangeConsumer(List<String> keys) {
        this.keys = keys;
    }

    public void dispatchChange(ListenerManager config) {
        if (config == null) {
            return;
        }
        // An empty list ends the dispatch with nothing posted.
        if (keys.isEmpty()) {
            return;
        }

        for (Iterator iterator = NullSafeOps.safeListIterator(this.keys); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            // A key with no registered listeners adds no tasks. With keys [x, y] and one listener
            // on each, two tasks are posted.
            for (Iterator listeners = NullSafeOps.safeListIterator(config.getExpKeyListeners(key)); listeners.hasNext(); ) {
                final Pair<Boolean, ExpKeyChangeListener> pair = (Pair<Boolean, ExpKeyChangeListener>) listeners.next();

                dispatch(UnboxGuard.unboxBoolean(pair.first), new Runnable() {
                    @Override
                    public void run() {
                        // The listener receives no key, so a listener registered on several keys
                        // runs once for each changed key it is registered on.
                        pair.second.onExpKeyChange();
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
