/*
 * One frame: a kind (default 0), a timestamp, metadata, and a payload with a separate byte count.
 */
package com.dratalix.audio.audioenginesdk.base;

import java.nio.ByteBuffer;

public class FrameBuffer {
    public int type = 0;
    public long pts;
    public MetaInfo metainfo;
    public int data_size;
    public ByteBuffer data;
}
