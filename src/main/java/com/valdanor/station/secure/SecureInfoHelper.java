/*
 * Provides one lazily created shared helper whose getSecureInfo asks SecureNative for a value tied
 * to the current local time, but only when the common secure flag is on.
 */
package com.valdanor.station.secure;

import android.content.Context;

import com.valdanor.pinduoduo.basekit.common.CommonFlags;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.secure.SecureNative;

public class SecureInfoHelper {

    private static SecureInfoHelper instance;

    private SecureInfoHelper() {

    }

    public static SecureInfoHelper getInstance() {
        if (instance == null)
            instance = new SecureInfoHelper();

        return instance;
    }

    // 获取安全信息，未开启或出错时返回 "null"
    public String getSecureInfo(Context context) {
        if (CommonFlags.isSecureEnabled()) {
            try {
                return SecureNative.j(context, TimeStamp.getRealLocalTimeV2());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return "null";
    }


}
