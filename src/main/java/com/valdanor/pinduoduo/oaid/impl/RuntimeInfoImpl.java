/*
 * Reports a fixed answer for the process query: isTitanProcess returns false in every process.
 */
package com.valdanor.pinduoduo.oaid.impl;

import com.valdanor.pinduoduo.oaid.interfaces.IRuntimeInfo;

public class RuntimeInfoImpl implements IRuntimeInfo {
    @Override
    public boolean isTitanProcess() {
        return false;
    }
}
