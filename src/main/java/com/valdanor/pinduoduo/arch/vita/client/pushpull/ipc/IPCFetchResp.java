/*
 * Carries a fetch result between processes in a Parcel: the latest RemoteComponentInfo list and an
 * error code. The receiver gets it back through CREATOR and turns it into a FetchResp with
 * getFetchResp.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

import java.util.ArrayList;
import java.util.List;

public class IPCFetchResp implements Parcelable {
    public List<RemoteComponentInfo> latest = new ArrayList<>();
    /**
     * Starts at -2, and only the Parcel constructor changes it, so a sender that needs another
     * value assigns this public field before parceling.
     */
    public int errorCode = -2;
    private FetchResp fetchResp;


    public IPCFetchResp() {

    }
    public IPCFetchResp(FetchResp fetchResp) {
        this.fetchResp = fetchResp;
        this.latest = fetchResp.getLatestComponents();
    }

    /**
     * Reads in the same order writeToParcel writes, list first and then the int; changing one
     * order without the other misreads the data.
     */
    protected IPCFetchResp(Parcel in) {
        latest = in.createTypedArrayList(RemoteComponentInfo.CREATOR);
        errorCode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(latest);
        dest.writeInt(errorCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<IPCFetchResp> CREATOR = new Creator<IPCFetchResp>() {
        @Override
        public IPCFetchResp createFromParcel(Parcel in) {
            return new IPCFetchResp(in);
        }

        @Override
        public IPCFetchResp[] newArray(int size) {
            return new IPCFetchResp[size];
        }
    };

    /**
     * When no FetchResp was wrapped, builds one holding latest and caches it; errorCode is not
     * copied into it, so read it from this object.
     */
    public FetchResp getFetchResp() {
        if (fetchResp == null) {
            fetchResp = new FetchResp();
            fetchResp.setLatestComponents(latest);
        }
        return fetchResp;
    }
}
