/*
 * Carries a QueryResp plus a result code across a Parcel. Components, code and abandon list are
 * written and read in that order. getResponse rebuilds a QueryResp from the components and abandon
 * list on the receiving side and caches it.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

import java.util.ArrayList;
import java.util.List;

public class QueryResultParcel implements Parcelable {
    private QueryResp response;
    public List<RemoteComponentInfo> components = new ArrayList<>();
    /**
     * code is not part of QueryResp; it starts at -2 and must be assigned separately, as
     * replyQuery does.
     */
    public int code = -2;
    public List<String> abandonList = new ArrayList<>();


    /**
     * The read order must match writeToParcel exactly, with the abandon list read back as a string
     * list.
     */
    protected QueryResultParcel(Parcel in) {
        components = in.createTypedArrayList(RemoteComponentInfo.CREATOR);
        code = in.readInt();
        abandonList = in.createStringArrayList();
    }

    public QueryResultParcel() {
    }

    public QueryResultParcel(QueryResp resp) {
        this.response = resp;
        this.components = resp.getLatestComponents();
        this.abandonList = resp.getAbandonList();
    }

    /**
     * An instance built from a QueryResp returns it as given. Otherwise a new QueryResp is
     * assembled once from the components and abandon list and reused.
     */
    public QueryResp getResponse() {
        if (response == null) {
            response = new QueryResp();
            response.setLatestComponents(components);
            response.setAbandonList(abandonList);
        }
        return response;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(components);
        dest.writeInt(code);
        dest.writeStringList(abandonList);
    }

    public static final Creator<QueryResultParcel> CREATOR = new Creator<QueryResultParcel>() {
        @Override
        public QueryResultParcel createFromParcel(Parcel in) {
            return new QueryResultParcel(in);
        }

        @Override
        public QueryResultParcel[] newArray(int size) {
            return new QueryResultParcel[size];
        }
    };
}
