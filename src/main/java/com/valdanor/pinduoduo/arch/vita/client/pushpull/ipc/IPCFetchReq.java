/*
 * Wraps a FetchReq so its UpdateComp list can cross a process boundary in an Android Parcel; the
 * receiver rebuilds the wrapper through CREATOR and then calls getFetchReq to get a FetchReq back.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;

import java.util.ArrayList;
import java.util.List;

public class IPCFetchReq implements Parcelable {
    private List<UpdateComp> components = new ArrayList<>();
    private FetchReq fetchReq;


    /**
     * req must be non-null, because its component list is read at once.
     */
    public IPCFetchReq(FetchReq req) {
        this.fetchReq = req;
        components = req.getComponents();
    }

    /**
     * Called through CREATOR; fetchReq stays null here, so getFetchReq builds one from the list
     * just read.
     */
    protected IPCFetchReq(Parcel in) {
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

    public static final Creator<IPCFetchReq> CREATOR = new Creator<IPCFetchReq>() {
        @Override
        public IPCFetchReq createFromParcel(Parcel in) {
            return new IPCFetchReq(in);
        }

        @Override
        public IPCFetchReq[] newArray(int size) {
            return new IPCFetchReq[size];
        }
    };

    public List<UpdateComp> getComponents() {
        return components;
    }

    /**
     * Returns the wrapped request on the sending side; on the receiving side it creates a FetchReq
     * holding only the parceled components and caches it for later calls.
     */
    public FetchReq getFetchReq() {
        if (fetchReq == null) {
            fetchReq = new FetchReq();
            fetchReq.setComponents(components);
        }
        return fetchReq;
    }
}
