/*
 * Evaluates no flag: isFlowControl ignores the key and returns whatever default the caller passes.
 */
package com.valdanor.pinduoduo.oaid.impl;

import com.valdanor.pinduoduo.oaid.interfaces.IDeprecatedAb;

public class DeprecatedAbImpl implements IDeprecatedAb {
    @Override
    public boolean isFlowControl(String key, boolean defaultValue) {
        return defaultValue;
    }
}
