// Stand-in for the Xiaomi push SDK's client (registration and reg id, shrunk name h): the SDK is
// not available here, so registration does nothing and there is no reg id.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class h {

    /** Registers with the push service (not available: does nothing). */
    public static void b(Context context, String appId, String appKey) {
    }

    /** The reg id of this install; null while not registered. */
    public static String v(Context context) {
        return null;
    }
}
