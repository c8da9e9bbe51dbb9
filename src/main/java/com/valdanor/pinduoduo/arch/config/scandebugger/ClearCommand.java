/*
 * Clear request: proto selects the module, and an empty payload clears everything.
 */
package com.valdanor.pinduoduo.arch.config.scandebugger;

public class ClearCommand {
    public String proto;
    public String payload;
}
