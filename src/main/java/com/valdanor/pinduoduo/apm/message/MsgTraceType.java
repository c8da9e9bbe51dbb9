/*
 * Six kinds of message trace, each carrying a lowercase label that MessageTrace stores and
 * serializes instead of the enum.
 */
package com.valdanor.pinduoduo.apm.message;

public enum MsgTraceType {
    COLLECT("collect"), HUGE("huge"), SYSTEM("system"), IDLE("idle"), FAKE_IDLE("fake_idle"), PENDING("pending");
    private final String label;

    MsgTraceType(String msg) {
        this.label = msg;
    }

    public String getLabel() {
        return label;
    }
}
