/*
 * Takes a FetchRequestParcel, runs the fetch through MetaInfoDataCenter, and passes the result,
 * wrapped in a FetchResultParcel together with its code, to the supplied callback.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import cc.dorteza.ipcinvoker.annotation.Singleton;
import cc.dorteza.ipcinvoker.d_2;
import cc.dorteza.ipcinvoker.g_2;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter;

import java.util.Arrays;

@Singleton
public class IpcAsyncMetaInfoFetchDelegate implements d_2 {

    private static final String TAG = "Vita.PullPush.IPCAsyncMetaInfoFetchDelegate";

    /**
     * Casts the untyped input to FetchRequestParcel, so any other input type throws
     * ClassCastException.
     */
    @Override
    public void a(Object input, g_2 callback) {
        doFetch((FetchRequestParcel)input, callback);
    }

    /**
     * A null input or callback makes this return without ever calling back. The VitaManager
     * instance is fetched, but the returned value is not used.
     */
    public void doFetch(FetchRequestParcel input, g_2<FetchResultParcel> callback) {
        if (input != null && callback != null) {
            VitaManager.getInstance();
            MetaInfoDataCenter.getInstance().fetch(input.getRequest(), (code, resp) -> replyFetch(callback, code, resp));
        }
    }

    /**
     * The code is set on the parcel afterwards because the FetchResp constructor leaves it at -2.
     */
    private static void replyFetch(g_2<FetchResultParcel> callback, int code, FetchResp resp) {
        FetchResultParcel parcel = new FetchResultParcel(resp);
        parcel.code = code;
        Logger.i(TAG, "fetchList, code : %s, info : %s", code, Arrays.toString(resp.getLatestComponents().toArray()));
        callback.onCallback(parcel);
    }
}
