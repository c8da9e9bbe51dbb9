/*
 * Holds the native-leak hook settings and packs the size fields into one long and the count fields
 * into another, ready for the native hook call. The packing getters mask each raw field and store
 * the masked value back in that field before building the long.
 */
package com.valdanor.pinduoduo.apm.nleak;

import java.util.Vector;

public class HookConfig {
    private int stackDepth;

    private Vector<String> backtraceWhitelist;
    private Vector<String> soWhitelist;

    private int sizeLow;
    private int sizeMid;
    private int sizeHigh;

    private long packedSize;

    private int countLow;
    private int countHigh;
    private long packedTime;

    private int soDelay;
    private int timeoutMs;
    private int backtraceDelay;

    public int getStackDepth() {
        return stackDepth;
    }

    /**
     * Masks sizeLow to 16 bits and sizeMid and sizeHigh to 8 bits each, then places them at bits
     * 24–39, 40–47 and 48–55; bits 0–23 stay zero. Example: low 0x10, mid 1, high 2 gives
     * 0x0002010010000000.
     */
    public long getPackedSize() {
        sizeLow &= 0x000000000000FFFF;
        sizeMid &= 0x00000000000000FF;
        sizeHigh &= 0x00000000000000FF;

        packedSize = (long) sizeLow << 24
                | (long) sizeMid << 40
                | (long) sizeHigh << 48;
        return packedSize;
    }

    /**
     * countLow keeps 16 bits at bits 0–15, and countHigh keeps 31 bits at bits 16–46. Example:
     * high 3, low 5 gives 0x30005.
     */
    public long getPackedTime() {
        countLow &= 0x000000000000FFFF;
        countHigh &= 0x000000007FFFFFFF;

        packedTime = (long) countHigh << 16
                | (long) countLow << 0;

        return packedTime;
    }

    public String[] getBacktraceWhitelist() {
        String[] arr = new String[0];
        return backtraceWhitelist.toArray(arr);
    }

    public String[] getSoWhitelist() {
        String[] arr = new String[0];
        return soWhitelist.toArray(arr);
    }

    public int getBacktraceDelay() {
        return backtraceDelay;
    }

    public int getSoDelay() {
        return soDelay;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }
}
