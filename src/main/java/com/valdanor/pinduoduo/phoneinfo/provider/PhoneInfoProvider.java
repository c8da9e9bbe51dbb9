/*
 * Contract for looking up one device value by key for a given context.
 */
package com.valdanor.pinduoduo.phoneinfo.provider;

import android.content.Context;

public interface PhoneInfoProvider {
    String query(Context context, String phoneKey);
}
