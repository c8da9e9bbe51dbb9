/*
 * Carries a QueryReq across a Parcel by writing only its component list. On the receiving side,
 * getRequest rebuilds a QueryReq holding just those components the first time it is called. An
 * instance built directly from a QueryReq returns that same request.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;

import java.util.ArrayList;
import java.util.List;

public class QueryRequestParcel implements Parcelable {

    private QueryReq request;
    private List<UpdateComp> components = new ArrayList<>();

    /**
     * Reads the list in the form writeToParcel wrote it; request stays null until getRequest
     * builds it.
     */
    protected QueryRequestParcel(Parcel in) {
        components = in.createTypedArrayList(UpdateComp.CREATOR);
    }

    public QueryRequestParcel(QueryReq request) {
        this.request = request;
        this.components = request.getComponents();
    }

    /**
     * Builds the request lazily and caches it, so later calls return the same object.
     */
    public QueryReq getRequest() {
        if (request == null) {
            request = new QueryReq();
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

    public static final Creator<QueryRequestParcel> CREATOR = new Creator<QueryRequestParcel>() {
        @Override
        public QueryRequestParcel createFromParcel(Parcel in) {
            return new QueryRequestParcel(in);
        }

        @Override
        public QueryRequestParcel[] newArray(int size) {
            return new QueryRequestParcel[size];
        }
    };
}
