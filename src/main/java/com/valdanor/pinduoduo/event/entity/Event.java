/*
 * Carries one event as a string map, plus an extras map and two flags (secure, fromNative), and
 * can be sent across Android Parcels. writeToParcel and the Parcel constructor must keep the same
 * field order: two flag bytes, then eventData, then extras. Otherwise reading back mixes up the
 * values. toString prints only a few fixed keys of eventData and never extras.
 */
package com.valdanor.pinduoduo.event.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class Event implements Parcelable {

    /**
     * The public constructor overwrites this with its argument; only the Parcel path keeps these
     * fresh maps, which readMap then fills.
     */
    private Map<String, String> eventData = new HashMap<>(32);
    private Map<String, String> extras = new HashMap<>();
    private boolean secure;
    private boolean fromNative;

    /**
     * Must read in exactly the order writeToParcel writes; each flag is one byte, and any non-zero
     * value means true.
     */
    protected Event(Parcel in) {
        secure = (in.readByte() != 0);
        fromNative = (in.readByte() != 0);
        in.readMap(eventData, String.class.getClassLoader());
        in.readMap(extras, String.class.getClassLoader());

    }

    /**
     * Stores the given maps themselves rather than copies, so later changes by the caller show
     * through getEventData and getExtras.
     */
    public Event(Map<String, String> eventData, boolean secure, boolean fromNative, Map<String, String> extras) {
        this.eventData = eventData;
        this.secure = secure;
        this.fromNative = fromNative;
        this.extras = extras;
    }

    /**
     * Reduces the map to five keys for logging; a missing key prints as null, e.g. {op=click,
     * log_id=null, page_sn=null, page_el_sn=null, sub_op=null}.
     */
    private String formatEventData(Map<String, String> data) {
        if (data == null) {
            return null;
        }

        String op = NullSafeOps.safeMapGet(data, "op");
        String logId = NullSafeOps.safeMapGet(data, "log_id");
        String pageSn = NullSafeOps.safeMapGet(data, "page_sn");
        String pageElSn = NullSafeOps.safeMapGet(data, "page_el_sn");
        String subOp = NullSafeOps.safeMapGet(data, "sub_op");

        String result = "op=" + op +
                ", log_id=" + logId +
                ", page_sn=" + pageSn +
                ", page_el_sn=" + pageElSn +
                ", sub_op=" + subOp;

        return "{" + result + "}";
    }

    public Map<String, String> getEventData() {
        return eventData;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        public Event createEvent(Parcel source) {
            return new Event(source);
        }

        public Event[] createArray(int size) {
            return (new Event[size]);
        }

        @Override
        public Event createFromParcel(Parcel source) {
            return createEvent(source);
        }

        @Override
        public Event[] newArray(int size) {
            return createArray(size);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isFromNative() {
        return fromNative;
    }

    @Override
    public String toString() {
        return "Event{" +
                "secure=" + secure +
                ", fromNative=" + fromNative +
                ", eventData=" + formatEventData(eventData) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (secure ? 1 : 0));
        dest.writeByte((byte) (fromNative ? 1 : 0));
        dest.writeMap(eventData);
        dest.writeMap(extras);

    }
}
