package com.valdanor.pinduoduo.apm.common.protocol;

/**
 * One frame of a thread's stack in a crash or ANR report: its place in the stack, the frame text,
 * and for native frames the pc and the build id of its library.
 */
public class StackFrame {

    /** Place in the stack, 0 at the top. */
    public int index;
    /** The frame as written in the trace. */
    public String stack;
    /** Program counter of a native frame, 0 when not known. */
    public long pc;
    /** Build id of the native frame's library, "" when not known. */
    public String soUuid;
    /** The function name, when known. */
    public String symbolName;

    @Override
    public String toString() {
        return "#" + index + " " + stack + (pc > 0 ? " pc=" + Long.toHexString(pc) : "")
                + (soUuid == null || soUuid.isEmpty() ? "" : " (" + soUuid + ")");
    }
}
