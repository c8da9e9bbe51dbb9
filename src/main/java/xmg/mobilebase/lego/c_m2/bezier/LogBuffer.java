/*
 * Forwards every log line to LegoLog and, in debug mode, also keeps it in a fixed 1024-slot array.
 * There, head marks the next write slot and size counts the stored lines; dumpLogs returns them
 * oldest first.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import com.valdanor.pinduoduo.lego.log.LegoLog;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

// Ring buffer keeping the most recent debug log lines
public class LogBuffer {
    private String[] buffer = new String[1024];
    private int head = 0;
    private int size = 0;

    public void appendLog(VMState thiz, String log) {
        LegoLog.info("M2Log", log);
        // Once 1024 lines are stored, head wraps to 0 and each new line overwrites the oldest
        // while size stays at 1024.
        if (thiz.isDebug()) {
            this.buffer[this.head] = log;
            this.head = (this.head + 1) % 1024;
            int i = this.size;
            if (i < 1024) {
                this.size = i + 1;
            }
        }
    }

    public VMTValue dumpLogs(VMState thiz, VMTValue[] arguments) {
        // Before the array fills, head equals size and only the second loop copies. Once full,
        // with head 3, slots 3..1023 come first, followed by slots 0..2.
        VMTValue[] tValues = new VMTValue[this.size];
        for (int i = this.head; i < this.size; i++) {
            tValues[i - this.head] = VMTValue.fromString(thiz, this.buffer[i]);
        }
        for (int i = 0; i < this.head; i++) {
            tValues[(this.size - this.head) + i] = VMTValue.fromString(thiz, this.buffer[i]);
        }
        return VMTValue.fromArray(thiz, tValues);
    }

    public VMTValue clearLogs(VMState thiz, VMTValue[] arguments) {
        this.buffer = new String[1024];
        this.head = 0;
        this.size = 0;
        return VMTValue.undefined(thiz);
    }
}
