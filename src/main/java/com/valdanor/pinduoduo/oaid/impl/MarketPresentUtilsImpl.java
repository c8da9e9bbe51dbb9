/*
 * Reports the feature as always enabled: isEnable returns true unconditionally.
 */
package com.valdanor.pinduoduo.oaid.impl;

import com.valdanor.pinduoduo.oaid.interfaces.IMarketPresentUtils;

public class MarketPresentUtilsImpl implements IMarketPresentUtils {
    @Override
    public boolean isEnable() {
        return true;
    }
}
