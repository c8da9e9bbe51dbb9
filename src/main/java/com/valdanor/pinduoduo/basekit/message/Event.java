/*
 * Parcelable carrier pairing an event name with a Bundle payload. The Parcel constructor must read
 * name then bundle, the same order writeToParcel writes them, or fields are mixed up across
 * process boundaries.
 */
package com.valdanor.pinduoduo.basekit.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable {
    private String name;
    private Bundle data;

    public Event() {}

    public Event(Parcel in) {
        name = in.readString();
        // Event's class loader is used to unmarshal classes stored inside the Bundle.
        data = in.readBundle(Event.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeBundle(data);
    }

    public static final Parcelable.Creator<Event> CREATOR
            = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bundle getData() {
        return data;
    }

    public void setData(Bundle data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Event{" +
                "name='" + name + '\'' +
                ", data=" + data +
                '}';
    }
}
