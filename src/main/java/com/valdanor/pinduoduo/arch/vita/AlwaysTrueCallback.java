/*
 * TaskGate that is enabled on every call and whose runCheck does nothing.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.clean.TaskGate;

public class AlwaysTrueCallback implements TaskGate {
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void runCheck() {
        // No op.
    }
}
