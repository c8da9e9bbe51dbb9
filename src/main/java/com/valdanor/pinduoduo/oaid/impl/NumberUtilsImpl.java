/*
 * Parses a decimal int and falls back to the caller's default whenever Integer.parseInt throws.
 */
package com.valdanor.pinduoduo.oaid.impl;

import android.util.Log;

import com.valdanor.pinduoduo.oaid.interfaces.INumberUtils;

public class NumberUtilsImpl implements INumberUtils {
    @Override
    public int parseInt(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (Exception throwable) {
            Log.i("NumberUtilsImpl", "parse int fail: " + throwable);
        }
        return defaultValue;
    }
}
