/*
 * Holds the timing of one long-link exchange: a send timestamp, a response timestamp and whether
 * the request was sent. It is Parcelable so that a TitanApiResponse can carry it across processes;
 * hasSend is written as an int 1 or 0.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * LongLink通信详情
 */
public final class TitanDetailModel implements Parcelable {
    long LL_send_ts = 0;
    long LL_resp_ts = 0;
    boolean hasSend = true;

    public TitanDetailModel(long LL_send_ts, long LL_resp_ts, boolean hasSend) {
        this.LL_send_ts = LL_send_ts;
        this.LL_resp_ts = LL_resp_ts;
        this.hasSend = hasSend;

    }


    /**
     * Reads the two longs, then the flag, in the order writeToParcel writes them; any int other
     * than 1 reads as false.
     */
    protected TitanDetailModel(Parcel in) {
        LL_send_ts = in.readLong();
        LL_resp_ts = in.readLong();
        hasSend = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        return new StringBuffer("TitanDetailModel{").append("LL_send_ts=").append(LL_send_ts).append(", LL_resp_ts=").append(LL_resp_ts).append(", hasSend=").append(hasSend).append('}').toString();
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        parcel.writeLong(LL_send_ts);
        parcel.writeLong(LL_resp_ts);
        parcel.writeInt(hasSend ? 1 : 0);
    }

    public static final Creator<TitanDetailModel> CREATOR = new Creator<TitanDetailModel>() {
        @NonNull
        @Override
        public TitanDetailModel createFromParcel(Parcel in) {
            return new TitanDetailModel(in);
        }

        @NonNull
        @Override
        public TitanDetailModel[] newArray(int size) {
            return new TitanDetailModel[size];
        }
    };
}
