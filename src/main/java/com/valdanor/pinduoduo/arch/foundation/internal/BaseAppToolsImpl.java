/*
 * Partial AppTools base that keeps the channel value and derives a composite channel string from
 * it. If channelV2 is unset or its get throws, UNKNOWN is returned instead.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;

public abstract class BaseAppToolsImpl implements AppTools {

    protected Valuable<String> channelV2;

    @Override
    public Valuable<String> channelV2() {
        return channelV2;
    }

    @Override
    public String channelComposite() {
        try {
            String c = channelV2.get();
            // An empty value or the literal UNKNOWN takes the same path as a failure, so callers
            // see one sentinel.
            if (!TextUtils.isEmpty(c) && !"UNKNOWN".equals(c)) {
                return c;
            }
        } catch (Throwable e) {
            // ignore
        }
        return "UNKNOWN";
    }
}
