package com.tencent.mars.comm;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Network facts the stack keys its state by.
 */
public class NetStatusUtil {

    /**
     * The SIM operator as a number (its MCC and MNC, such as 46000), or 0 when there is no SIM or
     * it can't be read.
     */
    public static int getISPCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? null : tm.getSimOperator();
            if (TextUtils.isEmpty(operator)) {
                return 0;
            }
            return Integer.parseInt(operator);
        } catch (Exception e) {
            return 0;
        }
    }
}
