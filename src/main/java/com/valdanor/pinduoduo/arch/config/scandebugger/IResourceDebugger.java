/*
 * Commands DebuggerManager sends to each module: start-up, switching, delivery, clearing and scan
 * handling.
 */
package com.valdanor.pinduoduo.arch.config.scandebugger;

public interface IResourceDebugger {
    void init();

    void enable(boolean enable);

    void onDeliveryData();

    void onClearCommand(ClearCommand command);

    void onScanResult(ConfigScanResult result);
}
