/*
 * Sends a config update statistic to every non-null stat listener registered in a ListenerManager,
 * and can be written to and rebuilt from a Parcel. The stats map is set once, either by the caller
 * or rebuilt from a parcel. accept forwards the manager a dispatcher gives it to
 * dispatchStatChange, which reads two fixed entries of that map for each listener.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.StatChangeListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StatChangeEvent implements EventDispatcher.EventConsumer {

    private final Map<String, String> stats;

    public StatChangeEvent(Map<String, String> stats) {
        this.stats = stats;
    }

    /**
     * Each listener gets the values under "key_check_update" and "key_update_result", in that
     * order. Both are looked up through safeMapGet again for every listener.
     */
    public void dispatchStatChange(ListenerManager listenerManager) {
        Iterator iterator = NullSafeOps.safeListIterator(listenerManager.getStatListeners());
        while (iterator.hasNext()) {
            StatChangeListener listener = (StatChangeListener) iterator.next();
            if (listener != null) {
                listener.onConfigStatChange(
                        NullSafeOps.safeMapGet(stats, "key_check_update"),
                        NullSafeOps.safeMapGet(stats, "key_update_result")
                );
            }
        }
    }

    @Override
    public void accept(ListenerManager pick) {
        dispatchStatChange(pick);
    }


    /**
     * Expects the layout writeToParcel produces: a count, then that many key and value string
     * pairs. The count also sets the HashMap's initial capacity.
     */
    protected StatChangeEvent(Parcel in) {
        final int size = in.readInt();
        final Map<String, String> readMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            NullSafeOps.safeMapPut(readMap, in.readString(), in.readString());
        }
        stats = readMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A map with two entries is written as 2, key1, value1, key2, value2, and the constructor
        // reads it back in that order.
        dest.writeInt(NullSafeOps.safeMapSize(stats));
        for (Map.Entry<String, String> entry : stats.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Parcelable.Creator<StatChangeEvent> CREATOR = new Parcelable.Creator<StatChangeEvent>() {
        @Override
        public StatChangeEvent createFromParcel(Parcel in) {
            return new StatChangeEvent(in);
        }

        @Override
        public StatChangeEvent[] newArray(int size) {
            return new StatChangeEvent[size];
        }
    };
}
