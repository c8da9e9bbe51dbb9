package com.valdanor.almighty.eventbus.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event a plugin publishes on the almighty event bus: a name the subscribers register for and
 * its data as a JSON string (the bus matches subscriber filters against its fields). A unicast
 * event also names its stream and the id of the listener it is for. Parcelable, as it also
 * crosses processes in a Bundle under "param".
 */
public class AlmightyEvent implements Parcelable {
    private final String name;
    private final String data;
    private final String streamId;
    private final String senderId;

    public AlmightyEvent(String name, String data) {
        this(name, data, null, null);
    }

    public AlmightyEvent(String name, String data, String streamId, String senderId) {
        this.name = name;
        this.data = data;
        this.streamId = streamId;
        this.senderId = senderId;
    }

    protected AlmightyEvent(Parcel in) {
        name = in.readString();
        data = in.readString();
        streamId = in.readString();
        senderId = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getSenderId() {
        return senderId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(data);
        dest.writeString(streamId);
        dest.writeString(senderId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlmightyEvent> CREATOR = new Creator<AlmightyEvent>() {
        @Override
        public AlmightyEvent createFromParcel(Parcel in) {
            return new AlmightyEvent(in);
        }

        @Override
        public AlmightyEvent[] newArray(int size) {
            return new AlmightyEvent[size];
        }
    };

    @Override
    public String toString() {
        return "AlmightyEvent{name='" + name + "', data='" + data + "', streamId='" + streamId
                + "', senderId='" + senderId + "'}";
    }
}
