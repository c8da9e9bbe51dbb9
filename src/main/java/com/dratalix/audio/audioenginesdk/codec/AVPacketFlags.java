/*
 * Packet flag constants on distinct bits so they can be combined; the MediaCodec wrapper sets
 * CODEC_CONFIFG on its config frames.
 */
package com.dratalix.audio.audioenginesdk.codec;

public class AVPacketFlags {
    public static final int UNKNOWN = 0;
    public static final int KEY_FRAME = 1;
    public static final int CODEC_CONFIFG = 2;
    public static final int END_OF_STREAM = 4;
    public static final int P_FRAME = 8;
    public static final int B_FRAME = 16;
    public static final int OPAQUE = 64;
}
