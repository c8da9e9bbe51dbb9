/*
 * Wraps a native mixer handle for one sample rate and channel count. probeAudioData passes input
 * bytes with a flag, getMixerData fetches mixed output, and releaseMixer frees the handle and sets
 * it to 0. Only the constructor triggers library loading; the other methods return -1 when the
 * library is absent.
 */
package com.dratalix.audio.audioenginesdk;

import com.valdanor.core.log.Logger;

import java.nio.ByteBuffer;

public class AEAudioMixer {

    private final String TAG = "audio_engine AEAudioMixer";

    private long _handler;
    private int _sampleRate, _channel;

    public AEAudioMixer(int sampleRate, int channle) {

        AudioEngineAPI.loadLibrariesOnce(null);

        if (!AudioEngineAPI.isAudioEngineSoLoaded()) return;

        _sampleRate = sampleRate;
        _channel = channle;

        // Passes 2 as the rank and 4096 * 20 = 81920 as the per-channel buffer size.
        _handler = JNIInit(sampleRate, channle, 2, 4096 * 20);


        Logger.i(TAG, "sr:" + sampleRate + " ch:" + channle);
    }

    public int getMixerData(ByteBuffer data, int len) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) return -1;

        // A direct buffer is passed as is; otherwise its backing array is passed, so a heap buffer
        // without an accessible array makes array() throw.
        if (data.isDirect()) {
            return JNIGetMixerDirectData(_handler, data, len);
        }

        return JNIGetMixerData(_handler, data.array(), len);
    }

    public int probeAudioData(ByteBuffer buffer, int offset, int len, int flag)
    {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) return -1;

        // The native result is not checked; the method returns 0 whenever the library is loaded.
        JNIProcess(_handler,buffer.array(),offset,len,flag);
        return 0;
    }

    public int releaseMixer() {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) return -1;

        Logger.i(TAG, "release");
        JNIRelease(_handler);
        _handler = 0;

        return 0;
    }

    private native long JNIInit(int sampleRate, int channle, int rank, int channel_buffer);

    private native int JNIGetMixerData(long handler, byte[] data, int lenght);

    private native int JNIGetMixerDirectData(long handler, ByteBuffer data, int lenght);

    private native int JNIProcess(long handler, byte[] data, int offset, int lenght, int flag);

    private native int JNIRelease(long handler);
}
