/*
 * Passes a named event with a Bundle of data through Android's Parcel mechanism: writeToParcel
 * writes name then data, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package com.valdanor.pinduoduo.basekit.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Event2 implements Parcelable {

    private String name;

    private Bundle data;

    public Event2() {
    }

    public Event2(final Parcel parcel) {
        this.name = parcel.readString();
        // Reading in a different order than writeToParcel would misread the stream; the class's
        // loader lets the Bundle rebuild custom classes it holds.
        this.data = parcel.readBundle(Event2.class.getClassLoader());
    }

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
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Event{" +
                "name='" + name + '\'' +
                ", data=" + data +
                '}';
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeString(name);
        parcel.writeBundle(data);
    }

    /**
     * Android looks up this static field by name to rebuild instances; both methods delegate to
     * the helpers below.
     */
    public static final Creator<Event2> CREATOR = new Creator<Event2>() {
        @Override
        public Event2 createFromParcel(final Parcel parcel) {
            return parseParcel(parcel);
        }

        @Override
        public Event2[] newArray(final int size) {
            return createArray(size);
        }

        public Event2 parseParcel(final Parcel parcel) {
            return new Event2(parcel);
        }

        public Event2[] createArray(final int size) {
            return new Event2[size];
        }
    };

}
