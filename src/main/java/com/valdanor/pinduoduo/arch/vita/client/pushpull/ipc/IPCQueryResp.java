/*
 * Carries a query result between processes in a Parcel: the latest RemoteComponentInfo list, an
 * error code and a list of strings named abandonList. The receiver gets it back through CREATOR
 * and turns it into a QueryResp with getQueryResp.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

import java.util.ArrayList;
import java.util.List;

public class IPCQueryResp implements Parcelable {
    public List<RemoteComponentInfo> latest = new ArrayList<>();
    /**
     * Starts at -2, and only the Parcel constructor changes it, so a sender that needs another
     * value assigns this public field before parceling.
     */
    public int errorCode = -2;
    public List<String> abandonList = new ArrayList<>();
    private QueryResp queryResp;


    public IPCQueryResp() {

    }
    public IPCQueryResp(QueryResp resp) {
        queryResp = resp;
        latest = resp.getLatestComponents();
        abandonList = resp.getAbandonList();
    }

    /**
     * Must read in the exact order writeToParcel writes: latest, then errorCode, then abandonList;
     * a field added to one method needs the same position in the other.
     */
    protected IPCQueryResp(Parcel in) {
        latest = in.createTypedArrayList(RemoteComponentInfo.CREATOR);
        errorCode = in.readInt();
        abandonList = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(latest);
        dest.writeInt(errorCode);
        dest.writeStringList(abandonList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IPCQueryResp> CREATOR = new Creator<IPCQueryResp>() {
        @Override
        public IPCQueryResp createFromParcel(Parcel in) {
            return new IPCQueryResp(in);
        }

        @Override
        public IPCQueryResp[] newArray(int size) {
            return new IPCQueryResp[size];
        }
    };

    /**
     * When no QueryResp was wrapped, builds one holding latest and abandonList and caches it;
     * errorCode is not copied into it, so read it from this object.
     */
    public QueryResp getQueryResp() {
        if (queryResp == null) {
            queryResp = new QueryResp();
            queryResp.setLatestComponents(latest);
            queryResp.setAbandonList(abandonList);
        }
        return queryResp;
    }
}
