/*
 * Per-frame audio description; codec defaults to 0, and the MediaCodec wrapper sets it to 1 on its
 * encoded output.
 */
package com.dratalix.audio.audioenginesdk.codec;

public class AudioInfo {
    public int codec = 0;
    public int sample_rate;
    public int nb_channels;
    //每个采样的字节数，如short为2，即sizeof(short)。
    public int bytes_per_sample;
    //true说明是交织的
    public boolean is_interleaved;
}
