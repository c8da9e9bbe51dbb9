/*
 * Lifecycle: create stores settings, setEncoderListener and start prepare output, encode feeds
 * PCM, and stop, releaseEncoder or destroy free the encoder.
 */
package com.dratalix.audio.audioenginesdk.codec;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;

public interface AudioEncoderInterface {
    int create(int samplerate, int channels, int bitrate);

    int destroy();

    int encode(FrameBuffer buffer);

    int flushEncoder();

    int refreshEncoder();

    int releaseEncoder();

    int setEncoderListener(AVEncodedFrameListener frameListener);

    int start();

    int stop();
}
