/*
 * Carries a string map of config update statistics as a Parcel-capable EventDispatcher event. In
 * accept, it hands the map's check-update and update-result entries to each non-null
 * ConfigStatListener from a ListenerManager. These calls run directly on the thread calling
 * accept.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.ConfigStatListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConfigStatConsumer implements EventDispatcher.EventConsumer {
    /**
     * Map keys that accept reads; a producer must store its results under these exact strings for
     * listeners to receive them.
     */
    public static final String KEY_UPDATE_RESULT = "key_update_result";
    public static final String KEY_CHECK_UPDATE = "key_check_update";

    private final Map<String, String> dataMap;

    public ConfigStatConsumer(Map<String, String> dataMap) {
        this.dataMap = dataMap;
    }

    /**
     * Reads a count, then key/value pairs with each key immediately followed by its value,
     * matching writeToParcel; for example, one entry arrives as 1, key_check_update, its value.
     */
    protected ConfigStatConsumer(Parcel in) {
        final int size = in.readInt();
        final Map<String, String> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            SafeCalls.put(map, in.readString(), in.readString());
        }
        this.dataMap = map;
    }

    public static final Parcelable.Creator<ConfigStatConsumer> CREATOR = new Parcelable.Creator<ConfigStatConsumer>() {
        @Override
        public ConfigStatConsumer createFromParcel(Parcel in) {
            return new ConfigStatConsumer(in);
        }

        @Override
        public ConfigStatConsumer[] newArray(int size) {
            return new ConfigStatConsumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes from SafeCalls.size, but entrySet() is then called directly,
        // so a null dataMap still fails here.
        dest.writeInt(SafeCalls.size(dataMap));
        final Set<Map.Entry<String, String>> entries = dataMap.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public void accept(ListenerManager listenerManager) {
        // Every listener gets the same two values, looked up again from this event's map on each
        // call.
        Iterator iterator = SafeCalls.iterator(listenerManager.getConfigStatListeners());
        while (iterator.hasNext()) {
            ConfigStatListener listener = (ConfigStatListener) iterator.next();
            if (listener != null) {
                // The check-update value is passed first and the update-result value second, the
                // reverse of the constants' declaration order.
                listener.onConfigStatChange((String) SafeCalls.get(dataMap, KEY_CHECK_UPDATE),
                        (String) SafeCalls.get(dataMap, KEY_UPDATE_RESULT));
            }
        }
    }
}
