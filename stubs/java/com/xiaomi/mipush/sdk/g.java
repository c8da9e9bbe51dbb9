// Stand-in for the Xiaomi push SDK's logger setup (shrunk name g): the SDK is not available here.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class g {

    public static void a(Context context, com.xiaomi.a.a.a.a_2 logger) {
    }
}
