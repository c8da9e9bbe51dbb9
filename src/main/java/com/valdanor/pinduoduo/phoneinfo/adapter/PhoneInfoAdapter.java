/*
 * Contract for supplying three device identifier strings, each looked up with a context and a
 * namespace string.
 */
package com.valdanor.pinduoduo.phoneinfo.adapter;

import android.content.Context;

public interface PhoneInfoAdapter {
    String getImei(Context context, String strNamespace);

    String getImsi(Context context, String strNamespace);

    String getAndroidId(Context context, String strNamespace);
}
