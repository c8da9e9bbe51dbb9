/*
 * Wraps a QueryReq so its UpdateComp list can cross a process boundary in an Android Parcel; the
 * receiver rebuilds the wrapper through CREATOR and then calls getQueryReq to get a QueryReq back.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;

import java.util.ArrayList;
import java.util.List;

public class IPCQueryReq implements Parcelable {
    private List<UpdateComp> components = new ArrayList<>();
    private QueryReq queryReq;


    /**
     * req must be non-null, because its component list is read at once.
     */
    public IPCQueryReq(QueryReq req) {
        queryReq = req;
        components = req.getComponents();
    }

    /**
     * Called through CREATOR; queryReq stays null here, so getQueryReq builds one from the list
     * just read.
     */
    protected IPCQueryReq(Parcel in) {
        components = in.createTypedArrayList(UpdateComp.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(components);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IPCQueryReq> CREATOR = new Creator<IPCQueryReq>() {
        @Override
        public IPCQueryReq createFromParcel(Parcel in) {
            return new IPCQueryReq(in);
        }

        @Override
        public IPCQueryReq[] newArray(int size) {
            return new IPCQueryReq[size];
        }
    };

    public List<UpdateComp> getComponents() {
        return components;
    }

    /**
     * Returns the wrapped request on the sending side; on the receiving side it creates a QueryReq
     * holding only the parceled components and caches it for later calls.
     */
    public QueryReq getQueryReq() {
        if (queryReq == null) {
            queryReq = new QueryReq();
            queryReq.setComponents(components);
        }
        return queryReq;
    }

}
