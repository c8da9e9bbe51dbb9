/*
 * Packs three booleans into a bit mask and stores it as a decimal string: compressed file sets bit
 * 0, complete patch bit 1, byte-diff patch bit 2, so all three true gives "7".
 */
package com.valdanor.pinduoduo.arch.vita.clean;

public class FlagSet {
    private final String flags;

    public FlagSet(boolean hasCompressedFile, boolean isCompletePatch, boolean isByteDiffPatch) {
        long data = 0;
        if (hasCompressedFile) {
            data = 1;
        }
        if (isCompletePatch) {
            data |= (1 << 1);
        }
        if (isByteDiffPatch) {
            data |= (1 << 2);
        }
        flags = String.valueOf(data);
    }

    public String getFlags() {
        return flags;
    }
}
