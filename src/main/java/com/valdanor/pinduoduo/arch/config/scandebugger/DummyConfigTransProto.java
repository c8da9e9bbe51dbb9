/*
 * Default ConfigTransProto until another is set: delivery calls do nothing, no scan result is
 * offered, every switch reads off, and clear commands come back with null fields.
 */
package com.valdanor.pinduoduo.arch.config.scandebugger;

import java.util.Map;

public class DummyConfigTransProto implements ConfigTransProto {
    @Override
    public void onChanged(String configKey) {
        // dummy
    }

    @Override
    public void deliveryConfigData(long lastUpdateTime, Map<String, String> data) {
        // dummy
    }

    @Override
    public void deliveryAbData(long lastUpdateTime, String data) {
        // dummy
    }

    @Override
    public void deliveryExpAbData(long lastUpdateTime, String data) {
        // dummy
    }

    /**
     * Null makes DebuggerManager.onScanResult return at once.
     */
    @Override
    public ConfigScanResult getScanResult() {
        return null;
    }

    @Override
    public ClearCommand getScanDebuggerClearCommand(String key) {
        return new ClearCommand();
    }

    @Override
    public boolean getSwitchValue(String block) {
        return false;
    }
}
