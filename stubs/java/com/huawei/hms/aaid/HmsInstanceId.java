// Stand-in for the Huawei HMS instance id (push token): HMS is not available here, so no token
// can be had.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {

    private static final HmsInstanceId INSTANCE = new HmsInstanceId();

    public static HmsInstanceId getInstance(Context context) {
        return INSTANCE;
    }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException("HMS not available");
    }

    public void deleteToken(String appId, String scope) throws ApiException {
        throw new ApiException("HMS not available");
    }
}
