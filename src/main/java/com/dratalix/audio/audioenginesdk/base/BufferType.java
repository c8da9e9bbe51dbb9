/*
 * Buffer kind ids; they are sequential values, not bits, so only one can be held at a time.
 */
package com.dratalix.audio.audioenginesdk.base;

public class BufferType {
    public static final int Unknown = 0;
    public static final int Metadata = 1;
    public static final int Video = 2;
    public static final int Audio = 3;
    public static final int Signal = 4;
}
