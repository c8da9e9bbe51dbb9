// Stand-in for the vivo push SDK's client: the SDK is not available here, so turning push on
// never answers and there is no reg id.
package com.vivo.push;

import android.content.Context;

public class PushClient {

    private static final PushClient INSTANCE = new PushClient();

    public static PushClient getInstance(Context context) {
        return INSTANCE;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
    }

    /** The reg id of this install; null while not registered. */
    public String getRegId() {
        return null;
    }
}
