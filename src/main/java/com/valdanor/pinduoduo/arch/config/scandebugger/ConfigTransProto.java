/*
 * Link between the scan debugger and the host: it supplies switch values, scan results and clear
 * commands, and receives the data each module delivers.
 */
package com.valdanor.pinduoduo.arch.config.scandebugger;

import java.util.Map;

public interface ConfigTransProto {
    void onChanged(String configKey);

    void deliveryConfigData(long lastUpdateTime, Map<String, String> data);

    void deliveryAbData(long lastUpdateTime, String data);

    void deliveryExpAbData(long lastUpdateTime, String data);

    ConfigScanResult getScanResult();

    ClearCommand getScanDebuggerClearCommand(String key);

    boolean getSwitchValue(String block);
}
