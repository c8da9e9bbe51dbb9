/*
 * Takes a QueryRequestParcel, runs the query through MetaInfoDataCenter, and passes the result,
 * wrapped in a QueryResultParcel together with its code, to the supplied callback.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import cc.dorteza.ipcinvoker.annotation.Singleton;
import cc.dorteza.ipcinvoker.d_2;
import cc.dorteza.ipcinvoker.g_2;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter;

import java.util.Arrays;

@Singleton
public class IpcAsyncMetaInfoQueryDelegate implements d_2 {

    private static final String TAG = "Vita.PullPush.IPCAsyncMetaInfoQueryDelegate";

    /**
     * Casts the untyped input to QueryRequestParcel, so any other input type throws
     * ClassCastException.
     */
    @Override
    public void a(Object input, g_2 callback) {
        getAutoUpgrade((QueryRequestParcel)input, callback);
    }

    /**
     * A null input or callback makes this return without ever calling back. The VitaManager
     * instance is fetched, but the returned value is not used.
     */
    public void getAutoUpgrade(QueryRequestParcel input, g_2<QueryResultParcel> callback) {
        if (input != null && callback != null) {
            VitaManager.getInstance();
            MetaInfoDataCenter.getInstance().query(input.getRequest(), (code, resp) -> replyQuery(callback, code, resp));
        }
    }

    /**
     * The code is set on the parcel afterwards because the QueryResp constructor leaves it at -2.
     */
    private static void replyQuery(g_2<QueryResultParcel> callback, int code, QueryResp resp) {
        QueryResultParcel parcel = new QueryResultParcel(resp);
        parcel.code = code;
        Logger.i(TAG, "getAutoUpgradeList, code : %s, info : %s", code, Arrays.toString(resp.getLatestComponents().toArray()));
        callback.onCallback(parcel);
    }
}
