/*
 * Debug-mode strategy: always enabled with stack dumping, and a 60000 ms cooldown.
 */
package com.valdanor.pinduoduo.apm.caton;

class DebugCatonStrategy implements CatonDetector {
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isDumpEnabled() {
        return true;
    }

    @Override
    public int getThreshold() {
        return 60000;
    }
}
