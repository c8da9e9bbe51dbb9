/*
 * Base AppTools that exposes the pluginInfo value supplied by a subclass and reads it as text,
 * falling back to "UNKNOWN".
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.scheduler.Valuable;

public abstract class AbstractAppTools implements AppTools {
    /**
     * Assigned by subclasses; AppToolsImpl sets it in its constructor to the channel read from the
     * signature JSON.
     */
    protected Valuable<String> pluginInfo;

    @Override
    public Valuable<String> getLegacyId() {
        return pluginInfo;
    }

    @Override
    public String getProcessName() {
        String channel;
        try {
            channel = pluginInfo.get();
            if (TextUtils.isEmpty(channel) || "UNKNOWN".equals(channel)) {
                channel = "UNKNOWN";
            }
        } catch (Throwable throwable) {
            channel = "UNKNOWN";
        }

        return channel;
    }
}
