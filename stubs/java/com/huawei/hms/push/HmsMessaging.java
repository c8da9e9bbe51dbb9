// Stand-in for the Huawei HMS push messaging entry: HMS is not available here, so turning push
// on fails at once.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.a.a.f;
import com.huawei.hms.common.ApiException;

public class HmsMessaging {

    private static final HmsMessaging INSTANCE = new HmsMessaging();

    public static HmsMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public f turnOnPush() {
        return new f(new ApiException("HMS push not available"));
    }
}
