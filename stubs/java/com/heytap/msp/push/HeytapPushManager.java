// Stand-in for the OPPO (HeyTap) push SDK's manager: the SDK is not available here, so
// registration never answers and there is no register id.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {

    public static void init(Context context, boolean debug) {
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    }

    /** The register id of this install; null while not registered. */
    public static String getRegisterID() {
        return null;
    }
}
