/*
 * Sets the debug registry's pause mode for the given expression context to Now.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.debug.LegoDebugBridge;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;

public class LegoNowExecutor {
    public static void runNow(ExpressionContext c) {
        DebugRegistry.getInstance().setPauseMode(c, LegoDebugBridge.PauseMode.Now);
    }
}
