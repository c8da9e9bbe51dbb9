/*
 * Bit flags for preload options and a check that all bits of a type are set.
 */
package com.media.tronplayer.preload;

public class PreloadFlag {
    public static final long FLAG_TCP_PRECONN = 0x1;               // 是否启用tcp预连接


    /**
     * True only when every bit of type is also set in flag, so a type of 0 always passes.
     */
    public static boolean hasFlag(long flag, long type) {
        return (flag & type) == type;
    }

}
