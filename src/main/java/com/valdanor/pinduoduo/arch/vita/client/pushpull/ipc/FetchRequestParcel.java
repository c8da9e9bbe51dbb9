/*
 * Carries a FetchReq across a Parcel by writing only its component list. On the receiving side,
 * getRequest rebuilds a FetchReq holding just those components the first time it is called. An
 * instance built directly from a FetchReq returns that same request.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;

import java.util.ArrayList;
import java.util.List;

public class FetchRequestParcel implements Parcelable {

    private FetchReq request;
    private List<UpdateComp> components = new ArrayList<>();


    /**
     * Reads the list in the form writeToParcel wrote it; request stays null until getRequest
     * builds it.
     */
    protected FetchRequestParcel(Parcel in) {
        components = in.createTypedArrayList(UpdateComp.CREATOR);
    }

    public FetchRequestParcel(FetchReq request) {
        this.request = request;
        this.components = request.getComponents();
    }

    /**
     * Builds the request lazily and caches it, so later calls return the same object.
     */
    public FetchReq getRequest() {
        if (request == null) {
            request = new FetchReq();
            request.setComponents(components);
        }
        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(components);
    }

    public static final Creator<FetchRequestParcel> CREATOR = new Creator<FetchRequestParcel>() {
        @Override
        public FetchRequestParcel createFromParcel(Parcel in) {
            return new FetchRequestParcel(in);
        }

        @Override
        public FetchRequestParcel[] newArray(int size) {
            return new FetchRequestParcel[size];
        }
    };
}
