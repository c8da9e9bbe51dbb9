/*
 * Reports a fixed non-debug build: isDEBUG returns false on every call.
 */
package com.valdanor.pinduoduo.oaid.impl;

import com.valdanor.pinduoduo.oaid.interfaces.IAppBuildInfo;

public class AppBuildInfoImpl implements IAppBuildInfo {
    @Override
    public boolean isDEBUG() {
        return false;
    }
}
