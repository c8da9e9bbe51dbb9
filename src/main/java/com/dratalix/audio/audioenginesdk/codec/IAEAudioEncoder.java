/*
 * Encoder contract: register a callback, call initEncode with a config, feed AudioFrame objects,
 * then release with or without flushing.
 */
package com.dratalix.audio.audioenginesdk.codec;

public interface IAEAudioEncoder {
    int encode(AudioFrame frame);

    int initEncode(AudioEncodeConfig audioEncodeConfig);

    void registerEncodedAudioFrameCallback(EncodedAudioCallback encodedAudioCallback);

    void release(boolean flush);
}
