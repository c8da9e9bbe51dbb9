/*
 * Carries a FetchResp plus a result code across a Parcel. Components, code, the v3Fetch flag,
 * delay time and help message are written and read in that order. getResponse rebuilds a FetchResp
 * from them on the receiving side and caches it.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

import java.util.ArrayList;
import java.util.List;

public class FetchResultParcel implements Parcelable {
    private FetchResp response;
    public List<RemoteComponentInfo> components = new ArrayList<>();
    public boolean v3Fetch = false;
    /**
     * code is not part of FetchResp; it starts at -2 and must be assigned separately, as
     * replyFetch does.
     */
    public int code = -2;
    public int delayTime;
    public String helpMsg;

    /**
     * The read order must match writeToParcel exactly; the boolean travels as one byte, where any
     * nonzero value means true.
     */
    protected FetchResultParcel(Parcel in) {
        components = in.createTypedArrayList(RemoteComponentInfo.CREATOR);
        code = in.readInt();
        v3Fetch = in.readByte() != 0;
        delayTime = in.readInt();
        helpMsg = in.readString();
    }

    public FetchResultParcel(){

    }

    /**
     * Leaves code at -2, since the response carries no code.
     */
    public FetchResultParcel(FetchResp resp) {
        this.response = resp;
        this.components = resp.getLatestComponents();
        this.v3Fetch = resp.isV3Fetch();
        this.delayTime = resp.getDelayTime();
        this.helpMsg = resp.getHelpMsg();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An instance built from a FetchResp returns it as given. Otherwise a new FetchResp is
     * assembled once from the parcelled fields and reused, and code is not copied into it.
     */
    public FetchResp getResponse() {
        if (response == null) {
            response = new FetchResp();
            response.setLatestComponents(components);
            response.setV3Fetch(v3Fetch);
            response.setDelayTime(delayTime);
            response.setHelpMsg(helpMsg);
        }
        return response;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(components);
        dest.writeInt(code);
        dest.writeByte((byte) (v3Fetch ? 1 : 0));
        dest.writeInt(delayTime);
        dest.writeString(helpMsg);
    }

    public static final Creator<FetchResultParcel> CREATOR = new Creator<FetchResultParcel>() {
        @Override
        public FetchResultParcel createFromParcel(Parcel in) {
            return new FetchResultParcel(in);
        }

        @Override
        public FetchResultParcel[] newArray(int size) {
            return new FetchResultParcel[size];
        }
    };
}
