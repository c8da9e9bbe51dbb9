/*
 * Accessor for media format values by name, with string and integer getters and shared key
 * constants for MIME, dimensions and audio.
 */
package com.media.tronplayer.misc;

public interface IMediaFormat {
    String getString(String name);
    int getInteger(String name);

    String KEY_MIME        = "mime";
    String KEY_WIDTH       = "width";
    String KEY_HEIGHT      = "height";
    String KEY_AUDIO_CHANNEL = "audio_channel";
    String KEY_INT_SAMPLE_RATE = "sample_rate";
    String KEY_INT_SAMPLE_FORMAT = "sample_format";
    String KEY_INT_CHANNELS = "channels";
}
