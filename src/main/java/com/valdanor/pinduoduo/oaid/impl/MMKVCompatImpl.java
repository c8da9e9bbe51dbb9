/*
 * Hands out a new MMKVImpl on each module call, ignoring both the module name and the
 * multi-process flag, so two calls never share one instance.
 */
package com.valdanor.pinduoduo.oaid.impl;

import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKV;
import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKVCompat;

public class MMKVCompatImpl implements IMMKVCompat {
    @Override
    public IMMKV module(String name, boolean multiProcess) {
        return new MMKVImpl();
    }
}
