/*
 * Output callbacks from a MediaCodec-style encoder; the wrapper in this package reacts only to
 * onEncodedAudioFrame.
 */
package com.dratalix.audio.audioenginesdk.codec;

import android.media.MediaFormat;

public interface EncodedAudioCallback {
    void onEncodedAudioFrame(EncodedAudioFrame encodedAudioFrame);

    void onEncodedReady(MediaFormat mediaFormat);
}
